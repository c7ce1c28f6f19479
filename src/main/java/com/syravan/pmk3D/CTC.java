/*
 * Runs the game's only activity. It loads the native libraries and builds a fullscreen GL surface
 * inside a layout that it shares with the ad and in-app-purchase managers. It then passes
 * lifecycle events on to those managers and to the GL view. onCreate must run first, because it
 * sets the static self reference and handler and creates mGLView and rl, which later callbacks
 * use. On every start, onStart increments a stored launch counter and sends Flurry events about
 * the device, the launch count, the install path and checksums of the signing certificates. Static
 * helpers let other code classify the device model and launch interstitials.
 */
package com.syravan.pmk3D;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.example.hellojni.HelloJni;
import com.flurry.android.FlurryAgent;
import com.zenlelor.iap.IAPManager;
import com.zenlelor.utils.AdManager;
import com.zenlelor.utils.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import org.alljoyn.bus.alljoyn.DaemonInit;

public class CTC extends Activity {
	private CTCGLSurfaceView mGLView;
	/**
	 * Static flag so other code can read the pause state without an instance: set true by onPause
	 * and on focus loss, and false by onCreate and on focus gain.
	 */
	public static boolean IS_PAUSED = false;
	public static boolean START_LAUNCHED = false; // set once a launch interstitial was shown; enables the resume interstitials

	/**
	 * Created at the end of onCreate, so it is null before the first onCreate has finished.
	 */
	public static Handler mHandler;
	RelativeLayout rl = null; // container for the GL view and the ad views
	
	static {
            // Loads both libraries when the class initializes, before any instance exists; if a
            // library is missing, class initialization fails with UnsatisfiedLinkError.
            System.loadLibrary("alljoyn_java");
            System.loadLibrary("pmk3D");
	}
	
	//---- Flurry fields and keys ----
	public static final boolean FLURRY_ENABLED			= true;
	public static final String FLURRY_KEY               = "YOUR_FLURRY_API_KEY";
	/**
	 * Name of the shared-preferences file that holds the "appLaunch" counter.
	 */
	public static final String PREFS_NAME				= "NamcoPrefsFile";
	/**
	 * Used both as the key of the first-launch event parameter and, as a literal of the same text,
	 * as that event's name.
	 */
	public static final String xperia_player_number     = "first_time_launched: ";
        /**
         * onStart rebuilds each of these maps; every map holds a single key/value parameter for
         * one Flurry event.
         */
        private HashMap<String, String> flurry_device_map_device;
        private HashMap<String, String> flurry_device_map_model;
        private HashMap<String, String> flurry_device_map_os;
        private HashMap<String, String> flurry_device_map_deviceid; 
        private HashMap<String, String> flurry_device_map_applaunch;
        private HashMap<String, String> flurry_device_drm_check;
        private HashMap<String, String> flurry_signature_drm_check;
        public static final String device_stats			    = "device_stats";
        public static final String device_type  		    = "device_type: ";
        public static final String device_model 		    = "device_model: ";
        public static final String device_os_version 		= "device_os_version: ";
		public static final String device_id 				= "device_id: ";
        public static final String game_stats			    = "game_stats";
        public static final String app_times_launched		= "app_launched: ";
        /**
         * Holds the launch count after the latest onStart; it starts at 1 on the first start.
         */
        public static int timesAppLaunched; 
        public static final String diff_xperia_users		= "Number of different users";
        private HashMap<String, String> alljoyn_xperia_users_number;
        
	//--------------------------------------------------------  
        
	protected BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * Set once in onCreate by probing MotionEvent.getSource, so other code can branch on the
	 * result without probing again.
	 */
	public static boolean mMotionEventHasGetSource = false;
	public static boolean hardKeyBoardHidden = true; // assume no hard keyboard is exposed until told otherwise
	
	/**
	 * Points to the most recently created instance; onCreate sets it and nothing here clears it.
	 */
	public static CTC selfreference = null;

    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("CTC", "onCreate()");
		super.onCreate(savedInstanceState);
		IS_PAUSED = false;
		selfreference = this;
		
		IAPManager.onCreate(this);
		
		Intent intent = new Intent();
		intent.setClassName("com.vellafen.pacmankart", "org.alljoyn.bus.alljoyn.BundleDaemonService"); 
		intent.putExtra("ConnectSpec", "unix:abstract=alljoyn");
		
		// AllJoyn Bluetooth setup
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       		
		// GetNookType returns 0 for every model not in its list, so only those other devices get
		// keep-screen-on.
		if(CTC.GetNookType() == 0) {
			// not a Nook: keep the screen on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		getWindow().setBackgroundDrawable(null);
        // Create the GL view
        mGLView = new CTCGLSurfaceView(this, this);
        mGLView.setFocusable(true);
        mGLView.setFocusableInTouchMode(true);
        
        // rl holds the GL view and is passed to AdManager here and to IAPManager.onStart later, so
        // ad and purchase views share one container.
        rl = new RelativeLayout(this);
        rl.addView(mGLView);
		
		// setup playhaven ads
        DebugLog.enableDebugging();
        AdManager.onCreate(this, rl);
        AdManager.enableManager("PlayHavenManager");      
        AdManager.setInterstitialTimeLimit(0); // no time limit on showing an interstitial
        
        // With the banner flag set, the content view is the banner view built around mGLView, and
        // rl itself is not set as the content view.
        if(DRMLicensing.ENABLE_MOBIROO_BANNER) {
        	View banner = MobirooActivity.getBanner( this, this.mGLView );
        	setContentView(banner);
        } else {
        	setContentView(rl);        	
        }

        // volume buttons control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// this call may cause a linkage error if the method is not available
		try {
			// getSource does not exist on older API levels, where the call fails with a
			// LinkageError; the event is built only for this probe.
			MotionEvent testMEV = MotionEvent.obtain(1, 1,
					MotionEvent.ACTION_DOWN, 0, 0, 0);
			testMEV.getSource();
			mMotionEventHasGetSource = true;
		} catch (LinkageError e) {
			mMotionEventHasGetSource = false;
		}
		
		// Takes the starting keyboard state from the current configuration; onConfigurationChanged
		// keeps it current afterwards.
		if(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
			hardKeyBoardHidden = false; // keyboard exposed
		else
			hardKeyBoardHidden = true; // keyboard hidden
		
	    // Prepares the AllJoyn daemon on a background thread after a 50 ms sleep; exceptions are
	    // printed, not rethrown, so a failure leaves the activity running.
	    Thread t = new Thread(new Runnable()
	    {
	    public void run()
	    {
		    try {
	    	Thread.sleep(50);
			DaemonInit.PrepareDaemon(getApplicationContext());
		    } catch (Exception e) {
			e.printStackTrace();
		}

	    
	    }});
	    t.start();
	    
	    // onCreate runs on the main thread, so this handler posts work to the main looper.
	    mHandler = new Handler();
	}
	    
	/**
	 * Maps game_state 0 to 3 onto ad placements; any other value shows nothing. States 1 and 2
	 * also set START_LAUNCHED. For example, launchInterstitial(2) shows "game_launch_paid", and
	 * after that every focus gain shows a resume interstitial.
	 */
	public static void launchInterstitial(int game_state) {
		if(game_state == 0) {
			AdManager.launchInterstitial("level_complete_free");
		} else if(game_state == 1) {
			AdManager.launchInterstitial("game_launch_free");
			START_LAUNCHED = true;
		} else if(game_state == 2) {
			AdManager.launchInterstitial("game_launch_paid");
			START_LAUNCHED = true;
		} else if(game_state == 3) {
			AdManager.launchInterstitial("more_games");
		}				
	}
	
	/**
	 * Focus changes pause and resume the GL view on their own, separately from onPause and
	 * onResume. On focus gain, the paid resume placement is chosen when the native side reports
	 * the full version, otherwise the free one; neither is shown until START_LAUNCHED is set.
	 */
	public void onWindowFocusChanged (boolean hasFocus) {
		if(hasFocus) {
			Log.i("CTC", "gained focus");
			
			IS_PAUSED = false;
			super.onResume(); 
			mGLView.onResume();
			
			if(nativeIsFullVersion() && START_LAUNCHED) {
					AdManager.launchInterstitial("game_resume_paid");
			}
			else if(START_LAUNCHED) { 
					AdManager.launchInterstitial("game_resume_free");
			}
		} else {
			Log.i("CTC", "lost focus");
			IS_PAUSED = true;
			super.onPause(); 
			mGLView.onPause();
		}
	}
	
	@Override
    protected void onPause() {
		Log.i("CTC", "onPause()");
		IS_PAUSED = true;
    	super.onPause(); 
        mGLView.onPause();
        // Only onPause tells the renderer to pause the game; losing focus pauses the GL view but
        // not the game.
        mGLView.mRenderer.PauseGame();
		
		IAPManager.onPause();
    }
	
	/**
	 * Compares Build.MODEL exactly and case-sensitively with seven model strings and returns 1 to
	 * 7 in list order, or 0 for anything else. For example, "BNTV250A" returns 3, because equals
	 * does not let "BNTV250" match it.
	 */
	public static int GetNookType() {
		int retVal = 0;
		
        if(Build.MODEL.equals("NOOKcolor")) {
			retVal = 1;
		
		} else if(Build.MODEL.equals("BNTV250")) {
			retVal = 2;
		
		} else if(Build.MODEL.equals("BNTV250A")) {
			retVal = 3;
		
		} else if(Build.MODEL.equals("BNRV200")) {
			retVal = 4;
		
		} else if(Build.MODEL.equals("BNTV200")) {
			retVal = 5;
		
		} else if(Build.MODEL.equals("BNTV400")) {
			retVal = 6;
		
		} else if(Build.MODEL.equals("BNTV600")) {
			retVal = 7;
		}
		
		return retVal;
	}
	
    @Override
    protected void onResume() {
       super.onResume();
       Log.i("CTC", "onResume()");

       // When finishActivityOnResume is true, the renderer's appDestroy runs instead of
       // IAPManager.onResume.
       if (finishActivityOnResume) 
       {
    	   mGLView.mRenderer.appDestroy();
       }
       else 
       {
    	   IAPManager.onResume();
       }
    }
    
    /**
     * Defaults to false; it is public so other code can request the destroy path in onResume.
     */
    public boolean finishActivityOnResume = false;
    
   public static enum DeviceModelId {
        DEV_UNKNOWN, DEV_XPERIA_R800, DEV_NEXUS_ONE
    }

    /**
     * Pairs a lowercase substring of a model name with its id; the substring must be lowercase
     * because getDeviceType compares it with the lowercased model.
     */
    public static class DeviceType {

        public String deviceModel; // substring to lookup this model in android Build.MODEL
        public DeviceModelId deviceModelId;

        DeviceType(String iDeviceModel, DeviceModelId iDeviceModelId) {
            deviceModel = iDeviceModel;
            deviceModelId = iDeviceModelId;
        }
    }

    /**
     * Lowercases and trims Build.MODEL and returns the first table entry from index 1 whose
     * substring occurs in it, or entry 0 otherwise. For example, "R800i" becomes "r800i", which
     * contains "r800", so entry 1 is returned.
     */
    public static DeviceType getDeviceType() {
        int k;
        String deviceModel = android.os.Build.MODEL;
        String model = deviceModel.toLowerCase().trim();

        // (skip index of unknownDevice)
        // try to find a matching device model substring
        for (k = 1; k < deviceModels.length; k++) {
            if (model.indexOf(deviceModels[k].deviceModel) >= 0) {
                return deviceModels[k]; // found a known device model
            }
        }
        // did not find any device in table, use unknown position
        return deviceModels[0];
    }
    /**
     * The order matters because the first match wins; the search skips index 0, so a model name
     * containing "unknown" matches nothing and still falls back to entry 0.
     */
    public static final DeviceType[] deviceModels = {
        new DeviceType("unknown", DeviceModelId.DEV_UNKNOWN), // must be 0!
        new DeviceType("r800", DeviceModelId.DEV_XPERIA_R800),
        new DeviceType("nexus one", DeviceModelId.DEV_NEXUS_ONE)
    };
    
    @Override		
    protected void onStart() {
    	super.onStart();
    	Log.i("CTC", "### onStart()");
    	
    	// Hands rl to the purchase manager on every start.
    	IAPManager.onStart(rl);
    	
    	// ---- Flurry Integration ----  
    	if(FLURRY_ENABLED) {
    		FlurryAgent.onStartSession(this, FLURRY_KEY); 
    	}

        // The counter grows on every onStart, so returning to the activity from the background
        // counts as a launch too. commit writes synchronously.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);        
            
        // Reads, increments and commits the count. For example, a stored 10 becomes 11, which
        // later falls in the ">10 and <=100" bucket.
        timesAppLaunched = settings.getInt("appLaunch", 0);
        
        timesAppLaunched++;
        
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putInt("appLaunch", timesAppLaunched);
        editor.commit();        
        
        // generic device 
        flurry_device_map_device = new HashMap<String, String>();
        flurry_device_map_device.put(device_type, Build.DEVICE);
        
        // model
        flurry_device_map_model = new HashMap<String, String>();
        flurry_device_map_model.put(device_model, Build.MODEL);
        
        // OS version 
        flurry_device_map_os = new HashMap<String, String>();
        flurry_device_map_os.put(device_os_version, Build.VERSION.RELEASE);
        
        // Android device id
        flurry_device_map_deviceid = new HashMap<String, String>();
        // Only whether ANDROID_ID is non-null is reported; the id itself is never sent.
        if(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) != null)
              flurry_device_map_deviceid.put(device_id, "valid");
        else
              flurry_device_map_deviceid.put(device_id, "null");
        
        // Calculate number of times launched
        flurry_device_map_applaunch = new HashMap<String, String>();
        
        // The first-launch map is built only when the count is exactly 1 and the JNI helper
        // library is loaded. Otherwise it is null for this start.
        alljoyn_xperia_users_number = null;
        if(timesAppLaunched == 1 && HelloJni.libraryIsLoaded())
        {
                Log.i("CTC","### FIRST TIME PLAY ON EXPERIA ");
     
            // Alljoyn users
                alljoyn_xperia_users_number = new HashMap<String, String>();
                alljoyn_xperia_users_number.put(xperia_player_number, diff_xperia_users);
        } 
        
        // Each bucket's upper bound is inclusive, so 100 reports ">10 and <=100" and 101 reports
        // ">100 <=500"; every positive count falls in exactly one bucket.
        if(timesAppLaunched <= 10)
        	flurry_device_map_applaunch.put(app_times_launched, "<=10");
        
        else if( (10 < timesAppLaunched) && (timesAppLaunched <= 100) )
        	flurry_device_map_applaunch.put(app_times_launched, ">10 and <=100");
        
        else if( (100 < timesAppLaunched) && (timesAppLaunched <= 500) )
        	flurry_device_map_applaunch.put(app_times_launched, ">100 <=500");

        else if( (500 < timesAppLaunched) && (timesAppLaunched <= 1000) )
        	flurry_device_map_applaunch.put(app_times_launched, ">500 <=1000");
        
        else if(timesAppLaunched > 1000)
        	flurry_device_map_applaunch.put(app_times_launched, ">1000");
        
        // send device stats Event to Flurry
        FlurryAgent.onEvent("device_stats_device", flurry_device_map_device);
        FlurryAgent.onEvent("device_stats_model", flurry_device_map_model);
        FlurryAgent.onEvent("device_stats_os", flurry_device_map_os);
        FlurryAgent.onEvent("device_stats_android_id", flurry_device_map_deviceid);
        FlurryAgent.onEvent("app_launched: ", flurry_device_map_applaunch);
        // On every start other than a qualifying first launch, the map passed here is null.
        FlurryAgent.onEvent("first_time_launched: ", alljoyn_xperia_users_number);

        flurry_device_drm_check = new HashMap<String, String>();
        
        // Scans all installed applications; each one whose sourceDir contains the game package
        // name overwrites DRM_CHECK, so the last match wins. If nothing matches, the map stays
        // empty but is still sent.
        List<ApplicationInfo> apps =  getApplicationContext().getPackageManager().getInstalledApplications(0);            
        
        // a package installed under app-private counts as a valid DRM install
        for (ApplicationInfo app_info : apps)
        {
             if (app_info.sourceDir.contains("com.vellafen.pacmankart"))
             {
                    if ( app_info.sourceDir.contains("app-private") )
                    {
                           flurry_device_drm_check.put("DRM_CHECK", "Valid DRM");                        	   
                    }
                    else {
                          flurry_device_drm_check.put("DRM_CHECK", "Invalid DRM");                        	                               
                    }
             }
        }
        Log.i("CTC", "isdebug "+isDebugMode(this));           
        
        FlurryAgent.onEvent("package_path_drm_check", flurry_device_drm_check);
        
        // Asks for the game package's signing certificates and sends one event per certificate.
        // Each event gets a fresh map holding the CRC32 of that certificate's character-string
        // bytes as a decimal string. If the package is missing, the exception is swallowed and no
        // signature events are sent.
        try {
               String packName = "com.vellafen.pacmankart";
               PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(packName, PackageManager.GET_SIGNATURES);
             
               Signature[] sig = pInfo.signatures;
               
               // report a CRC32 checksum of each signing certificate
               for (int i = 0; i < sig.length; i++) 
               {
                     CRC32 crc = new CRC32();
                     crc.reset();
                     crc.update(sig[i].toCharsString().getBytes());
                     flurry_signature_drm_check = new HashMap<String, String>();
                     Long checksum = crc.getValue();
                     flurry_signature_drm_check.put("class_hash", checksum.toString());
                     FlurryAgent.onEvent("signature_drm_check", flurry_signature_drm_check);
               }
        }
        catch(PackageManager.NameNotFoundException nnfe) {
          
        }
    }
    
    /**
     * Ends the Flurry session that onStart opened.
     */
    @Override
    protected void onStop() {
       	Log.i("CTC", "### onStop()");
       	super.onStop();
       	IAPManager.onStop();
       	FlurryAgent.onEndSession(this);
    }
    
    protected void onDestroy() {
    	Log.i("CTC", "onDestroy()");
    	super.onDestroy();
    	IAPManager.onDestroy();
    }
    
    /**
     * Android only calls this when the manifest declares that the activity handles these changes;
     * otherwise the activity is recreated and onCreate sets the flag again.
     */
    public void onConfigurationChanged (Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    	
    	if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
    	{
    		hardKeyBoardHidden = false; // keyboard exposed
    	}
    	else
    	{
    		hardKeyBoardHidden = true; // keyboard hidden
    	}
    }
    
    // Returns whether the installed game package is debuggable
    public static boolean isDebugMode(Activity context){  
	    // Looks up the named game package, which may differ from the running one. A missing
	    // package prints a stack trace and yields false; otherwise the result is the
	    // FLAG_DEBUGGABLE bit of its flags.
	    boolean debug = false;  
	    PackageInfo packageInfo= null;  
	    try {  
		    packageInfo= context.getPackageManager().getPackageInfo("com.vellafen.pacmankart",PackageManager. GET_CONFIGURATIONS);  
	    }catch (PackageManager.NameNotFoundException e) {  
		    e.printStackTrace();  
	    }  
	    if(packageInfo == null){  
		    debug = false;  
	    }else{  
		    ApplicationInfo applicationInfo = packageInfo .applicationInfo;  
		    debug = (0 != (applicationInfo.flags & ApplicationInfo. FLAG_DEBUGGABLE));  
	    }  
	    return debug;  
    }
    
    /**
     * Passes the parent of the decor view's root, instance 0 and the requested state to the native
     * helper, but only when the helper library is loaded. Any exception is swallowed, so a failure
     * leaves the touchpad setting as it was.
     */
    public void  setProcessToucpadAsPointer(boolean setState){
    	try {
			View rootView = getWindow().getDecorView().getRootView();
			if(rootView != null)
			{
				ViewParent decorView = rootView.getParent();
				if(decorView != null)
				{
					int instance = 0;
					if(HelloJni.libraryIsLoaded())
					{
						HelloJni.stringFromJNI(instance, decorView, setState);
					}
		
				}
			}
    	}
    	catch(Exception e){
    		
    	}

    }
    
    /**
     * Implemented in a native library loaded by the static initializer; onWindowFocusChanged uses
     * it to choose the paid or free resume placement.
     */
    public native boolean nativeIsFullVersion();
}
