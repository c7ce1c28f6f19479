/*
 * Connects a GL surface to a native game engine and gives the game the Android services it uses.
 * The renderer callbacks pass surface creation, resizing and per-frame rendering to native
 * methods. Surface creation also sends the installed APK path, the files directory and the device
 * identity. onPause and PauseGame silence audio before pausing the native side. Audio is split by
 * index: indices below SOUNDS_NB are short effects preloaded into a shared static SoundPool, and
 * any higher index is music played through one static MediaPlayer. That player is built from the
 * raw resource at accSndId plus the index. The other public methods wrap vibration, browser and
 * Wi-Fi settings intents, network checks, key state held by the view, the soft keyboard and
 * analytics events, and set public static flags.
 */
package com.syravan.pmk3D;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.example.hellojni.HelloJni;
import com.flurry.android.FlurryAgent;
import com.zenlelor.iap.IAPManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CTCRenderer implements GLSurfaceView.Renderer {
	Context context;
	CTCGLSurfaceView mView;
	CTC object;
	
	public boolean acceptTouchEvents = false;
	
	public static boolean isWiFiCalledDiff = false;
	public static boolean diffAccelAxis = false;
	public static boolean multiTouchHasIssues = false;
	public static boolean multiplayerGameEntered = false;
	private static boolean m_bNativeInit = false;
	private HashMap<String, String> alljoyn_multiplayer_games_number;
	public static int timesMultiplayerLaunched = 0;
	public static final String multiplayer_game_number = "multiplayer_times_launched: ";		
	public static final String diff_xperia_users = "Number of different users";
	public static final String multiplayer_games_entered = "Multiplayer games played";
	
	/**
	 * Registers the package name, the purchase product id and an ad mode of 1 with the native
	 * side. It then resolves the range of effect resources and preloads every effect before any
	 * play call can arrive.
	 */
	public CTCRenderer(Context context, CTC _object, CTCGLSurfaceView _mView) {
		this.context = context;
		object = _object;
		mView = _mView;
		
		setParams("com.vellafen.pacmankart", "com.vellafen.pacmankart.buyfullgame", 1);
		
		StartupActivity.appContext = _object.getApplicationContext(); 
		accSndId = StartupActivity.getIdentifier("fx_accelerate", "raw");
		
		// Sound effects are the consecutive raw resources from fx_accelerate to fx_throwitem
		SOUNDS_NB = StartupActivity.getIdentifier("fx_throwitem", "raw") - accSndId + 1;
		loadedSounds = new int[SOUNDS_NB];
		playedSounds = new int[SOUNDS_NB];
		loadSounds(context);
	}
	
	/**
	 * Indexed by effect number: loadedSounds holds the sample ids returned by SoundPool.load, and
	 * playedSounds holds the stream id of each effect's most recent play, which stop, pause and
	 * resume act on.
	 */
	public static int[] loadedSounds;
	public static int[] playedSounds;
	/**
	 * Effect i maps to raw resource accSndId + i; for example, if fx_accelerate has id N and
	 * fx_throwitem has id N+9, SOUNDS_NB is 10.
	 */
	public static int SOUNDS_NB = 0;	
	public static int accSndId = 0;	
	/**
	 * Created at class load and shared by all instances, with at most 12 streams at once; once
	 * appDestroy releases it the field stays null, and the process exits right after.
	 */
	public static SoundPool soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
	public static MediaPlayer musicPlayer;
	/**
	 * -1 means no music is current; otherwise it holds the index musicPlayer was created for, so
	 * playSound can skip restarting a track that is already playing.
	 */
	public static int lastPlayedMusic = -1;
	
	/**
	 * The engine gets the source path of this app's own installed APK, looked up by package name;
	 * if that lookup fails, the error is rethrown unchecked and surface creation ends.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i("CTC", "onSurfaceCreated()");
		object.setProcessToucpadAsPointer(true);		
		
		PackageManager packageManager = context.getPackageManager();		
		ApplicationInfo applicationInfo; 
		try {
			applicationInfo = packageManager.getApplicationInfo("com.vellafen.pacmankart", 0);			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		String apkFilePath = applicationInfo.sourceDir;
		String filesPath = context.getFilesDir().getAbsolutePath();
		String deviceModel = Build.MODEL;
		String deviceManufacturer = Build.MANUFACTURER;	
		// The enum ordinal is sent as a plain int, so reordering that enum's constants changes the
		// value the native side receives.
		int deviceTypeId = CTC.getDeviceType().deviceModelId.ordinal();
		Log.i("CTC", "deviceTypeId " + deviceTypeId + " " + deviceModel);
		
		nativeInit(apkFilePath, filesPath, deviceModel, deviceManufacturer, deviceTypeId);
	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.i("CTC", "onSurfaceChanged()");
		
		// Always pass the larger side as the width
		if(w < h) {
			Log.i("CTC", "Width < Height!!");
			nativeResize(h, w);
		} else {
			nativeResize(w, h);
		}
	}

	/**
	 * Returns nativeRender's result, or false if an exception escapes it. The purchase restore
	 * runs on the first frame only, because its static flag is set before the call.
	 */
	public boolean onDrawFrame(GL10 gl) {		
		if(!IAPManager.m_bRestoreCalled){
			IAPManager.m_bRestoreCalled = true;
			IAPManager.restoreData();
		}
		
		try {
			
			// A joystick press not refreshed for more than 150 ms is cleared each frame; a press
			// stamped 200 ms ago is reset here, one stamped 100 ms ago is kept.
			if (System.currentTimeMillis() - mView.pressJoystickTime>150)
				mView.resetIsPressedJoystick();
			
			return nativeRender();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}

	// Native interface
	public static native void setParams(String packageName, String buyFullGameProductId, int adEnabledMode);
	public native void nativeDone();
	public native void nativeInit(String apkFilePath, String filesPath, String deviceModel, String deviceManufacturer, int deviceModelId);
	public native void nativeResize(int w, int h);
	public native boolean nativeRender();
	public native void nativePause();
	public native void nativeResume();
	public native void nativeKeyPressed(int k);
	public native void nativeKeyReleased(int k);
	public native void nativeSendMessage(int msg);
	public native void nativeBack();
	
	/**
	 * Audio is paused before the native engine; onResume only resumes the native side and restarts
	 * no sounds.
	 */
	public void onPause() {
		pauseAllSounds();
		nativePause();
	}

	public void onResume()
	{
		nativeResume();	
	}

	public static String billingProductId = null;
	public static String billingDevPayload = null;
	public static int cbMarketPtr = 0;
	
	public void PauseGame() {
		pauseAllSounds();
		nativePause();
	}
	
	public void ResumeGame()
	{
		nativeResume();
	}

	/**
	 * Audio is released first, then native teardown, then the activity finishes and the process
	 * exits, so the nulled static players are not reused in this process. context must be an
	 * Activity or the cast throws ClassCastException.
	 */
	public void appDestroy() {
		// can this be done once at exit?
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		
		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
		
		nativeDone();
		
		CTC.IS_PAUSED = false;
		((Activity) context).finish();
		System.exit(0);
	}

	/**
	 * Depends on the effect resources having consecutive ids from accSndId; SoundPool loads
	 * asynchronously, so a sample is playable only once its load completes.
	 */
	public void loadSounds(Context act) {
		for (int i = 0; i < loadedSounds.length; i++) {
			int resId = accSndId + i;
			Log.i("CTC", "loadSounds(" + i + ") = " + resId);
			loadedSounds[i] = soundPool.load(act, resId, 1);
		}
	}
	
	/**
	 * Effects use SoundPool's loop count with one remap: 1 becomes 0 (play once), -1 loops forever
	 * and any other n repeats n more times. For example, playSound(2, 1) stops effect 2's previous
	 * stream and plays it once. For music, only -1 turns on looping. The track is recreated only
	 * when no player exists, a different index is asked for, or the current one is not playing, so
	 * repeating the playing index does nothing.
	 */
	public void playSound(int soundIndex, int looping) {
		if (soundIndex < SOUNDS_NB) {
			stopSound(soundIndex);
			playedSounds[soundIndex] = soundPool.play(loadedSounds[soundIndex], 1, 1, 1, (looping == 1) ? 0 : looping, 1);
		} else {			
			// TODO: Look for better way...
			try {
				if( (musicPlayer == null) || (lastPlayedMusic != soundIndex)  
				|| (musicPlayer != null && !musicPlayer.isPlaying()) ) {
					if(musicPlayer != null) {
						// Any index at or above SOUNDS_NB addresses the single music player, so
						// SOUNDS_NB is enough to release whatever track is current.
						stopSound(SOUNDS_NB);
					}
					
					musicPlayer = MediaPlayer.create(context, accSndId + soundIndex);
					musicPlayer.setLooping((looping == -1));
					musicPlayer.start();
					lastPlayedMusic = soundIndex;
				}
			} catch (Exception ex) {
				// MediaPlayer.create returns null on failure, which makes setLooping throw;
				// forgetting the track lets the next call try again.
				lastPlayedMusic = -1;
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Effects stop only their latest stream; music is released rather than stopped, and the null
	 * player and reset index make the next playSound create a new one.
	 */
	public void stopSound(int soundIndex) {
		if (soundIndex < SOUNDS_NB) {
			if (soundPool != null) {
				try {
					soundPool.stop(playedSounds[soundIndex]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if(musicPlayer != null) {
			try {
				musicPlayer.release();				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				musicPlayer = null;
				lastPlayedMusic = -1;
			}
		}
	}
	
	/**
	 * Pausing music keeps the player, so resumeSound can continue it; a failure clears
	 * lastPlayedMusic so the next playSound recreates the track.
	 */
	public void pauseSound(int soundIndex) {
		if (soundIndex < SOUNDS_NB) {
			if (soundPool != null) {
				try {				
					soundPool.pause(playedSounds[soundIndex]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
		} else if(musicPlayer != null) {
			try{
				if(musicPlayer.isPlaying()) {
					musicPlayer.pause();
				}
			} catch (Exception ex) {
				lastPlayedMusic = -1;
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Music continues by calling start on the existing player, from the point where pause left it.
	 */
	public void resumeSound(int soundIndex) {
		if (soundIndex < SOUNDS_NB) {
			if (soundPool != null) {
				soundPool.resume(playedSounds[soundIndex]);
			}
			
		} else if(musicPlayer != null) {
			try {
				musicPlayer.start();
			} catch (Exception ex) {
				lastPlayedMusic = -1;
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The loop covers every effect, and the final call with SOUNDS_NB reaches the music player;
	 * stopAllSounds and resumeAllSounds follow the same pattern.
	 */
	public void pauseAllSounds() {
		for (int i = 0; i < loadedSounds.length; i++) {
			pauseSound(i);
		}
		
		pauseSound(SOUNDS_NB);
	}
	
	public void stopAllSounds() {
		for (int i = 0; i < loadedSounds.length; i++) {
			stopSound(i);
		}

		stopSound(SOUNDS_NB);
	}

	public void resumeAllSounds() {
		for (int i = 0; i < loadedSounds.length; i++) {
			resumeSound(i);
		}
		
		resumeSound(SOUNDS_NB);
	}
		
	// hasVibrator() is looked up by reflection; if it is missing the device is assumed to vibrate
	public boolean isVibrationCapable() {	
		Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		try {
			Class<?> vibratorClass = mVibrator.getClass();
			Method hasVibrator = vibratorClass.getMethod("hasVibrator");			
			
			// result is the boxed Boolean from hasVibrator; any other reflection failure is
			// printed and still reported as capable by the final return true.
			Object result = hasVibrator.invoke(mVibrator);

			if(result.equals(false)) {
				return false;
			} else {
				return true;
			}	
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return true;
	}

	public void startVibrate(int durationMsec) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
		vib.vibrate(durationMsec);
	}
	
	public void stopVibrate() {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
		vib.cancel();
	}
	
	public void allowTouchMove(boolean allow) {
		Log.i("CTC", "allowTouchMove(" + allow + ")");
		// The flag is static, so it applies to every CTCGLSurfaceView instance.
		CTCGLSurfaceView.allowTouchMove = allow;
	}
	
	public void openURLInBrowser(String url) {
		Log.i("CTC", "openURLInBrowser(" + url + ")");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(browserIntent);
	}
	
	/**
	 * Non-zero makes startWifiSettings use the public Wi-Fi settings action; zero makes it name
	 * the settings app's Wi-Fi screen directly.
	 */
	public void isWiFiCalledDifferent(int Diff){		
		if(Diff == 0){
			isWiFiCalledDiff = false;
		} else {
			isWiFiCalledDiff = true;
		}			
	}	
	
	/**
	 * Counts only when game is non-zero and HelloJni reports its library loaded; the static count
	 * lasts for the process. Each event sends only a bucket, so the third counted game reports ">2
	 * and <=5" and the eleventh ">10".
	 */
	public void multiplayerGameNumer(int game){				
		multiplayerGameEntered = (game != 0);		
		if(multiplayerGameEntered == true && HelloJni.libraryIsLoaded()){						
			alljoyn_multiplayer_games_number = new HashMap<String, String>();
			timesMultiplayerLaunched ++;
			System.out.println("CTC ####### multiplayerGameEntered()" + timesMultiplayerLaunched);
			if(timesMultiplayerLaunched <= 2){
				alljoyn_multiplayer_games_number.put(multiplayer_game_number, "<=2");							
			} else if(timesMultiplayerLaunched <= 5){
				alljoyn_multiplayer_games_number.put(multiplayer_game_number, ">2 and <=5");								
			} else if(timesMultiplayerLaunched <= 10){
				alljoyn_multiplayer_games_number.put(multiplayer_game_number, ">5 <=10");								
			} else if(timesMultiplayerLaunched > 10){
				alljoyn_multiplayer_games_number.put(multiplayer_game_number, ">10");
			}			
			FlurryAgent.onEvent(multiplayer_game_number, alljoyn_multiplayer_games_number);										
		};		
	}		
	
	public void useDiffAccelAxis(int diffAxis){
		if(diffAxis == 0){
			diffAccelAxis = false;			
		} else {
			diffAccelAxis = true;			
		}
	}
	
	/**
	 * Any non-zero value sets the static multi-touch flag.
	 */
	public void multiTouchForTablets(int multiTouchHasProblems){
		System.out.println("$$$ multiTouchHasIssues");
		multiTouchHasIssues = (multiTouchHasProblems != 0);
	}	
	
	public void startWifiSettings() {
		System.out.println("CTC startWifiSettings()");
        if(isWiFiCalledDiff){        	
        	context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} else {
            // The default path launches the WifiSettings class of the settings package as a
            // launcher entry in a new task.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
            intent.setComponent(cn);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        
            context.startActivity(intent);
		}   
    }
	
	/**
	 * True when Wi-Fi is connected or connecting, or when the device's hotspot reports enabled;
	 * reflection failures are printed and leave the hotspot result false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWiFiAvailable = (networkInfo != null && networkInfo.isConnectedOrConnecting());
	    boolean isBtConnected = false;
	    boolean isAccessPointEnabled = false;
	    
	    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	
	    // isWifiApEnabled is not public API, so it is found by reflection
	    for (Method method : wifi.getClass().getDeclaredMethods()) {
	        if (method.getName().equals("isWifiApEnabled")) {
				try {
					// invoke returns a boxed Boolean, which is unboxed here.
					isAccessPointEnabled = (Boolean) method.invoke(wifi);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
	            Log.i("CTC", "calling " + method.getName() + ". access point enabled: " + isAccessPointEnabled);
	          
	        }
    	}
	    
	    return isWiFiAvailable || isBtConnected || isAccessPointEnabled;
	}
	
	public boolean androidIsKeyUp(int key) {
		return !androidIsKeyDown(key);
	}
	
	/**
	 * Key state is kept by the view; these methods forward to it, with was-pressed and is-pressed
	 * tracked and reset separately.
	 */
	public void resetWasPressed() {
		mView.resetWasPressed();
	}
	
	public void resetIsPressed() {
		mView.resetIsPressed();
	}
	
	public boolean androidIsKeyDown(int key) {		
		return mView.androidIsKeyDown(key);
	}
	
	public boolean androidWasKeyDown(int key) {
		return mView.androidWasKeyDown(key);
	}
	
	public String getBTDeviceName() {
		// context must be a CTC activity; returns null when it has no Bluetooth adapter.
		if(((CTC)context).mBluetoothAdapter != null) {
			return ((CTC)context).mBluetoothAdapter.getName();
		} else {
			return null;
		}
	}
	
	public void toggleSoftKeyboard(boolean show) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(show) {
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the else
			// branch does through the view's window token.
			inputManager.showSoftInput(mView, InputMethodManager.SHOW_FORCED);
		} else {
			inputManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		}
	}
	
	public void setAccelerometerEnabled(boolean enable) {
		mView.setAccelerometerEnabled(enable);
	}
	
	public void startAcceptingTouchEvents() {
		// Only ever set to true here.
		this.acceptTouchEvents = true;
	}
}
