/*
 * Robolectric tests of the device services that CTC and CTCRenderer provide: sound effects and
 * music, vibration, browser and Wi-Fi intents, network state, Bluetooth name, soft keyboard, pause
 * and resume, and Flurry events. Each test starts the game through StartApp. It then checks either
 * a platform service's shadow or the log lines the engine writes, read back through
 * InputTest.calls.
 */
package com.syravan.pmk3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

	@After
	public void restore() {
		// Static fields outlive a test, so each one a test changes is put back here, and a value
		// set in one test can't reach the next.
		CTCGLSurfaceView.allowTouchMove = true;
		CTCRenderer.isWiFiCalledDiff = false;
		CTCRenderer.timesMultiplayerLaunched = 0;
		CTCRenderer.multiplayerGameEntered = false;
		CTC.hardKeyBoardHidden = true;
	}

	static State music(CTC game, int index, int looping) {
		// The uri is the one the player opens for this track: the resource id is accSndId plus
		// index.
		Uri uri = Uri.parse("android.resource://" + AGS.PACKAGE_NAME + "/" + (CTCRenderer.accSndId + index));
		// The shadow player needs media info for a data source before it can play it. This track
		// lasts 1000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		StartApp.view(game).mRenderer.playSound(index, looping);
		// musicPlayer is read after playSound, since a new track may replace the player.
		return shadowOf(CTCRenderer.musicPlayer).getState();
	}

	@Test
	public void effectsAndMusicPlayPauseAndStop() {
		CTC game = StartApp.startGame();
		CTCRenderer renderer = StartApp.view(game).mRenderer;
		ShadowSoundPool pool = shadowOf(CTCRenderer.soundPool);
		pool.clearPlayed();
		// Looping -1 reaches the pool as loop -1, while looping 1 arrives as loop 0, as the two
		// checks below show.
		renderer.playSound(0, -1);
		renderer.playSound(1, 1);
		assertEquals(-1, pool.getResourcePlaybacks(CTCRenderer.accSndId).get(0).loop);
		assertEquals(0, pool.getResourcePlaybacks(CTCRenderer.accSndId + 1).get(0).loop);

		// Indices from SOUNDS_NB on are music, played through MediaPlayer rather than the sound
		// pool.
		int first = CTCRenderer.SOUNDS_NB;
		assertEquals(State.STARTED, music(game, first, -1));
		MediaPlayer player = CTCRenderer.musicPlayer;
		assertTrue(player.isLooping());
		renderer.pauseSound(first);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		renderer.resumeSound(first);
		assertEquals(State.STARTED, shadowOf(player).getState());
		game.onWindowFocusChanged(false);
		assertEquals(State.PAUSED, shadowOf(player).getState());
		renderer.resumeAllSounds();
		assertEquals(State.STARTED, shadowOf(player).getState());

		// another track stops the one playing, and plays once
		assertEquals(State.STARTED, music(game, first + 1, 0));
		// The earlier player, still held in player, reaches END, so it is released and not only
		// stopped.
		assertEquals(State.END, shadowOf(player).getState());
		assertFalse(CTCRenderer.musicPlayer.isLooping());
		player = CTCRenderer.musicPlayer;
		renderer.stopAllSounds();
		assertEquals(State.END, shadowOf(player).getState());
		assertNull(CTCRenderer.musicPlayer);
	}

	@Test
	public void engineServicesReachTheDevice() {
		CTC game = StartApp.startGame();
		CTCRenderer renderer = StartApp.view(game).mRenderer;

		ShadowVibrator vibrator = shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE));
		vibrator.setHasVibrator(false);
		// isVibrationCapable follows the vibrator's hasVibrator answer each time it is asked.
		assertFalse(renderer.isVibrationCapable());
		vibrator.setHasVibrator(true);
		assertTrue(renderer.isVibrationCapable());
		renderer.startVibrate(120);
		assertTrue(vibrator.isVibrating());
		assertEquals(120, vibrator.getMilliseconds());
		renderer.stopVibrate();
		assertFalse(vibrator.isVibrating());

		renderer.openURLInBrowser("http://example.com/kart");
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/kart", browser.getDataString());
		renderer.startWifiSettings();
		// The first call opens the WifiSettings component by class name. After
		// isWiFiCalledDifferent(1), the same call sends the generic ACTION_WIFI_SETTINGS intent
		// instead.
		assertEquals("com.android.settings.wifi.WifiSettings", shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		renderer.isWiFiCalledDifferent(1);
		renderer.startWifiSettings();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());

		ShadowConnectivityManager net = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Only the Wi-Fi network info is set, and availability follows its connected state.
		assertFalse(renderer.isNetworkAvailable());
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(renderer.isNetworkAvailable());

		game.mBluetoothAdapter.setName("Kart phone");
		assertEquals("Kart phone", renderer.getBTDeviceName());

		InputMethodManager keyboard = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		renderer.toggleSoftKeyboard(true);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		renderer.toggleSoftKeyboard(false);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		renderer.allowTouchMove(false);
		assertFalse(CTCGLSurfaceView.allowTouchMove);

		// With 2 launches, the (1) call logs the "=>2 and <=5" bucket and the (0) call logs
		// nothing. With 10 launches the bucket is "=>10", so the list holds exactly two events.
		CTCRenderer.timesMultiplayerLaunched = 2;
		renderer.multiplayerGameNumer(1);
		renderer.multiplayerGameNumer(0);
		CTCRenderer.timesMultiplayerLaunched = 10;
		renderer.multiplayerGameNumer(1);
		assertEquals(Arrays.asList("onEvent(multiplayer_times_launched: , {multiplayer_times_launched: =>2 and <=5})",
				"onEvent(multiplayer_times_launched: , {multiplayer_times_launched: =>10})"),
				InputTest.calls("Flurry", "onEvent(multiplayer"));
	}

	@Test
	public void focusAndLifecyclePauseAndResumeTheEngine() {
		CTC game = StartApp.startGame();
		// Clearing the log drops the calls made at start-up, so the list below holds only this
		// test's native calls.
		ShadowLog.clear();
		game.onWindowFocusChanged(false);
		assertTrue(CTC.IS_PAUSED);
		game.onWindowFocusChanged(true);
		assertFalse(CTC.IS_PAUSED);
		game.onPause();
		assertTrue(CTC.IS_PAUSED);
		// the engine resumes with the window's focus, after onResume
		game.onResume();
		game.onWindowFocusChanged(true);
		// Each focus gain logs nativeResume and then nativeIsFullVersion. onPause and onResume
		// together log two nativePause entries before the last focus gain resumes the engine.
		assertEquals(Arrays.asList("nativePause()", "nativeResume()", "nativeIsFullVersion()", "nativePause()",
				"nativePause()", "nativeResume()", "nativeIsFullVersion()"), InputTest.calls("pmk3D", "native"));

		Configuration config = new Configuration(game.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		Configuration[] dispatched = new Configuration[1];
		game.registerComponentCallbacks(new ComponentCallbacks() {
			public void onConfigurationChanged(Configuration newConfig) { dispatched[0] = newConfig; }
			public void onLowMemory() {}
		});
		game.onConfigurationChanged(config);
		assertFalse(CTC.hardKeyBoardHidden);
		// The registered callback receives the same Configuration, so the change is passed on to
		// the component callbacks as well as setting hardKeyBoardHidden.
		assertEquals(config, dispatched[0]);
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		game.onConfigurationChanged(config);
		assertTrue(CTC.hardKeyBoardHidden);
	}

	@Test
	public void startOpensTheFlurrySessionAndCountsLaunches() {
		StartApp.startGame();
		// Matching by prefix lets the number after first_time_launched, and the rest of each event
		// text, vary.
		assertEquals(1, InputTest.calls("Flurry", "onStartSession(" + CTC.FLURRY_KEY + ")").size());
		assertEquals(1, InputTest.calls("Flurry", "onEvent(app_launched: , {app_launched: =<=10})").size());
		assertEquals(1, InputTest.calls("Flurry", "onEvent(first_time_launched: , {first_time_launched: =Number").size());
		assertEquals(1, InputTest.calls("Flurry", "onEvent(device_stats_model, {device_model: =" + android.os.Build.MODEL).size());
		assertEquals(1, InputTest.calls("Flurry", "onEvent(signature_drm_check, {class_hash=").size());

		// Worked case: with appLaunch stored as 100, the next start logs the ">100 <=500" bucket
		// and stores 101, one more than before.
		RuntimeEnvironment.getApplication().getSharedPreferences(CTC.PREFS_NAME, 0).edit().putInt("appLaunch", 100).commit();
		ShadowLog.clear();
		StartApp.startGame();
		assertEquals(1, InputTest.calls("Flurry", "onEvent(app_launched: , {app_launched: =>100 <=500})").size());
		assertEquals(101, RuntimeEnvironment.getApplication().getSharedPreferences(CTC.PREFS_NAME, 0).getInt("appLaunch", 0));
	}
}
