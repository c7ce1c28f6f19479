/*
 * Connects the Google billing library to IAPManager by turning each purchase, cancel, refund or
 * failure into a native PurchaseResponse call with one of IAPManager's result codes. Initialize
 * builds the billing service, a Handler, the purchase observer and the local purchase database, so
 * it must run before any other method. restoreDatabase asks the server for past purchases on first
 * use. After a restore has succeeded once, it replays the local database product by product
 * instead.
 */
package com.zenlelor.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.BillingService.RestoreTransactions;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;
import com.android.vending.billing.PurchaseDatabase;
import com.android.vending.billing.PurchaseObserver;
import com.android.vending.billing.ResponseHandler;
import com.syravan.pmk3D.CTC;

public class GoogleIAPActivity {

	public  static boolean IS_PURCHASED = false;
	private static final String TAG = "GoogleIAPActivity";
	/**
	 * Static, so every instance shares it, and each Initialize call replaces it.
	 */
	static BillingService mBillingService;
    Handler mHandler;
	CTC mainActivity;
    /**
     * Set to true either by the synchronous check in Initialize or later by onBillingSupported.
     * Nothing here sets it back to false. IAPManager reads it before allowing a restore.
     */
    boolean billingSupported = false;
	int prID = 0;
	/**
	 * Preference key recording that one server-side restore has finished with RESULT_OK.
	 */
	private static final String DB_INITIALIZED = "namcoworks_db_initialized";
	PurchaseObserver mBillingPurchaseObserver;
	PurchaseDatabase mPurchaseDatabase;
	
	public void Initialize(CTC activity)
	{
		Log.d(TAG, "[GoogleIAPActivity] Initialize()");
		// Must be assigned before the observer is built, because the BillingPurchaseObserver
		// constructor passes mainActivity to its superclass.
		mainActivity = activity;
		
		mBillingService = new BillingService();
		mBillingService.setContext(mainActivity);
		// A Handler created with no arguments is bound to the Looper of the thread calling
		// Initialize.
		mHandler = new Handler();
		mBillingPurchaseObserver = new BillingPurchaseObserver(mHandler);
		mPurchaseDatabase = new PurchaseDatabase(mainActivity);
		ResponseHandler.register(mBillingPurchaseObserver);
        // A false result is only logged; billingSupported stays false unless onBillingSupported
        // later reports true.
        if (!mBillingService.checkBillingSupported()) {
            Log.d(TAG, "Billing not supported");
		} else {   
	        billingSupported = true;
	        Log.d(TAG, "Billing IS supported");
		}
	}

        
    public void RegisterObserver() {
         ResponseHandler.register(mBillingPurchaseObserver);
    }

    public void UnregisterObserver() {
         ResponseHandler.unregister(mBillingPurchaseObserver);
    }
    
    /**
     * The database is closed here, so restoreLocalTransaction must not run after CleanUp.
     */
    public void CleanUp()
    {
    	mPurchaseDatabase.close();
    	mBillingService.unbind();    	
    }

    /**
     * On the first call the flag is false, so restoreTransactions is sent, and its results arrive
     * through onPurchaseStateChange. The flag becomes true only on a RESULT_OK restore response,
     * so a failed restore is retried on the next call. After that, restoreLocalTransactions
     * replays stored states without the network.
     */
    public void restoreDatabase() {
        // Activity.getPreferences is private to the activity's class, so the flag belongs to
        // mainActivity's class.
        SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        Log.d(TAG, "restoreDatabase(): initialized = " + initialized);

        if (!initialized) {
            mBillingService.restoreTransactions();
            Log.d(TAG, "restoring transactions");
        } else {
        	restoreLocalTransactions();
        }
    }
    
	/**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that purchase results can be forwarded to IAPManager.
     */
    private class BillingPurchaseObserver extends PurchaseObserver {
        public BillingPurchaseObserver(Handler handler) {
            super(GoogleIAPActivity.this.mainActivity, handler);
        	Log.d(TAG, "BillingPurchaseObserver creation");        	
        }

        /**
         * Only ever raises billingSupported; a false report does not clear an earlier true.
         */
        @Override
        public void onBillingSupported(boolean supported) {
            Log.d(TAG, "onBillingSupported() supported: " + supported);
            if (supported) {
            	billingSupported = true;
            } else {
            	Log.d(TAG, "");
            }
        }

        /**
         * PURCHASED maps to CBPURCHASE_PURCHASED, and both REFUNDED and CANCELED map to
         * CBPURCHASE_REFUNDED. Any other state is only logged. Quantity, time and payload are
         * logged but never forwarded.
         */
        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            Log.d(TAG, "[BILLING] >>>>> onPurchaseStateChange() purchaseState = " + purchaseState + ", itemId = " + itemId +
                    ", quantity= " + quantity + ", purchaseTime= " + purchaseTime +
                    ", developerPayload= " + developerPayload);
            if (purchaseState == PurchaseState.PURCHASED) {
            	Log.d(TAG, "!!!!!!! PURCHASED");
            	IAPManager.PurchaseResponse(itemId, IAPManager.CBPURCHASE_PURCHASED);
            } else if (purchaseState == PurchaseState.REFUNDED ||purchaseState == PurchaseState.CANCELED ){
            	Log.d(TAG, "!!!!!!! ---CANCEL----REFUNDED---- ");
            	IAPManager.PurchaseResponse(itemId, IAPManager.CBPURCHASE_REFUNDED);
           }
        }

        /**
         * RESULT_OK forwards nothing here; a purchase reaches IAPManager as PURCHASED only through
         * onPurchaseStateChange. Any code other than OK or user cancel is reported as
         * CBPURCHASE_FAILED.
         */
        @Override
        public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			System.out.println("onRequestPurchaseResponse");
    	    Log.d(TAG, "onRequestPurchaseResponse(): " + request.mProductId + ": " + responseCode);
            if (responseCode == ResponseCode.RESULT_OK) {
                Log.d(TAG, "purchase was successfully sent to server");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED){
                Log.d(TAG, "user canceled purchase");
            	IAPManager.PurchaseResponse(request.mProductId, IAPManager.CBPURCHASE_USERCANCELLED);
            } else {
            	Log.d(TAG, "purchase failed");
            	IAPManager.PurchaseResponse(request.mProductId, IAPManager.CBPURCHASE_FAILED);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
            // Any non-OK code leaves DB_INITIALIZED false, so the next restoreDatabase asks the
            // server again.
            if (responseCode == ResponseCode.RESULT_OK) {
                Log.d(TAG, "onRestoreTransactionsResponse(): completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform a RestoreTransactions again.
                SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                // commit writes synchronously; its boolean result is ignored.
                edit.commit();
            } else {
                Log.d(TAG, "onRestoreTransactionsResponse(): RestoreTransactions error: " + responseCode);
            }
        }
    }             
    /**
     * Reports the locally stored purchase state of every IAP product.
     */
    public void restoreLocalTransactions() {
		Log.d(TAG, "restoreLocalTransactions()");
        // The product ids come from the native side and are checked one at a time in array order.
        String[] buyProducts = IAPManager.getIAPList();
        for (int i = 0;i < buyProducts.length;i++)
        {
        	restoreLocalTransaction(buyProducts[i]);
        }    	
    }
		
	public void restoreLocalTransaction(String productId)
	{
		Log.d(TAG, "restoreLocalTransaction() : productId = " + productId);
		// A stored state of -1 is skipped, so nothing is reported for that product.
		int productState = mPurchaseDatabase.getPurchaseState(productId);
		Log.d(TAG, "restoreLocalTransaction() : productState = " + productState);
		if( productState != -1 )
		{
			PurchaseState productStateEnum;
			// Converts the stored int back to the enum and applies the same mapping as
			// onPurchaseStateChange. Local replay and live callbacks therefore report identical
			// codes.
			productStateEnum = PurchaseState.valueOf( productState );
			if( productStateEnum == PurchaseState.PURCHASED )
			{
				Log.d(TAG, "restoreLocalTransaction() : PURCHASED");
				IAPManager.PurchaseResponse(productId, IAPManager.CBPURCHASE_PURCHASED);
			}
			else
			if( productStateEnum == PurchaseState.CANCELED || productStateEnum == PurchaseState.REFUNDED)
			{
				Log.d(TAG, "restoreLocalTransaction() : REFUNDED");
				IAPManager.PurchaseResponse(productId, IAPManager.CBPURCHASE_REFUNDED);
			}
		}
	}    
	public void MakeRequestPurchase(String sku, String developerPayload)
	{
		Log.d(TAG, "[BILLING] >>>>> GoogleIAPActivity::MakeRequestPurchase() : sku = " + sku + ", developerPayload = " + developerPayload);
        // A false return is only logged, so IAPManager gets no PurchaseResponse for a request that
        // was never sent.
        if (!mBillingService.requestPurchase(sku, developerPayload)) {
            Log.d(TAG, "Requested ID is not valid");
        };
	}
    
}
