/*
 * Robolectric tests of the input path from Android events to the native engine: touch screen and
 * touchpad, keys, and the orientation and accelerometer sensors. Each test starts the game through
 * StartApp and feeds events to the CTCGLSurfaceView or to the shadow sensor manager. It then
 * compares the native calls logged under the "pmk3D" tag, read back with calls.
 */
package com.syravan.pmk3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.example.hellojni.HelloJni;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	@After
	public void restore() {
		// These statics and the display rotation last past a test, so they are put back here and a
		// change made in one test doesn't reach the next.
		CTCRenderer.multiTouchHasIssues = false;
		CTCRenderer.diffAccelAxis = false;
		CTC.hardKeyBoardHidden = true;
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
	}

	/** The engine calls whose text starts with prefix, in order. */
	static List<String> calls(String tag, String prefix) {
		// Keeps the text of every ShadowLog entry under tag that begins with prefix, in logged
		// order. A prefix can stop partway through a value to match any ending.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
	}

	/** A touch with pointers given as id, x, y triples. */
	static MotionEvent touch(int action, int source, int... idxy) {
		// Values after the last full triple are dropped by the integer division.
		int n = idxy.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = idxy[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idxy[3 * i + 1];
			coords[i].y = idxy[3 * i + 2];
		}
		// Times, meta and button state, device id, edge flags and flags are all 0, and both
		// precisions are 1. Only the action, the pointers and the source vary.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, source, 0);
	}

	@Test
	public void touchesReachTheEngineWithPointerIdsOnceAccepted() {
		CTCGLSurfaceView view = StartApp.view(StartApp.startGame());
		int screen = InputDevice.SOURCE_TOUCHSCREEN;
		// Before startAcceptingTouchEvents, the view still claims the touch, but nothing reaches
		// the engine.
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, 0, 5, 5)));
		assertEquals(0, calls("pmk3D", "nativeTouchEvent").size());

		view.mRenderer.startAcceptingTouchEvents();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, 0, 10, 20));
		// The pointer index sits in the action's index bits, here 1 for the second finger. The
		// expected list shows both down events logged with action 0.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, screen, 0, 10, 20, 1, 30, 40));
		// A move logs action 2 once for each pointer, with that pointer's id and position.
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen, 0, 11, 21, 1, 31, 41));
		// the first finger lifts, then the second, now alone at index 0
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, screen, 0, 12, 22, 1, 32, 42));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, screen, 1, 33, 43));
		// tablets: the position is read at the id, clamped to the pointer count
		view.mRenderer.multiTouchForTablets(1);
		// Worked case: the lifting pointer is index 0 with id 3. Reading the position at index 3,
		// clamped to the last index 1, gives (70, 80), hence "nativeTouchEvent(3, 1, 70, 80)".
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, screen, 3, 50, 60, 0, 70, 80));

		// The arguments are pointer id, action (0 down, 1 up, 2 move), x and y.
		assertEquals(Arrays.asList("nativeTouchEvent(0, 0, 10, 20)", "nativeTouchEvent(1, 0, 30, 40)",
				"nativeTouchEvent(0, 2, 11, 21)", "nativeTouchEvent(1, 2, 31, 41)",
				"nativeTouchEvent(0, 1, 12, 22)", "nativeTouchEvent(1, 1, 33, 43)",
				"nativeTouchEvent(3, 1, 70, 80)"),
				calls("pmk3D", "nativeTouchEvent"));
	}

	@Test
	public void touchpadPressesTheDpadUntilAFrameAfterItGoesQuiet() {
		CTCGLSurfaceView view = StartApp.view(StartApp.startGame());
		CTCRenderer renderer = view.mRenderer;
		renderer.startAcceptingTouchEvents();
		int pad = InputDevice.SOURCE_TOUCHPAD;

		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, pad, 0, 193, 300));
		renderer.onDrawFrame(null);
		// A pad touch at (193, 300) is read as d-pad up.
		assertTrue(renderer.androidIsKeyDown(KeyEvent.KEYCODE_DPAD_UP));
		// the right part of the pad maps onto the same circle: right of its centre
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, pad, 0, 606 + 293, 180));
		// The move releases up and presses right in one step, so each press is logged once: 19,
		// then 22.
		assertFalse(renderer.androidIsKeyDown(KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(renderer.androidIsKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(Arrays.asList("nativeKeyPressed(19)", "nativeKeyPressed(22)"), calls("pmk3D", "nativeKey"));

		// Moving pressJoystickTime 200 back makes the pad look idle for that long, and the next
		// frame releases right.
		view.pressJoystickTime -= 200;
		renderer.onDrawFrame(null);
		assertFalse(renderer.androidIsKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT));
		// Touchpad input reaches the engine only as d-pad keys, never as touch events.
		assertEquals(0, calls("pmk3D", "nativeTouchEvent").size());
	}

	@Test
	public void keysSetHeldAndLatchedStateAndBackLatchesOnce() {
		assertTrue(HelloJni.libraryIsLoaded());
		CTCGLSurfaceView view = StartApp.view(StartApp.startGame());
		CTCRenderer renderer = view.mRenderer;
		for (int key : new int[] { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_X }) {
			view.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			assertTrue(renderer.androidIsKeyDown(key));
			assertTrue(renderer.androidWasKeyDown(key));
			// androidWasKeyDown is true once per press, because reading it clears it.
			assertFalse(renderer.androidWasKeyDown(key));
			view.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
			assertTrue(renderer.androidIsKeyUp(key));
		}
		int back = KeyEvent.KEYCODE_BACK;
		view.onKeyDown(back, new KeyEvent(KeyEvent.ACTION_DOWN, back));
		view.onKeyDown(back, new KeyEvent(KeyEvent.ACTION_DOWN, back));
		assertTrue(renderer.androidWasKeyDown(back));
		view.onKeyUp(back, new KeyEvent(KeyEvent.ACTION_UP, back));
		view.onKeyDown(back, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, back, 0, KeyEvent.META_ALT_ON));
		assertTrue(renderer.androidIsKeyDown(back));
		view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));

		// Six key-downs and four key-ups leave five entries. Left and X are logged as pressed, the
		// three back presses give 110 and then 4, and A's press gives nothing; only A's release is
		// logged.
		assertEquals(Arrays.asList("nativeKeyPressed(21)", "nativeKeyPressed(99)", "nativeKeyPressed(110)",
				"nativeKeyPressed(4)", "nativeKeyReleased(29)"), calls("pmk3D", "nativeKey"));
	}

	static void tilt(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) {
		// The shadow manager hands the event to every listener registered for the sensor.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void orientationSensorSteersUntilThePause() {
		CTC game = StartApp.startGame();
		CTCRenderer renderer = StartApp.view(game).mRenderer;
		ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(orientation);
		renderer.setAccelerometerEnabled(true);
		// With both sensors present, the listener is registered on the orientation sensor.
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), orientation));

		tilt(sensors, orientation, 0, 5, 40);
		tilt(sensors, orientation, 0, 5, -100);
		tilt(sensors, orientation, 0, 5, 2);
		// rotated a quarter turn with the keyboard out the count passes ROTATION_270 and the
		// axis comes from useDiffAccelAxis
		shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		CTC.hardKeyBoardHidden = false;
		tilt(sensors, orientation, 0, 40, 8);
		// The same tilt logs 32 before useDiffAccelAxis(1) and 22 after it.
		renderer.useDiffAccelAxis(1);
		tilt(sensors, orientation, 0, 40, 8);

		// Losing focus unregisters all listeners, so the tilt below logs nothing and the list ends
		// at five entries.
		game.onWindowFocusChanged(false);
		assertTrue(sensors.getListeners().isEmpty());
		tilt(sensors, orientation, 0, 5, 40);
		assertEquals(Arrays.asList("nativeAccelerometerEvent(0.00, 5.00, 40.00, 32)",
				"nativeAccelerometerEvent(0.00, 5.00, -100.00, -45)", "nativeAccelerometerEvent(0.00, 5.00, 2.00, 0)",
				"nativeAccelerometerEvent(0.00, 40.00, 8.00, 32)", "nativeAccelerometerEvent(0.00, 40.00, 8.00, 22)"),
				calls("pmk3D", "nativeAccelerometerEvent"));
	}

	@Test
	public void accelerometerStandsInWithoutOrientationSensor() {
		CTC game = StartApp.startGame();
		ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		StartApp.view(game).mRenderer.setAccelerometerEnabled(true);
		// Without an orientation sensor, the listener goes on the accelerometer.
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));

		tilt(sensors, accelerometer, 6.94f, 0, 6.94f);
		tilt(sensors, accelerometer, -0.3f, 0, 9.8f);
		// Worked case: (6.94, 0, 6.94) at rotation 0 gives 32, while (0, 6.94, 6.94) at
		// ROTATION_90 gives -32.
		shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		tilt(sensors, accelerometer, 0, 6.94f, 6.94f);
		assertEquals(Arrays.asList("nativeAccelerometerEvent(6.94, 0.00, 6.94, 32)",
				"nativeAccelerometerEvent(-0.30, 0.00, 9.80, 0)", "nativeAccelerometerEvent(0.00, 6.94, 6.94, -32)"),
				calls("pmk3D", "nativeAccelerometerEvent"));
	}
}
