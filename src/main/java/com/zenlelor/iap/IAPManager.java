/*
 * Acts as a static switchboard that sends app lifecycle events and game requests to one store
 * backend, chosen by AppConfig.buildType as Google, Amazon or TMobile. onCreate builds that
 * backend, onStart and onStop attach and detach its observer, and onDestroy releases it or drops
 * the reference. Results flow back to native code through PurchaseResponse with one of the
 * CBPURCHASE codes. The lifecycle methods do nothing when AppConfig.DISABLE_MARKET is set.
 * restoreData, checkProductsState, GetPricingInfo and RequestProduct test only buildType, so they
 * depend on onCreate having built the matching backend.
 */
package com.zenlelor.iap;

import android.util.Log;
import android.widget.RelativeLayout;

import com.syravan.pmk3D.AGS;
import com.syravan.pmk3D.CTC;

public class IAPManager {
	public static final boolean DEBUG_IAP = true;
	private static final String TAG = "IAPManager";
    /**
     * These values are passed as the int response to the native PurchaseResponse, so the native
     * side has to read the same numbers.
     */
    public static final int CBPURCHASE_USERCANCELLED = 0;
    public static final int CBPURCHASE_FAILED = 1;
    public static final int CBPURCHASE_PURCHASED = 2;
    public static final int CBPURCHASE_REFUNDED = 3;
    public static final int CBPURCHASE_MRC_DEMO = 4;
    private static GoogleIAPActivity googleIAPActivity = null;
    private static AmazonIAPActivity amazonIAPActivity = null;
    private static TMobileIAPActivity tmobileIAPActivity = null;
	/**
	 * Gates the TMobile product check in onResume; no code in this class sets it.
	 */
	public static boolean m_bRestoreCalled = false;
	private static CTC mainActivity = null;
	/**
	 * Set to true by the Demo button in VerifyScreenActivity and read by TMobileStartGameUpdate.
	 */
	public static boolean m_bTMobileStartGameUpdate = false;

	/***********************************************
	 * JAVA ONLY FUNCS (Called from the JAVA side) *
	 ***********************************************/
	static public void onCreate(CTC act)
    {    	
    	Log.d(TAG, "onCreate()");
		// Kept for passing to whichever backend is built below.
		mainActivity = act;

        // Initialize IAP
		if( !AppConfig.DISABLE_MARKET)
		{
	        // Only one branch runs; if buildType matches none of them, no backend is created and
	        // the null checks elsewhere skip work.
	        if(AppConfig.buildType == AGS.GOOGLE_IAP)
	        {
	            googleIAPActivity = new GoogleIAPActivity();
	            if (googleIAPActivity != null)
				{
	            	googleIAPActivity.Initialize(mainActivity);
				}

	            if (googleIAPActivity != null)
				{
	            	googleIAPActivity.RegisterObserver();
				}
	        }
	        else
	        if(AppConfig.buildType == AGS.AMAZON_IAP)
	        {
	        	amazonIAPActivity = new AmazonIAPActivity(mainActivity);
	        }
	        else
	        if(AppConfig.buildType == AGS.TMOBILE_IAP)
	        {
	        	tmobileIAPActivity = new TMobileIAPActivity();
	            if (tmobileIAPActivity != null)
				{
	            	tmobileIAPActivity.Initialize(mainActivity);					
				}
	        }
		}
    }

    /**
     * The TMobile branch dereferences tmobileIAPActivity without a check, so onCreate must have
     * built it for a TMobile build first.
     */
    static public void onStart(RelativeLayout rl)
    {
        Log.d(TAG, "onStart()");
        if( !AppConfig.DISABLE_MARKET)
		{
	        if(AppConfig.buildType == AGS.GOOGLE_IAP)
	        {	
	        	if(googleIAPActivity != null)
				{
	        		googleIAPActivity.RegisterObserver();
				}
	        }
	        else
	        if(AppConfig.buildType == AGS.AMAZON_IAP)
	        {
	        	if(amazonIAPActivity != null)
					amazonIAPActivity.RegisterObserver();
	        }
	        else
	        if(AppConfig.buildType == AGS.TMOBILE_IAP)
	        {
            	tmobileIAPActivity.setMainLayout(rl);
	        }
		}
    }
    
    static public void onStop()
    {
        Log.d(TAG, "onStop()");
        // Only Google and Amazon have an observer to detach; TMobile does nothing on stop.
        if( !AppConfig.DISABLE_MARKET)
		{
	        if(AppConfig.buildType == AGS.GOOGLE_IAP)
	        {
	        	if(googleIAPActivity != null)
				{
	        		googleIAPActivity.UnregisterObserver();
				}
	        }
	        else
	        if(AppConfig.buildType == AGS.AMAZON_IAP)
	        {
	        	if(amazonIAPActivity != null)
					amazonIAPActivity.UnregisterObserver();
	        }
		}
    }
    
    static public void onPause()
    {
        Log.d(TAG, "onPause()");
    }
    
    static public void onResume()
    {
        Log.d(TAG, "onResume()");
        // Product state is rechecked on resume only for TMobile, and only once m_bRestoreCalled is
        // true.
        if( !AppConfig.DISABLE_MARKET)
		{
	        if(AppConfig.buildType == AGS.TMOBILE_IAP)
	        {
	        	if( m_bRestoreCalled )
				{
	        		if(tmobileIAPActivity != null)
	        		{
	        			tmobileIAPActivity.checkProductsState();
	        		}
				}
	        }
		}
    }
    
    /**
     * Google releases its database and service binding. Amazon and TMobile only drop the
     * reference, so calls that dereference them afterwards need onCreate to run again.
     */
    static public void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        if( !AppConfig.DISABLE_MARKET)
		{
	        if(AppConfig.buildType == AGS.GOOGLE_IAP)
	        {
	        	if(googleIAPActivity != null)
				{
	        		googleIAPActivity.CleanUp();
				}
	        }
	        else
	        if(AppConfig.buildType == AGS.AMAZON_IAP)
	        {
	        	amazonIAPActivity = null;
	        }
	        else
	        if(AppConfig.buildType == AGS.TMOBILE_IAP)
	        {
	        	tmobileIAPActivity = null;
	        }
		}
    }
    
    /**
     * On Google the restore is skipped while billing is unsupported. TMobile opens its
     * verification screen instead of restoring, and the Amazon path calls
     * InitiateGetUserIdRequest.
     */
    static public void restoreData()
    {
    	Log.d(TAG, "restoreData()");
        if(AppConfig.buildType == AGS.GOOGLE_IAP)
        {
        	if(googleIAPActivity != null && googleIAPActivity.billingSupported)
			{
        		googleIAPActivity.restoreDatabase();
			}
        }
    	else
        if(AppConfig.buildType == AGS.TMOBILE_IAP)
        {
        	if (tmobileIAPActivity != null)
			{
        		Log.d(TAG, "tmobileIAPActivity.startMrcScreen();");
        		tmobileIAPActivity.startMrcScreen();
			}
        }
    	else
        if(AppConfig.buildType == AGS.AMAZON_IAP)
        {
        	amazonIAPActivity.InitiateGetUserIdRequest();
        }
    }

    static public void checkProductsState()
    {
        // For Google this is identical to restoreData: a server restore the first time, then a
        // local replay.
        if(AppConfig.buildType == AGS.GOOGLE_IAP)
        {
        	if(googleIAPActivity != null && googleIAPActivity.billingSupported)
			{
        		googleIAPActivity.restoreDatabase();
			}
        }
    	else 
        if(AppConfig.buildType == AGS.AMAZON_IAP)
        {
        	amazonIAPActivity.checkProductsState();
        }
	    else 
        if(AppConfig.buildType == AGS.TMOBILE_IAP)
        {
	    	tmobileIAPActivity.checkProductsState();
        }
    }
    
    //We only care about this call w/ Amazon and TMobile.
    static public void GetPricingInfo()
    {
    	// Google builds match neither branch, so the call does nothing for them.
    	Log.d(TAG, "GetPricingInfo()");
    	if(AppConfig.buildType == AGS.AMAZON_IAP)
        {
    		amazonIAPActivity.getPricingInfo(); 
        }
    	if(AppConfig.buildType == AGS.TMOBILE_IAP)
    	{
    		tmobileIAPActivity.getPricingInfo();
    	}
    }
    
    
    //We only care about this call w/ TMobile.
    static public void GetAllTMobileInfo()
    {
    	if(AppConfig.buildType == AGS.TMOBILE_IAP)
    	{
    		tmobileIAPActivity.getAllTMobileInfo();
    	}
    }
    
    static public void GetTMobileGameDescription()
    {
    	if(AppConfig.buildType == AGS.TMOBILE_IAP)
    	{
    		tmobileIAPActivity.getGameDescription();
    	}
    }
    
    /**
     * The result arrives later through PurchaseResponse, not as a return value. The Google path
     * sends a null developer payload.
     */
    static public void RequestProduct(String sprID)
    {
    	Log.d(TAG, "RequestProduct() : productId = " + sprID);
        if(AppConfig.buildType == AGS.GOOGLE_IAP)
        {
        	googleIAPActivity.MakeRequestPurchase(sprID,null);
        }
        else
        if(AppConfig.buildType == AGS.AMAZON_IAP)
        {
        	amazonIAPActivity.MakeRequestPurchase(sprID);
      	}
        else
        if(AppConfig.buildType == AGS.TMOBILE_IAP)
        {
        	tmobileIAPActivity.MakeRequestPurchase(sprID);
        }    			
    }
    
	/**
	 * True when no TMobile backend exists, when the native side reports -1 for the MRC product
	 * index, or after Demo was chosen. For example, a Google build has tmobileIAPActivity null, so
	 * it returns true without calling getMRCIAPIndex.
	 */
	static public boolean TMobileStartGameUpdate()
	{
		 return (tmobileIAPActivity==null||getMRCIAPIndex()==-1||m_bTMobileStartGameUpdate);
	}

	/***********************************************
	 * C++  FUNCS (Implemented on the C++ side)    *
	 ***********************************************/
	static public native void PurchaseResponse(String id, int response);
	/**
	 * Native methods resolve against a loaded native library. A call made before that library is
	 * loaded throws UnsatisfiedLinkError.
	 */
	static public native String[] getIAPList();
	static public native int getFullGameIAPIndex();
	static public native int getMRCIAPIndex();
	static public native void setPurchaseFailedText(String text);
	static public native void callIAPWithNetworkError();
	static public native String getTMobileGameId();
	static public native void setIAPPricesAndApplicationDesc(String[] prices,String title);
}
