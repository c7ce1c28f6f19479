/*
 * Sells and checks carrier-billed in-app products. It sends signed HTTP GET requests to a pricing,
 * validation and purchase portal, parses the plain-text replies into prices, purchase URLs and an
 * application description, and reports results to IAPManager. Initialize must run first: it stores
 * the activity, creates the UI handler, takes product ids from IAPManager and loads saved state.
 * Each public network method shows an overlay through layoutHandler, sets its own static
 * in-connection flag, blocks on the shared HTTP client, and then removes the overlay or turns it
 * into a message screen. Product ownership, a full-game flag and an MRC grace-run counter live in
 * fields and are persisted through SharedPreferences by loadPrefs and savePrefs.
 */
package com.zenlelor.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syravan.pmk3D.CTC;

import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Not an Activity subclass: it starts activities, reads preferences and builds views through the
 * activity given to Initialize.
 */
public class TMobileIAPActivity
{
	private static final String		TAG						= "PMK_3PG";

	/**
	 * User-facing texts; startMrcScreen hands the verify and retry texts to VerifyScreenActivity
	 * static fields, and the others are set on the overlay's text view.
	 */
	private static final String MRCVerifyText = "Retrieving information...Please make sure you are connected to the T-Mobile Network and have wireless service.";
	private static final String MRCErrorText = "Please make sure you are connected to the T-Mobile Network and have wireless service. Subscription verification requires network coverage. Please enjoy this demo until coverage returns.";
	private static final String noNetText = "Please make sure you are connected to the T-Mobile Network and have wireless service.";
	private static final String purchaseSuccessText = "Purchase successful! Thank you for the purchase!";
	private static final String purchaseFailedText = "Purchase failed!";
	private static final String connectingText = "Connecting to T-Mobile Network...";
	
	/**
	 * Set by Initialize and used as the Context for telephony, preferences, views and
	 * startActivity, so every other method needs Initialize to have run.
	 */
	private static CTC m_pMainActivity;
	
	/**
	 * Fragments for building query parameter names (iid, iid1, ...) and the status=valid markers
	 * that are searched for in validation replies.
	 */
	static final String iid = "iid";
	static final String valid = "=valid";
	
	/**
	 * getAllTMobileInfo and getGameDescription use price.php, getPricingInfo uses price_iap.php,
	 * and checkProductsState uses the validate URL. Purchases go to the per-product URLs taken
	 * from a pricing reply.
	 */
	static final String url_tmobile_3pg_price = "http://iap-portal.example/qpassportal_tmobile/client/price.php";
	static final String url_tmobile_3pg_validate = "http://iap-portal.example/qpassportal_tmobile/client/validate/";

	static final String url_tmobile_3pg_price_iap = "http://iap-portal.example/qpassportal_tmobile/client/price_iap.php";
	static final String url_tmobile_3pg_validate_iap = "http://iap-portal.example/qpassportal_tmobile/client/validate_iap/";

	/**
	 * Appended as the last part of every string hashed for the sig parameter; it is never itself
	 * put in a request URL.
	 */
	static final String tmo_salt = "TMO_SALT_PLACEHOLDER";

	/**
	 * Preferences file and fixed keys; each product's state is also stored in this file under its
	 * own id string as the key.
	 */
	private static String FMK_TMOB_PREFS = "PMK_PREFS";
	private static String FMK_TMOB_IAP_FULL_KEY = "PMK_FULL";
	private static String FMK_TMOB_IAP_FULL_OTP_KEY = "PMK_FULL_OTP";
	private static String FMK_TMOB_MRC_GRACE_RUN_KEY = "PMK_FULL_MRC_GRACE_RUN";

	/**
	 * When true, result screens are skipped: processOkPressed removes the overlay at once and
	 * outcomes reach only IAPManager. When false, the overlay stays up with a message and an Ok
	 * button.
	 */
	public static boolean DISABLE_SYSTEM_SCREENS = true; 

	/**
	 * While USE_HC_MSISDN is true, getHCMSISDN supplies the phone number instead of
	 * TelephonyManager; the first numbered flag that is true picks which fixed number is used.
	 */
	public static boolean
		USE_HC_MSISDN		= false,
		USE_HC_MSISDN_1 	= false,
		USE_HC_MSISDN_2 	= false,
		USE_HC_MSISDN_3 	= true;
	public static String
		HC_MSISDN1			= "15555550101",
		HC_MSISDN2			= "15555550102",
		HC_MSISDN3          = "15555550103";
	/**
	 * In ValidateMRC, an owned full game finishes the verify screen and flags the game start only
	 * while this is true; the method returns in that branch either way.
	 */
	private static final boolean DEBUG_OTP = true;

	
	
	/**
	 * Indexed like m_pIAPIids. Prices and purchase URLs come from the pricing replies;
	 * m_pProducstState holds 1 for owned and 0 for not owned, and is loaded from and saved to
	 * preferences.
	 */
	private String[] m_pIAPPrices;
	private String[] m_pIAPURLs;
	private int[] m_pProducstState = null;
	private String m_pApplicationDesc = null;
	
	/**
	 * Created once by initConnection and shared by all requests; getRequest is a single HttpGet
	 * whose URI each network method resets before executing it.
	 */
	static DefaultHttpClient	mHTTPClient		= null;
	static HttpGet				getRequest		= new HttpGet();
	
	/**
	 * Positions in m_pIAPIids of the subscription (MRC) product and the full-game product, taken
	 * from IAPManager; -1 means there is no such product.
	 */
	static int					m_nMRCIAPIndex	= -1;
	static int					m_nFullGameIAPIndex	= -1;
	static String				m_pMRCIid		= null;
	static String[] 			m_pIAPIids		= null;
	/**
	 * Re-entry guards: each network method returns at once while its own flag is set and clears it
	 * at the end. checkProductsState also reads the Purchase and ValidateMRC flags to decide what
	 * it reports.
	 */
	static boolean				m_bInConnection_ValidateMRC = false;
	static boolean				m_bInConnection_Validate = false;
	static boolean				m_bInConnection_Purchase = false;
	static boolean				m_bInConnection_Pricing = false;
	static boolean				m_bInConnection_GameDesc = false;
	static boolean				m_bInConnection_AllInfo = false;
	/**
	 * Set when the full-game product is validated or bought, cleared when validation says it is
	 * not valid; persisted by savePrefs.
	 */
	static boolean				fmk_tmob_bought_otp_full	= false;
	static int					fmk_tmob_mrcGraceRun		= -1; // -1 until the MRC is bought, then TOTAL_GRACE_RUN_NUMBER;
																// counts down on starts without network, at 0 validating is required again
	
	private String m_pTMobileGameId = null;
	
	/**
	 * Every successful MRC check or purchase resets the counter to this value. With 3, offline
	 * starts take it 3→2→1→0, and the fourth offline start shows the second screen.
	 */
	private static final int TOTAL_GRACE_RUN_NUMBER = 3;
	
	/**
	 * Result of the last checkProductsState: true when the validate body came back empty, which
	 * covers no connection, a non-200 status or an exception.
	 */
	private static boolean m_bNetworkErrorOnValidate = false;
	
	/**
	 * Read position shared by ONLINE_parseResponseValues, which resets it to 0, and
	 * ONLINE_nextToken, which advances it past each token.
	 */
	private static int pricing_counter = 0;

	/**
	 * ValidateMRC calls finish or setSecondScreen on this, so it must be non-null before
	 * ValidateMRC runs. m_bManagerBusy is true from the moment the overlay task runs until
	 * processOkPressed's task runs, and the public network methods return at once while it is set.
	 */
	static VerifyScreenActivity verifyActivity = null; 
	private static boolean m_bManagerBusy = false;
	
	
	/**
	 * Overlay views are built once by startProgressScreen and then reused. mainActivityLayout must
	 * come from setMainLayout before any overlay is shown, and layoutHandler is bound to the
	 * looper of the thread that calls Initialize.
	 */
	private RelativeLayout mainActivityLayout = null;
	private RelativeLayout tmobLayout = null;
	private ProgressBar tmobProgressBar = null;
	private TextView tmobTextView = null;
	private Button tmobButton = null;
	private Handler layoutHandler = null;
	
	
	/**
	 * Without a product list, the market is disabled and the arrays stay null, so the other
	 * methods must not be called. Otherwise saved state is loaded and the price and URL arrays are
	 * sized to the product count.
	 */
	void Initialize(CTC act)
	{
		m_pMainActivity = act;
		layoutHandler = new Handler();
		
		m_nMRCIAPIndex = IAPManager.getMRCIAPIndex();
		m_nFullGameIAPIndex = IAPManager.getFullGameIAPIndex();
		m_pTMobileGameId = IAPManager.getTMobileGameId();
		m_pIAPIids = IAPManager.getIAPList();
		
		if(m_pIAPIids == null)
		{
			AppConfig.DISABLE_MARKET = true;
			return;
		}
		else
		{
			loadPrefs();
			m_pIAPURLs = new String[m_pIAPIids.length];
			m_pIAPPrices = new String[m_pIAPIids.length];
		}
	}
	
	/**
	 * With an MRC product, it gives the verify screen its texts and a reference back to this
	 * object, then launches VerifyScreenActivity from a background thread after a one-second wait.
	 * Without one, it validates directly on the calling thread.
	 */
	public void startMrcScreen()
	{
		Log.d(TAG, "startMrcScreen()");
		
		if(m_nMRCIAPIndex != -1)
		{
			Log.d(TAG, "startMrcScreen() mrcIndex != -1");

			VerifyScreenActivity.m_pVerifyingString = MRCVerifyText;
			VerifyScreenActivity.m_pRetryString = MRCErrorText;
			VerifyScreenActivity.m_pTMobileManager = this;

			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// An interruption only cuts the wait short; the activity is still started.
						Thread.sleep(1000);
					}
					catch(Exception e)
					{}
					
					Intent newActivity = new Intent(m_pMainActivity, VerifyScreenActivity.class);
					Log.d(TAG, "StartActivity Verify!");
					m_pMainActivity.startActivity(newActivity);		
				}
			});
			t.start();
		}
		else
		{
			ValidateMRC();
		}
	}
	
	/**
	 * Runs a blocking checkProductsState with m_bInConnection_ValidateMRC set, so a network
	 * failure there marks the MRC owned only while grace runs remain. If there is an MRC product
	 * and the check failed on the network, the game may start when the full game is owned or a
	 * grace run is left (one is spent); otherwise the second screen is shown. In every other case,
	 * including a successful check that finds the MRC invalid, the verify screen is finished and
	 * the game start is flagged.
	 */
	public void ValidateMRC()
	{
		Log.d(TAG, "ValidateMRC()");
		
		m_bInConnection_ValidateMRC  = true;
		
		// Reloads the saved flag and counter so the grace count tested below is the one last
		// persisted.
		loadPrefs();
		checkProductsState();
		
		// MRC is used and validation could not reach the network
		if(m_nMRCIAPIndex != -1 && m_bNetworkErrorOnValidate)
		{
			Log.d(TAG, "ValidateMRC()  MRC present");
			// full game is bought, everything is nice :). JUST CONTINUE!
			if(fmk_tmob_bought_otp_full)
			{
				Log.d(TAG, "ValidateMRC()  fmk_tmob_bought_otp_full => PurchaseReseponse(PURCHASED)");
				if(DEBUG_OTP)
				{
					verifyActivity.finish();
					IAPManager.m_bTMobileStartGameUpdate = true;
				}
				m_bInConnection_ValidateMRC = false;
				return;
			}

			// if mrc grace run number is bigger than 0 -> CONTINUE!
			if(fmk_tmob_mrcGraceRun > 0)
			{
				Log.d(TAG, "ValidateMRC()  fmk_tmob_mrcGraceRun > 0 => PurchaseReseponse(PURCHASED) : GR=" + fmk_tmob_mrcGraceRun);
				// The spent run is saved before starting, so a later start sees, for example, 2
				// instead of 3 even if the app stops meanwhile.
				fmk_tmob_mrcGraceRun--;
				savePrefs();
				verifyActivity.finish();
				IAPManager.m_bTMobileStartGameUpdate = true;
				m_bInConnection_ValidateMRC = false;
				return;
			}
			else
			{
				// show second screen and let user take some action
				Log.d(TAG, "ValidateMRC()  setSecondScreen()");
				savePrefs();
				verifyActivity.setSecondScreen();
			}
		}
		else
		{
			verifyActivity.finish();
			IAPManager.m_bTMobileStartGameUpdate = true;
		}
		m_bInConnection_ValidateMRC = false;
	}
	
	/**
	 * Fetches prices, purchase URLs and the description in one blocking request to price.php. An
	 * empty body, a body containing Failure, or a description of at most one character is reported
	 * to IAPManager as a network error; otherwise the prices and description are passed on.
	 */
	public void getAllTMobileInfo()
	{
		// Neither check touches the overlay. m_bManagerBusy is set only once the posted overlay
		// task runs, so a second call before then is stopped by the in-connection flag instead.
		if(m_bManagerBusy) return;
		
		Log.d(TAG, "################################################################");
		Log.d(TAG, "###########     getAllTMobileInfo()    ###################################");
		Log.d(TAG, "################################################################");

		if(m_bInConnection_AllInfo)
			return;
		startProgressScreen();
		m_bInConnection_AllInfo = true;
		
		String out = "";
		String msisdn = "";
		String request_url = url_tmobile_3pg_price;
		// For ids [S,A,B] with the MRC at index 0, the query becomes
		// ?game_id=G&iid_mrc=S&iid_otp=A&iid_otp1=B before the phone number and signature are
		// added.
		request_url += "?game_id=" + m_pTMobileGameId;
		request_url += getPricingIAPListAsString();
		
		try
		{
			final TelephonyManager mTelephonyManager = ((TelephonyManager) m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE));
			// The number is the SIM line number unless USE_HC_MSISDN is set. An exception leaves
			// it empty, and the request is then signed and sent without MSISDN.
			if(!USE_HC_MSISDN)
			{
				msisdn = mTelephonyManager.getLine1Number();
			}
			else
			{
				msisdn = getHCMSISDN();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The hashed string repeats the sent parameters from game_id onward (without the leading
		// ?), adds &MSISDN= when a number is known, and ends with tmo_salt. The query and the
		// hashed string must change together.
		if(msisdn == null || msisdn.equalsIgnoreCase(""))
		{
			String sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + tmo_salt);
			request_url += "&sig=" + sig;
		}
		else
		{    		
			String sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + "&MSISDN=" + msisdn + tmo_salt);
			request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
		}
		
		Log.d(TAG, "#########    getAllTMobileInfo(): request_url = " + request_url + "#######################");
		
		initConnection();
		HttpResponse resp;
		try
		{
			getRequest.setURI(new URI(request_url));
			resp = mHTTPClient.execute(getRequest);
			
			Log.d(TAG, "#########    getAllTMobileInfo(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode() );
			
			// Only a 200 status reads the body; any other status leaves out empty and is handled
			// as a network error below.
			if(resp.getStatusLine().getStatusCode() == 200)
			{            
				InputStream in = resp.getEntity().getContent();
				byte[] data = new byte[2048];
				int i = 0;
				int size = 0;                    
				// Each read fills the buffer from the current size until read returns -1 or 0, so
				// size ends as the byte count; at most 2048 bytes are kept.
				do
				{
					size = size + i;                        
					i = in.read(data, size, data.length - size);                        

				}while(i > 0);

				for(int j = 0; j < size; j++)
				{
					if(Integer.toHexString(data[j] & 0xFF).length() == 1)
					{
						out += "0";                      
					}
					out+= Integer.toHexString(data[j] & 0xFF) + ' ';
				}
				
				// out is rebuilt from each byte cast to a char. Bytes 0-127 give their ASCII
				// character, e.g. 0x41 gives 'A'; higher bytes are sign-extended into chars U+FF80
				// to U+FFFF.
				out = "";
				for(int j = 0; j < size; j++)
					out += (char)data[j];                    
			}                
		}
		catch(Exception e)
		{
			Log.d(TAG, "HTTP e:" + e.toString());
		}

		Log.d(TAG, "#########    getAllTMobileInfo(): out = " + out + "#############");
		
		// An empty out covers every failure before this point: no response, a non-200 status, or
		// an exception while connecting or reading.
		if(out.length() == 0)
		{
			Log.d(TAG, "#########    getAllTMobileInfo(): NETWORK ERROR");
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setNetworkErrorScreen();
			}
			else
			{
				processOkPressed();
			}
			
			IAPManager.callIAPWithNetworkError();
		}
		else if(out.contains("Failure"))
		{
			Log.d(TAG, "#########    getAllTMobileInfo(): Failed");
			
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setNetworkErrorScreen();
			}
			else
			{
				processOkPressed();
			}

			IAPManager.callIAPWithNetworkError();
		}
		else
		{
			Log.d(TAG, "#########    getAllTMobileInfo(): Successful");
			String[] tmo_res_values = ONLINE_parseResponseValues(out);
			
			// store the parsed values
			setAllInfo(tmo_res_values);
			
			// if a network error
			if(m_pApplicationDesc != null && m_pApplicationDesc.length()<=1)
			{
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}

				IAPManager.callIAPWithNetworkError();
			}
			else
			{
				
				processOkPressed();
				IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices,m_pApplicationDesc);
			}
		}
		// Cleared on every path that got past the guard, so the next call can run.
		m_bInConnection_AllInfo = false;
	}
	
	/**
	 * Follows the same request and flow as getAllTMobileInfo against the same endpoint, but stores
	 * and reports only the description; IAPManager gets null for the prices.
	 */
	public void getGameDescription()
	{
		if(m_bManagerBusy) return;
		
		Log.d(TAG, "################################################################");
		Log.d(TAG, "###########     getGameDescription()    ###################################");
		Log.d(TAG, "################################################################");

		if(m_bInConnection_GameDesc)
			return;
		startProgressScreen();
		m_bInConnection_GameDesc = true;
		
		String out = "";
		String msisdn = "";
		String request_url = url_tmobile_3pg_price;
		request_url += "?game_id=" + m_pTMobileGameId;
		request_url += getPricingIAPListAsString();
		
		try
		{
			final TelephonyManager mTelephonyManager = ((TelephonyManager) m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE));
			if(!USE_HC_MSISDN)
			{
				msisdn = mTelephonyManager.getLine1Number();
			}
			else
			{
				msisdn = getHCMSISDN();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(msisdn == null || msisdn.equalsIgnoreCase(""))
		{
			String sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + tmo_salt);
			request_url += "&sig=" + sig;
		}
		else
		{    		
			String sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + "&MSISDN=" + msisdn + tmo_salt);
			request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
		}

		Log.d(TAG, "#########    getGameDescription(): request_url = " + request_url + "#######################");
		
		initConnection();
		HttpResponse resp;
		try
		{
			getRequest.setURI(new URI(request_url));
			resp = mHTTPClient.execute(getRequest);
			Log.d(TAG, "#########    getGameDescription(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode() );
			if(resp.getStatusLine().getStatusCode() == 200)
			{
				InputStream in = resp.getEntity().getContent();
				byte[] data = new byte[2048];
				int i = 0;
				int size = 0;                    
				do
				{
					size = size + i;                        
					i = in.read(data, size, data.length - size);                        

				}while(i > 0);
				
				for(int j = 0; j < size; j++)
				{
					if(Integer.toHexString(data[j] & 0xFF).length() == 1)
					{
						out += "0";                      
					}
					out+= Integer.toHexString(data[j] & 0xFF) + ' ';
				}
				out = "";
				for(int j = 0; j < size; j++)
					out += (char)data[j];
			}                
		}
		catch(Exception e)
		{
			Log.d(TAG, "HTTP e:" + e.toString());
		}

		Log.d(TAG, "#########    getGameDescription(): out = " + out + "#############");
		
		if(out.length() == 0)
		{
			Log.d(TAG, "#########    getGameDescription(): NETWORK ERROR");
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setNetworkErrorScreen();
			}
			else
			{
				processOkPressed();
			}
			
			IAPManager.callIAPWithNetworkError();
		}
		else if(out.contains("Failure"))
		{
			Log.d(TAG, "#########    getGameDescription(): Failed");
			
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setNetworkErrorScreen();
			}
			else
			{
				processOkPressed();
			}

			IAPManager.callIAPWithNetworkError();
		}
		else
		{
			Log.d(TAG, "#########    getGameDescription(): Successful");
			String[] tmo_res_values = ONLINE_parseResponseValues(out);
			
			// store the parsed values
			setGameDescriptionInfo(tmo_res_values);
			
			// if a network error
			if(m_pApplicationDesc != null && m_pApplicationDesc.length()<=1)
			{
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}
				
				IAPManager.callIAPWithNetworkError();
			}
			else
			{
				processOkPressed();
				IAPManager.setIAPPricesAndApplicationDesc(null, m_pApplicationDesc);
			}
		}
		m_bInConnection_GameDesc = false;
	}
	
	/**
	 * Follows the same flow against price_iap.php. The reply is read as price and URL pairs, and a
	 * missing or empty price or URL for any product makes the whole result a network error.
	 */
	public void getPricingInfo()
	{
		if(m_bManagerBusy) return;

		Log.d(TAG, "################################################################");
		Log.d(TAG, "###########     getPricingInfo()    ###################################");
		Log.d(TAG, "################################################################");
		
		if(m_bInConnection_Pricing)
			return;
		startProgressScreen();
		m_bInConnection_Pricing = true;
		
		String out = "";
		String msisdn = "";
		String request_url = url_tmobile_3pg_price_iap;
		request_url += "?game_id=" + m_pTMobileGameId;
		request_url += getPricingIAPListAsString();
		
		try
		{
			final TelephonyManager mTelephonyManager = ((TelephonyManager) m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE));
			if(!USE_HC_MSISDN)
			{
				msisdn = mTelephonyManager.getLine1Number();
			}
			else
			{
				msisdn = getHCMSISDN();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(msisdn == null || msisdn.equalsIgnoreCase(""))
		{
			String sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + tmo_salt);
			request_url += "&sig=" + sig;
		}
		else
		{    		
			String sig = md5("game_id=" + m_pTMobileGameId + getPricingIAPListAsString() + "&MSISDN=" + msisdn + tmo_salt);
			request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
		}

		Log.d(TAG, "#########    pricing(): request_url = " + request_url + "#######################");
		
		initConnection();
		HttpResponse resp;
		try
		{
			getRequest.setURI(new URI(request_url));
			resp = mHTTPClient.execute(getRequest);
			Log.d(TAG, "#########    pricing(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode() );
			if(resp.getStatusLine().getStatusCode() == 200)
			{
				InputStream in = resp.getEntity().getContent();
				byte[] data = new byte[2048];
				int i = 0;
				int size = 0;                    
				do
				{
					size = size + i;                        
					i = in.read(data, size, data.length - size);                        
					
				}while(i > 0);
				
				for(int j = 0; j < size; j++)
				{
					if(Integer.toHexString(data[j] & 0xFF).length() == 1)
					{
						out += "0";                      
					}
					out+= Integer.toHexString(data[j] & 0xFF) + ' ';
				}
				out = "";
				for(int j = 0; j < size; j++)
					out += (char)data[j];
			}                
		}
		catch(Exception e)
		{
			Log.d(TAG, "HTTP e:" + e.toString());
		}

		Log.d(TAG, "#########    pricing(): out = " + out + "#############");
		
		if(out.length() == 0)
		{
			Log.d(TAG, "#########    pricing(): NETWORK ERROR");
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setNetworkErrorScreen();
			}
			else
			{
				processOkPressed();
			}
			
			IAPManager.callIAPWithNetworkError();
		}
		else if(out.contains("Failure"))
		{
			Log.d(TAG, "#########    pricing(): Failed");
			
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setNetworkErrorScreen();
			}
			else
			{
				processOkPressed();
			}

			IAPManager.callIAPWithNetworkError();
		}
		else
		{
			Log.d(TAG, "#########    pricing(): Successful");
			String[] tmo_res_values = ONLINE_parseResponseValues(out);
			
			// store the parsed values
			setPricingInfo(tmo_res_values);

			for(int t = 0; t < m_pIAPURLs.length; t++)
				Log.d(TAG, "m_pIAPURLs["+t+"]= "+m_pIAPURLs[t] + "\n");
			
			for(int t = 0; t < m_pIAPPrices.length; t++)
				Log.d(TAG, "m_pIAPPrices["+t+"]= "+m_pIAPPrices[t] + "\n");
			
			// if a network error
			if(!isPurchaseReady())
			{
				Log.d(TAG, "#########    pricing(): if (!PMK_3PG.isPurchaseReady())");
				if(!DISABLE_SYSTEM_SCREENS)
				{
					setNetworkErrorScreen();
				}
				else
				{
					processOkPressed();
				}

				IAPManager.callIAPWithNetworkError();
			}
			else
			{
				processOkPressed();
				IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices,null);
			}
		}
		m_bInConnection_Pricing = false;
	}
		
	/**
	 * Buys one product. It first re-validates with a blocking validate request and treats a
	 * product that is already valid as a recovered purchase; otherwise it calls that product's
	 * purchase URL with a signed query. PurchaseResponse gets 2 on success or recovery and 1 on
	 * failure, pending or network error.
	 */
	public void MakeRequestPurchase(String productId)
	{
		if(m_bManagerBusy) return;

		// Loads saved states so the array exists and checkAlreadyBought compares against the
		// persisted values.
		loadPrefs();
		
		Log.d(TAG, "################################################################");
		Log.d(TAG, "###########     purchase() iid = "+productId);
		Log.d(TAG, "################################################################");

		if(m_bInConnection_Purchase)
			return;
		startProgressScreen();
		// Set before checkAlreadyBought, so the nested checkProductsState updates states without
		// sending a response for every product.
		m_bInConnection_Purchase = true;
		
		// An id that is not in the list leaves iapId at 0, so the first product is checked and
		// bought instead.
		int iapId = 0;
		for(int i = 0; i < m_pIAPIids.length; i++)
		{
			if(productId.equals(m_pIAPIids[i]))
			{
				iapId = i;
				break;
			}
		}
		
		if(checkAlreadyBought(iapId))
		{
			Log.d(TAG, "###########     purchase() testPurchase(iid) == true => RETURN (Purchase Recovered)");
			m_bInConnection_Purchase = false;
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setPurchaseSuccesScreen();
			}
			else
			{
				processOkPressed();
			}
			
			IAPManager.PurchaseResponse(productId, 2);
			m_pProducstState[iapId] = 1;

			savePrefs();
			
			return;
		}
		
		String out = "";
		String msisdn = "";
		// Purchase URLs are filled only by getPricingInfo or getAllTMobileInfo, so one of them
		// must have succeeded before buying.
		String request_url = m_pIAPURLs[iapId];
		
		try
		{
			final TelephonyManager mTelephonyManager = ((TelephonyManager) m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE));
			if(!USE_HC_MSISDN)
			{
				msisdn = mTelephonyManager.getLine1Number();
			}
			else
			{
				msisdn = getHCMSISDN();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	    
		// Query and signature cover game_id and iid, plus MSISDN when known, in the same order,
		// with the salt hashed last.
		request_url += "?game_id=" + m_pTMobileGameId + "&iid=" + productId;
		if(msisdn == null || msisdn.equalsIgnoreCase(""))
		{
			String sig = md5("game_id=" + m_pTMobileGameId + "&iid=" + productId + tmo_salt);
			request_url += "&sig=" + sig;
		}
		else
		{    		
			String sig = md5("game_id=" + m_pTMobileGameId + "&iid=" + productId + "&MSISDN=" + msisdn + tmo_salt);
			request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
		}

		Log.d(TAG, "###########     purchase() request_url = " + request_url + "###########");
		
		initConnection();
		HttpResponse resp;
		try
		{
			getRequest.setURI(new URI(request_url));
			resp = mHTTPClient.execute(getRequest);
			Log.d(TAG, "#########    purchase(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode() );
			if(resp.getStatusLine().getStatusCode() == 200)
			{
				InputStream in = resp.getEntity().getContent();
				byte[] data = new byte[2048];
				int i = 0;
				int size = 0;                    
				do
				{
					size = size + i;                        
					i = in.read(data, size, data.length - size);                        

				}while(i > 0);
				
				for(int j = 0; j < size; j++)
				{
					if(Integer.toHexString(data[j] & 0xFF).length() == 1)
					{
						out += "0";                      
					}
					out+= Integer.toHexString(data[j] & 0xFF) + ' ';
				}
				out = "";
				for(int j = 0; j < size; j++)
					out += (char)data[j];
			}                
		}
		catch(Exception e)
		{
			Log.d(TAG, "HTTP e:" + e.toString());
		}
		
		Log.d(TAG, "#########    purchase(): out = " + out + "#############");
		
		
		if(out.length() == 0)
		{
			Log.d(TAG, "#########    purchase(): NETWORK ERROR : Purchase Failed");
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setNetworkErrorScreen();
			}
			else
			{
				processOkPressed();
			}
			
			IAPManager.callIAPWithNetworkError();
			IAPManager.PurchaseResponse(productId, 1);
		}
		else if(out.contains("Failure"))
		{
			Log.d(TAG, "#########    purchase(): Purchase Failed");
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setPurchaseFailedScreen(out);
			}
			else
			{
				sendPurchaseFailedText(out);
				processOkPressed();
			}
			IAPManager.PurchaseResponse(productId, 1);
		}
		else if(out.contains("Success"))
		{
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setPurchaseSuccesScreen();
			}
			else
			{
				processOkPressed();
			}
			IAPManager.PurchaseResponse(productId, 2);
			m_pProducstState[iapId] = 1;

			// Buying the MRC starts a full grace budget, and buying the full game sets the flag
			// that lets ValidateMRC allow offline starts.
			if(iapId == m_nMRCIAPIndex)
			{
				fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;
			}
			else if(iapId == m_nFullGameIAPIndex)
			{
				fmk_tmob_bought_otp_full = true;
			}
		}
		else if(out.contains("Pending"))
		{
			if(!DISABLE_SYSTEM_SCREENS)
			{
				setPurchaseFailedScreen(out);
			}
			else
			{
				sendPurchaseFailedText(out);
				processOkPressed();
			}
			IAPManager.PurchaseResponse(productId, 1);
		}

		savePrefs();
		m_bInConnection_Purchase = false;
	}
	
	/**
	 * For ids [A,B,C] this gives ?iid=A&iid1=B&iid2=C for the URL and iid=A&iid1=B&iid2=C for the
	 * signature; the first id has no number, and at least one id is needed.
	 */
	private String getIidsListAsString(boolean isForSig)
	{
		String returnValue = "?iid=" + m_pIAPIids[0];
		if(isForSig)
			returnValue = iid + "=" + m_pIAPIids[0];
		for(int i = 1; i < m_pIAPIids.length; i++)
		{
			returnValue += ("&" + iid + i + "=" + m_pIAPIids[i]);
		}
		return returnValue;
	}

	/**
	 * Lists the MRC id as iid_mrc, then each other id as iid_otp, iid_otp1, iid_otp2 and so on.
	 * For [S,A,B] with the MRC at index 0 this gives &iid_mrc=S&iid_otp=A&iid_otp1=B. The leading
	 * & makes it fit after game_id.
	 */
	private String getPricingIAPListAsString()
	{
		String returnValue = "";
		
		if(m_nMRCIAPIndex != -1)
			returnValue += "&iid_mrc=" + m_pIAPIids[m_nMRCIAPIndex];
		
		int j = 0;
		
		for(int i = 0; i < m_pIAPIids.length; i++)
		{
			if(i != m_nMRCIAPIndex)
			{
				returnValue += ("&iid_otp");
				if(j > 0)
					returnValue += j;
				j++;
				
				returnValue += "=" + m_pIAPIids[i];
			}
		}
		return returnValue;
	}

	/**
	 * Asks the validate endpoint which products are valid, updates m_pProducstState, the full-game
	 * flag and the grace counter, and saves them. It returns the raw body, or an empty string on
	 * network failure or when a check is already running.
	 */
	public String checkProductsState()
	{
		Log.d(TAG, "################################################################");
		Log.d(TAG, "###########     checkProductsState()   ####################################");
		Log.d(TAG, "################################################################");
		
		if(m_bInConnection_Validate)
		{
			Log.d(TAG, "###########     checkProductsState() m_bInConnection_Validate ==>> RETURN  ####################################");
			return "";
		}

		m_bInConnection_Validate = true;
		
		String response = "";
		
		String msisdn = "";
    	String request_url = url_tmobile_3pg_validate;
        request_url += getIidsListAsString(false);

        try
        {
        	final TelephonyManager mTelephonyManager = ((TelephonyManager) m_pMainActivity.getSystemService(Context.TELEPHONY_SERVICE));
	        if(!USE_HC_MSISDN)
	        {
	        	msisdn = mTelephonyManager.getLine1Number();
	        }
	        else
	        {
	        	msisdn = getHCMSISDN();
	        }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        if(msisdn == null || msisdn.equalsIgnoreCase(""))
        {
        	String sig = md5(getIidsListAsString(true) + tmo_salt);
            request_url += "&sig=" + sig;
        }
        else
        {    		
        	String sig = md5(getIidsListAsString(true) + "&MSISDN=" + msisdn + tmo_salt);
            request_url += "&MSISDN=" + msisdn + "&sig=" + sig;
        }

		Log.d(TAG, "#########    checkProductsState(): request_url = " + request_url + "#######################");
		
		initConnection();
		HttpResponse resp;
		try
		{
			getRequest.setURI(new URI(request_url));
			resp = mHTTPClient.execute(getRequest);
			Log.d(TAG, "#########    checkProductsState(): resp.getStatusLine().getStatusCode() = " + resp.getStatusLine().getStatusCode() );
			if(resp.getStatusLine().getStatusCode() == 200)
			{
				InputStream in = resp.getEntity().getContent();
				byte[] data = new byte[256];
				int i = 0;
				int size = 0;                    
				do
				{
					size = size + i;                        
					i = in.read(data, size, data.length - size);                        

				}while(i > 0);
				
				for(int j = 0; j < size; j++)
				{
					if(Integer.toHexString(data[j] & 0xFF).length() == 1)
					{
						response += "0";                      
					}
					response+= Integer.toHexString(data[j] & 0xFF) + ' ';
				}
				response = "";
				for(int j = 0; j < size; j++)
					response += (char)data[j];
			}                
		}
		catch(Exception e)
		{
			Log.d(TAG, "HTTP e:" + e.toString());
		}
		
		Log.d(TAG, "#########    checkProductsState(): response = " + response + "#############");
		
		// Reset on each completed check, so ValidateMRC sees only this call's outcome.
		m_bNetworkErrorOnValidate = false;
		
		if(response.length() == 0)
		{
			Log.d(TAG, "#########    checkProductsState(): NETWORK ERROR");
			m_bNetworkErrorOnValidate = true;
			// While a purchase is running, a network failure changes no state and reports nothing.
			if(!m_bInConnection_Purchase)
			{
				IAPManager.callIAPWithNetworkError();
				
				// The MRC's state follows the grace counter only during ValidateMRC: it counts as
				// owned while the counter is above 0.
				if(m_bInConnection_ValidateMRC && m_nMRCIAPIndex != -1)
				{
					Log.d(TAG, "#########    checkProductsState(): NETWORK ERROR fmk_tmob_mrcGraceRun = " + fmk_tmob_mrcGraceRun);
					if(fmk_tmob_mrcGraceRun > 0)
					{
						m_pProducstState[m_nMRCIAPIndex] = 1;
					}
					else
					{
						m_pProducstState[m_nMRCIAPIndex] = 0;
					}
				}
				
				for(int i = 0; i < m_pIAPIids.length; i++)
				{
					// Reports every product from its stored state: 2 for owned, 3 otherwise.
					IAPManager.PurchaseResponse(m_pIAPIids[i], (m_pProducstState[i] == 1 ? 2 : 3));
				}
			}
		}
		else
		{
			for(int i = 0; i < m_pIAPIids.length; i++)
			{
				// Index 2 gives the marker status=valid2 followed by a newline, and index 0 gives
				// status=valid and a newline. The newline stops status=valid1 from matching inside
				// status=valid12.
				String tmp = "status" + valid;
				if(i > 0)
					tmp +=  i;
				tmp += '\n';

				Log.d(TAG, "#########    checkProductsState(): i = " + i + ", tmp = " + tmp + "|||||");
				
				if(i != m_nMRCIAPIndex)
				{
					Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex");
					if(response.contains(tmp))
					{
						Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp)");
						if(!m_bInConnection_Purchase)
						{
							Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp) : (!m_bInConnection_Purchase) => PurchaseResponse(PURCHASED)");
							IAPManager.PurchaseResponse(m_pIAPIids[i], 2);
						}
						m_pProducstState[i] = 1;

						if(i == m_nFullGameIAPIndex)
						{
							Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : response.contains(tmp) : fmk_tmob_bought_otp_full = true;");
							fmk_tmob_bought_otp_full = true;
						}
					}
					else
					{
						Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : NOT (response.contains(tmp))");
						if(!m_bInConnection_Purchase)
						{
							Log.d(TAG, "#########    checkProductsState(): i != m_nMRCIAPIndex : NOT (response.contains(tmp)) : (!m_bInConnection_Purchase) => PurchaseResponse(REFUNDED)");
							IAPManager.PurchaseResponse(m_pIAPIids[i], 3);
						}
						m_pProducstState[i] = 0;
						if(i == m_nFullGameIAPIndex)
						{
							fmk_tmob_bought_otp_full = false;
						}
					}
				}
				else
				{
					Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex :");
					if(response.contains(tmp))
					{
						Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : response.contains(tmp) => fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;");
						if(!m_bInConnection_Purchase)
						{
							Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : PurchaseResponse(PURCHASED)");
							IAPManager.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 2);
						}
						m_pProducstState[i] = 1;
						
						Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;");
						// A valid MRC refills the grace counter; an invalid one sets it to -1, the
						// no-subscription value.
						fmk_tmob_mrcGraceRun = TOTAL_GRACE_RUN_NUMBER;
					}
					else
					{
						if(!m_bInConnection_Purchase)
						{
							Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : PurchaseResponse(REFUNDED)");
							IAPManager.PurchaseResponse(m_pIAPIids[m_nMRCIAPIndex], 3);
						}
						
						Log.d(TAG, "#########    checkProductsState(): NOT i != m_nMRCIAPIndex : fmk_tmob_mrcGraceRun = -1;");
						fmk_tmob_mrcGraceRun = -1;
						
						m_pProducstState[i] = 0;
					}
				}
			}
		}
		
		// Saved on both the network-error and the reply paths.
		savePrefs();
		
		m_bInConnection_Validate = false;
		return response;
	}
	
    /**
     * Builds the shared client only once, with 10-second connect and read timeouts and only plain
     * http on port 80 registered; later calls reuse it.
     */
    void initConnection()
    {
        if(mHTTPClient == null)
        {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
			HttpConnectionParams.setSoTimeout(params, 10 * 1000);
			SchemeRegistry scheme = new SchemeRegistry();
			scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			mHTTPClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, scheme), params);
        }
    }
    
    /**
     * True only when every product has a non-empty price and purchase URL; an empty product list
     * also gives true.
     */
    public boolean isPurchaseReady()
    {
    	boolean returnValue = false;
    	for(int i = 0; i < m_pIAPURLs.length; i++)
    	{
    		if(m_pIAPURLs[i] == null || m_pIAPURLs[i].length() == 0 || m_pIAPPrices[i] == null || m_pIAPPrices[i].length() == 0)
    			return returnValue;
    	}
    	returnValue = true;
    	return returnValue;
    }

    /**
     * Returns the first fixed number whose flag is set, or an empty string when USE_HC_MSISDN is
     * off or no numbered flag is set. With the shown defaults, HC_MSISDN3 is picked.
     */
    public static String getHCMSISDN()
    {    	
    	String str = "";
    	if(USE_HC_MSISDN)
    	{
	    	if(USE_HC_MSISDN_1)
	    	{
	    		str = HC_MSISDN1;
	    	}
	    	else if(USE_HC_MSISDN_2)
	    	{
	    		str = HC_MSISDN2;
	    	}
	    	else if(USE_HC_MSISDN_3)
	    	{
	    		str = HC_MSISDN3;
	    	}
    	}
    	return str;
    }

    /**
     * Gives the MD5 of the string's default-charset bytes as 32 lowercase hex digits, padding each
     * byte to two digits (0x0A gives 0a). Returns an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s)
    {
        try
        {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; i++)
            {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);

            }
            return hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Reads the full-game flag (default false), the grace counter (default -1) and each product's
	 * state under its id (default 0). The state array is allocated on the first load and refilled
	 * after that; without ids, only the two scalars are read.
	 */
	public void loadPrefs()
	{
		SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_TMOB_PREFS, Context.MODE_PRIVATE);
        if(settings != null)
        {
        	fmk_tmob_bought_otp_full = settings.getBoolean(FMK_TMOB_IAP_FULL_OTP_KEY, false);
        	fmk_tmob_mrcGraceRun = settings.getInt(FMK_TMOB_MRC_GRACE_RUN_KEY, -1);
        	
        	if(m_pIAPIids == null)
        		return;
        	if(m_pProducstState == null)
	        	m_pProducstState = new int[m_pIAPIids.length];
	        for(int i = 0; i < m_pIAPIids.length; i++)
	        {
	        	m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
	        }
        }
	}

	/**
	 * Writes the same keys synchronously with commit. m_pProducstState must already exist from
	 * loadPrefs whenever there are ids.
	 */
	public void savePrefs()
	{
		SharedPreferences settings = m_pMainActivity.getSharedPreferences(FMK_TMOB_PREFS, Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor spEdit = settings.edit();
            spEdit.putBoolean(FMK_TMOB_IAP_FULL_OTP_KEY, fmk_tmob_bought_otp_full);
            spEdit.putInt(FMK_TMOB_MRC_GRACE_RUN_KEY, fmk_tmob_mrcGraceRun);
            
            if(m_pIAPIids != null)
            {
	            for(int i = 0; i < m_pIAPIids.length; i++)
		        {
	            	spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
		        }
            }
            spEdit.commit();
        }
	}
	
	/**
	 * Runs a full validation, which also updates and saves states, then applies the same
	 * status=valid marker test to the returned body for this index. It is false when validation
	 * was already running or failed, because the body is then empty.
	 */
	private boolean checkAlreadyBought(int id)
	{
		boolean returnValue = false;

		String response = checkProductsState();
		
		String tmp = "status" + valid;
		if(id > 0)
			tmp +=  id;
		tmp += '\n';
		
		returnValue = response.contains(tmp);			
		
		return returnValue;
	}
	
	// Returns the next token delimited by tab, newline or '|', or null when none is left
	private static String ONLINE_nextToken(String base)
	{
		// Skips leading separators, then collects characters up to the next separator, which is
		// consumed. On "a=1\t|b" from position 0 it returns a=1 and leaves pricing_counter at 4,
		// and the next call returns b.
		String val = null;
		
		if (base == null)
			return null;
		
		try
		{
			while (pricing_counter < base.length())
			{
				char c = base.charAt(pricing_counter++);
				if (c != '\t' && c != '\n' && c != '|')
				{
					val = "" + c;
					
					while (pricing_counter < base.length())
					{
						c = base.charAt(pricing_counter++);
						if (c == '\t' || c == '\n' || c == '|')
							break;
						val += c;
					}
					break;
				}
			}
				
			Log.d(TAG, "+++    NEXT_TOKEN  val=[ " + val  + " ]");
		}
		catch (Exception e)
		{
			Log.d(TAG, "ERROR: LicenseValidation::ONLINE_nextToken e=" + e.toString());
			val = null;
		}
		
		return val;
	}
	
	/**
	 * Reads (2n+1)*2 tokens for n products. A token starting with http is kept whole; any other
	 * token keeps only the text after its first =, or the whole token when there is no =. A null
	 * token, once the reply runs out, or a token shorter than four characters throws, which
	 * silently ends parsing and leaves the remaining slots null.
	 */
	private static String[] ONLINE_parseResponseValues(String response)
	{
        // For 3 products: (3*2+1)*2 = 14 slots.
        int NUM_RESPONSES = (m_pIAPIids.length * 2 + 1) * 2;
        
		String[] response_values = new String[NUM_RESPONSES];
		
		pricing_counter = 0;
		
		try
		{
			int i = 0;
			while (i < NUM_RESPONSES)
			{
				int value = 0;

				String temp = ONLINE_nextToken(response);
				if(temp.substring(0, 4).equals(new String("http")))
				{
					response_values[i] = temp.substring(value);
				}
				else
				{
					response_values[i] = temp.substring(temp.indexOf('=')+1);
				}

				Log.d(TAG, "RESPONSE TOKEN " + i + ": " + response_values[i]);
				++i;
			}
		}
		catch (Exception e)
		{
		}
		
		return response_values;
	}

	// Fills the prices and purchase URLs from the response tokens, MRC first, then the other IAPs in order.
	private void setPricingInfo(String[] response_tokens)
	{
		Log.d(TAG, "Setting pricing information variable from the HTTP response tokens.");

		// Tokens are taken in price-then-URL pairs. With ids [A,S,B] and the MRC at index 1,
		// tokens 0-1 go to S, 2-3 to A and 4-5 to B.
		int startPos = 0;
		if(TMobileIAPActivity.m_nMRCIAPIndex != -1)
		{
			m_pIAPPrices[TMobileIAPActivity.m_nMRCIAPIndex] = response_tokens[startPos++];
			m_pIAPURLs[TMobileIAPActivity.m_nMRCIAPIndex] = response_tokens[startPos++];
		}
		
		for(int i = 0; i < m_pIAPIids.length; i++)
		{
			if(i != TMobileIAPActivity.m_nMRCIAPIndex)
			{
				m_pIAPPrices[i] = response_tokens[startPos++];
				m_pIAPURLs[i] = response_tokens[startPos++];
			}
		}
	}
	
	private void setAllInfo(String[] response_tokens)
	{
		// Skips the first 2n+1 tokens, then reads the MRC price, the other prices in order, the
		// description, the MRC URL and the other URLs. For n=3 this reads tokens 7 to 13, the last
		// of the 14 slots. This layout needs an MRC index other than -1.
		int startPos = m_pIAPIids.length * 2 + 1;
		
		m_pIAPPrices[TMobileIAPActivity.m_nMRCIAPIndex] = response_tokens[startPos++];
		for(int i = 0; i < m_pIAPIids.length; i++)
		{
			if(i != TMobileIAPActivity.m_nMRCIAPIndex)
			{
				m_pIAPPrices[i] = response_tokens[startPos++];
			}
		}
		
		m_pApplicationDesc = response_tokens[startPos++];

		m_pIAPURLs[TMobileIAPActivity.m_nMRCIAPIndex] = response_tokens[startPos++];
		for(int i = 0; i < m_pIAPIids.length; i++)
		{
			if(i != TMobileIAPActivity.m_nMRCIAPIndex)
			{
				m_pIAPURLs[i] = response_tokens[startPos++];
			}
		}
	}
	
	private void setGameDescriptionInfo(String[] response_tokens)
	{
		// Finds the description at the same place as setAllInfo: after 2n+1 skipped tokens and one
		// price per product, with the MRC counted only when present. For three products with an
		// MRC this is token 7+3 = 10.
		int startPos = m_pIAPIids.length * 2 + 1;
		
		// skip MRC
		if(m_nMRCIAPIndex != -1)
			startPos++;
		
		// skip otp iaps
		for(int i = 0; i < m_pIAPIids.length; i++)
		{
			if(i != m_nMRCIAPIndex)
			{
				startPos++;
			}
		}
		
		m_pApplicationDesc = response_tokens[startPos++];
	}
	
	void setDemoGame()
	{
		// Reports the MRC product to IAPManager with response code 4, so it needs an MRC index.
		IAPManager.PurchaseResponse(m_pIAPIids[TMobileIAPActivity.m_nMRCIAPIndex],4);
	}
	

	void setMainLayout(RelativeLayout rl)
	{
		mainActivityLayout = rl;
	}
	
	void startProgressScreen()
	{
		// All view work runs in the posted task on layoutHandler's thread. The overlay is built
		// once, then added to mainActivityLayout on each call, showing the connecting text and
		// spinner with the Ok button hidden.
		layoutHandler.post(new Runnable() 
		{
			public void run() 
			{
				m_bManagerBusy = true;
				
				if(tmobLayout == null)
				{
					tmobLayout = new RelativeLayout(m_pMainActivity);
	
					tmobTextView = new TextView(m_pMainActivity);
	
					RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					tmobTextView.setGravity(Gravity.CENTER);
					// The id lets the progress bar be placed BELOW the text view.
					tmobTextView.setId(2);
					textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	
					tmobLayout.addView(tmobTextView, textViewParams);
	
					tmobProgressBar = new ProgressBar(m_pMainActivity);
					RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
					progressParams.addRule(RelativeLayout.BELOW, tmobTextView.getId());
					progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
					tmobLayout.addView(tmobProgressBar, progressParams);
	
					tmobButton = new Button(m_pMainActivity);
	
					RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
					buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
					tmobButton.setText("Ok");
					tmobButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							processOkPressed();
						}
					});
					tmobLayout.addView(tmobButton, buttonParams);
				}
		
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
				// Translucent black: alpha 0x96 (150 of 255) over black.
				tmobLayout.setBackgroundColor(0x96000000);
				tmobLayout.setFocusable(true); // In order to prevent others from getting the focus
				
				// Paired with the removeView in processOkPressed, which takes the overlay off
				// again.
				mainActivityLayout.addView(tmobLayout, lp);
				
				tmobTextView.setText(connectingText);
				
				tmobLayout.setVisibility(View.VISIBLE);
				tmobTextView.setVisibility(View.VISIBLE);
				tmobProgressBar.setVisibility(View.VISIBLE);
				tmobButton.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	void setNetworkErrorScreen()
	{
		// Turns the overlay into the no-network message with the Ok button showing; it stays until
		// Ok calls processOkPressed. It uses the views built by startProgressScreen.
		layoutHandler.post(new Runnable() 
		{
			public void run() 
			{
				tmobProgressBar.setVisibility(View.INVISIBLE);
				tmobButton.setVisibility(View.VISIBLE);
				tmobTextView.setText(noNetText);
			}
		});
	}
	
	void setPurchaseSuccesScreen()
	{
		// Same switch to a message screen as the error case, with the success text.
		layoutHandler.post(new Runnable() 
		{
			public void run() 
			{
				tmobProgressBar.setVisibility(View.INVISIBLE);
				tmobButton.setVisibility(View.VISIBLE);
				tmobTextView.setText(purchaseSuccessText);
			}
		});
	}

	void processOkPressed()
	{
		// Removes the overlay and clears m_bManagerBusy on the handler's thread, which lets the
		// public network methods run again. It is called by the Ok button and also directly when
		// DISABLE_SYSTEM_SCREENS is set.
		layoutHandler.post(new Runnable() 
		{
			public void run() 
			{
				m_bManagerBusy = false;
				mainActivityLayout.removeView(tmobLayout);
			}
		});
	}
	
	void setPurchaseFailedScreen(final String out)
	{
		// For a Failure body, the text after its first colon is appended to the failure message,
		// so "Failure: card declined" shows "Purchase failed! card declined". A Pending body adds
		// nothing.
		layoutHandler.post(new Runnable() 
		{
			public void run() 
			{
				tmobProgressBar.setVisibility(View.INVISIBLE);
				tmobButton.setVisibility(View.VISIBLE);
				String tmp = "";
				if(out.contains("Failure"))
		        {
		        	int index = out.indexOf(":");
		        	if(index != -1)
		        		tmp = out.substring(index+1);
		        }
				tmobTextView.setText(purchaseFailedText + tmp);
			}
		});
	}
	
	void sendPurchaseFailedText(final String out)
	{
		// Same extraction as the failed screen but without any view; IAPManager gets an empty
		// string for a Pending body or a Failure body with no colon.
		String tmp = "";
		if(out.contains("Failure"))
        {
        	int index = out.indexOf(":");
        	if(index != -1)
        		tmp = out.substring(index+1);
        }
		IAPManager.setPurchaseFailedText(tmp);
	}
}
