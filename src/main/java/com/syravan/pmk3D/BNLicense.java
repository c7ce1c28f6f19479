/*
 * Gates app startup on a license authorization reply sent by broadcast. onCreate does one of three
 * things: it shows a retry screen after a failed check, goes straight to CTC when authorization is
 * already recorded, or sends an authorization request and waits. The receiver stores the reply in
 * static fields and, after a delay on a worker thread, calls continueApp, which starts either CTC
 * or a fresh BNLicense. The retry flag, online flag, grace-run count and authorization flag are
 * shared statics, and the last two are persisted in the "BN_DRM" preferences by savePrefs and
 * loadPrefs.
 */
package com.syravan.pmk3D;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class BNLicense extends Activity {
	public static String Nook_Testing_EAN = "9781433521539";
	public static String Nook_KART_EAN = "2940043949110";
	/**
	 * Offline launches allowed after a successful authorization: continueApp resets m_nGraceRuns
	 * to this on success, and loadPrefs falls back to it when the stored value can't be read.
	 */
	public static int Nook_GraceRuns = 6;
	private static final String LOG_TAG = "BNLincense";
	/**
	 * Set by continueApp before relaunching this activity so the next onCreate shows a failure
	 * screen instead of checking again; both buttons clear it.
	 */
	private static boolean isRetrying = false;
	public static boolean m_bIsOnline = false;
	public static int m_nGraceRuns = 0;
	/**
	 * Starts true so the first onCreate runs the check; onDestroy sets it from isFinishing(), and
	 * while it is false a non-retry onCreate sets no content and sends no request.
	 */
	public static boolean bIsFinishing = true;
	public static boolean bAuthentificationDone = false;
	
    long currentTime;

    public Display display;

	private BroadcastReceiver mBNAuthCheckReceiver = null;
	private IntentFilter mBNAuthCheckIntentFilter;

	/**
	 * Most recently created instance; the receiver's worker thread and the recovery path in
	 * loadPrefs reach the activity through it.
	 */
	static BNLicense currentInstance;

	/**
	 * continueApp treats authValue 1 as authorized; both default to 0 when the reply lacks the
	 * extra.
	 */
	public static int authValue, authErrorValue;

    private TextView textView;
    private Button retryButton;
    private Button exitButton;
    private ProgressBar progress;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentInstance = this;
		// Loads the grace runs and authorization flag before either branch reads them.
		loadPrefs(getApplication());
		System.out.println("asofron t1");
		
		// m_bIsOnline still holds the value sampled during the failed check: online gives
		// bn_drm_fail, offline with 0 grace runs gives bn_retry_fail, and anything else gives
		// bn_retry_no_net.
		if(this.isRetrying == true){
			if (m_bIsOnline) {
				setContentView(StartupActivity.getIdentifier("bn_drm_fail", "layout"));
		        textView = (TextView) findViewById(StartupActivity.getIdentifier("bn_error", "id"));
			}
			else if (m_nGraceRuns == 0) {
				setContentView(StartupActivity.getIdentifier("bn_retry_fail", "layout"));
		        textView = (TextView) findViewById(StartupActivity.getIdentifier("retry_text", "id"));
			}
			else {
				setContentView(StartupActivity.getIdentifier("bn_retry_no_net", "layout"));
		        textView = (TextView) findViewById(StartupActivity.getIdentifier("retry_text", "id"));
			}

    	    this.display = getWindowManager().getDefaultDisplay();

	        retryButton = (Button) findViewById(StartupActivity.getIdentifier("retry_button", "id"));
	        retryButton.setVisibility(View.VISIBLE);
	        retryButton.setWidth(display.getWidth()/2 );

	        retryButton.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) {
	        		// Clears the flag before relaunching so the new instance runs a fresh check
	        		// rather than showing this screen again.
	        		isRetrying = false;
	            	BNLicense.this.finish();
	            	System.out.println("asofron 1");
	            	Intent intent = new Intent(BNLicense.this, BNLicense.class);
	          	  	BNLicense.this.startActivity(intent);
	            }
	        });
	        exitButton = (Button) findViewById(StartupActivity.getIdentifier("exit_button", "id"));
	        exitButton.setVisibility(View.VISIBLE);
	        exitButton.setWidth(display.getWidth()/2 );

	        exitButton.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) {
	        		// Clearing the flag here means a later launch checks again instead of
	        		// reopening the failure screen.
	        		isRetrying = false;
	            	BNLicense.this.finish();
	            }
	        });
			
		}
		else {
			if (bIsFinishing) {
				// Authorized in this run or a saved earlier one, so the check is skipped; finish()
				// comes first so this activity leaves the back stack.
				if (bAuthentificationDone) {
    				Intent cIntent = new Intent(this, CTC.class);
    	    		 this.finish();
    	    		 startActivity(cIntent);	
				}
				else {
					// Connectivity is sampled once, before the request; continueApp and the next
					// retry screen both use this value.
					m_bIsOnline = isOnline();

					setContentView(StartupActivity.getIdentifier("drmmenu", "layout"));
	
			        progress = (ProgressBar) findViewById(StartupActivity.getIdentifier("progress_bar", "id"));
			        textView = (TextView) findViewById(StartupActivity.getIdentifier("drm_menu_text", "id"));
	
			        // Registers the receiver before the request is sent so that a quick reply is
			        // not missed.
			        setupBNAuthCheckIntentReceiver();
	
		    		Intent pcIntent = new Intent("com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST");
		    		pcIntent.putExtra("com.bn.nook.intent.extra.APP_EAN", Nook_KART_EAN);
		    		pcIntent.putExtra("com.bn.nook.intent.extra.APP_PACKAGE", CTC.class.getPackage().getName());
		    		// "MainActivity" must match the suffix of the response action filtered in
		    		// setupBNAuthCheckIntentReceiver.
		    		pcIntent.putExtra("com.bn.nook.intent.extra.APP_CLASS", "MainActivity");
		    		sendBroadcast(pcIntent);
	
		    		progress.setVisibility(View.VISIBLE);
	    			textView.setText(getResources().getString(StartupActivity.getIdentifier("drm_validating", "string")));
				}
			}
		}
		
	}

	private void setupBNAuthCheckIntentReceiver()
	{
	    this.mBNAuthCheckReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            // bundle our extra data passed to this activity from the Intent broadcast
	    		BNLicense.authValue = intent.getIntExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION", 0);
	    		BNLicense.authErrorValue = intent.getIntExtra("com.bn.nook.intent.extra.APP_AUTHORIZATION_FAILURE_REASON", 0);
	    		
	    		System.out.println("asofron 222");
	    		// continueApp runs after a 4000 ms pause (2 * 2000) on this new thread, not the
	    		// main thread; an interrupted sleep still goes on to continueApp.
	    		Thread d = new Thread()
		         {
		             public void run()
		             {
		                 try
		                 {
		                     sleep(2 * 2000);
		                 }
		                 catch (Exception e)
		                 {
		                	 System.out.println("asofron 211");
		                 }
		         		 System.out.println("asofron 2");
		         		 BNLicense.currentInstance.continueApp();	
		             }
		         };
		         d.start();
	        }
	    };
	    // The action ends in ".MainActivity", the same class name sent as APP_CLASS in onCreate.
	    this.mBNAuthCheckIntentFilter = new IntentFilter("com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE.MainActivity");
	    registerReceiver(this.mBNAuthCheckReceiver, this.mBNAuthCheckIntentFilter);
	}

	protected void continueApp()
	{
		Intent cIntent;
		// check for a valid auth in DRM
		if (authValue == 1) {
			bAuthentificationDone = true;
			m_nGraceRuns = Nook_GraceRuns;
			savePrefs(getApplication());
			System.out.println("asofron 3");
			cIntent = new Intent(this, CTC.class);	
		}
		else if (!bAuthentificationDone){
			// offline: use up a grace run if any are left
			if (m_bIsOnline == false) {
				if (m_nGraceRuns > 0) {
					m_nGraceRuns --;
					savePrefs(getApplication());
					System.out.println("asofron 4");
					cIntent = new Intent(this, CTC.class);	
				}
				else {
	    		        	// try again
		    		this.isRetrying = true;
		    		System.out.println("asofron 5");
					cIntent = new Intent(this, BNLicense.class);	            
		        }
			}
			else {
				this.isRetrying = true;
				System.out.println("asofron 6");
				cIntent = new Intent(this, BNLicense.class);

			}
		}
		else {
			savePrefs(getApplication());
			cIntent = new Intent(this, CTC.class);
		}
		// Finishing first takes this instance off the back stack, and its onDestroy then sees
		// isFinishing() as true.
		finish();
	    startActivity(cIntent);	
		
	}
	
	/**
	 * True if Wi-Fi or mobile data is connected or connecting; each lookup has its own try because
	 * getNetworkInfo returns null for a network type the device lacks.
	 */
	public  boolean isOnline() {

		boolean bIsOnline = true;
        ConnectivityManager connec = (ConnectivityManager)  
                          getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi or GSM/3G has to be up  
        try {  
            if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {  
            	return bIsOnline;
            }  
        }  
        catch (Exception e)
        {}

        try {  
            if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) { 
            	return bIsOnline;
        		
            }  
        }  
        catch (Exception e)
        {}
        return false;
    }
	
    public static void savePrefs(Context context) {
        try{
            SharedPreferences pref = context.getSharedPreferences("BN_DRM",0);
            SharedPreferences.Editor editor = pref.edit();
            // The count is stored as the string returned by the DRMLicensing helper, not as a
            // plain int, and loadPrefs reverses it with the matching call.
            String drmGraceRunObfuscated = DRMLicensing.obfuscator.obfuscate( String.valueOf(m_nGraceRuns));
            editor.putString("GraceRunOne", drmGraceRunObfuscated);
            editor.putBoolean("AuthDone", bAuthentificationDone);
            // commit() writes synchronously, so the values are on disk before the caller starts
            // the next activity.
            editor.commit();
        }catch (Exception e) {
        	System.out.println(e.toString());
        	}
    }
    public static void loadPrefs(Context context) {
        try{
            SharedPreferences pref = context.getSharedPreferences("BN_DRM",0);
            // If reading or parsing fails, the catch block restores the default count, and
            // bAuthentificationDone keeps whatever value it already held.
            String 	drmGraceRunObfuscated = pref.getString("GraceRunOne", "");
            	m_nGraceRuns = Integer.valueOf(DRMLicensing.obfuscator.unobfuscate (drmGraceRunObfuscated));
            	bAuthentificationDone = pref.getBoolean("AuthDone", false);
        }catch (Exception e) {
        	// missing or unreadable prefs: reset to the default grace runs
        	m_nGraceRuns = Nook_GraceRuns;
        	// Depends on currentInstance, which onCreate assigns before it calls loadPrefs.
        	savePrefs(currentInstance.getApplication());
        	}
    }
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		if(isFinishing())
		{
			System.out.println("asofron test 1");
			bIsFinishing = true;
		}
		else{
			System.out.println("asofron test 2");
			bIsFinishing = false;
		}
        // The receiver is registered only on the check path, so it is null for the retry screen
        // and for direct forwarding to CTC.
        if (this.mBNAuthCheckReceiver != null)
        {
            this.unregisterReceiver(this.mBNAuthCheckReceiver);
        }
		super.onDestroy();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		System.out.println("asofron onWindowFocusChanged " + hasFocus);
	}

}
