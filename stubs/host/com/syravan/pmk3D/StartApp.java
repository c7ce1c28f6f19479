// The host's part of a run under Robolectric, standing in for the device and its GL thread:
// launches StartupActivity as the launcher does, follows it into the activity it starts, signs
// the package and gives the window focus (the device's part), and calls the game view's renderer
// as the GL thread would. Run it with the README's start command; tests use its helpers.
package com.syravan.pmk3D;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		CTC game = startGame();
		drawFrames(game, 480, 800, 3);
		System.out.println("Engine calls:");
		for (String call : engineCalls()) {
			System.out.println("  " + call);
		}
	}

	/** What the engine stand-in received, as it logged it. */
	public static List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pmk3D")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Installs a signing certificate for the app's package, as the device holds one. */
	public static void signPackage() {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(AGS.PACKAGE_NAME);
		info.signatures = new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
	}

	/** Starts the launcher activity and returns the activity it started, created and resumed. */
	public static Activity launch(Class<? extends Activity> launcher) {
		Activity first = Robolectric.buildActivity(launcher).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		return follow(next);
	}

	/** Starts the activity an intent names, as the platform would, with window focus. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controller.windowFocusChanged(true);
			shadowOf(Looper.getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** StartupActivity into CTC, with the package signed. */
	public static CTC startGame() {
		signPackage();
		return (CTC) launch(StartupActivity.class);
	}

	public static CTCGLSurfaceView view(CTC game) {
		return (CTCGLSurfaceView) game.rl.getChildAt(0);
	}

	/** The GL thread's part: surface created and changed, then the frames. */
	public static boolean drawFrames(CTC game, int width, int height, int frames) {
		CTCRenderer renderer = view(game).mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		boolean drawn = true;
		for (int i = 0; i < frames; i++) {
			drawn &= renderer.onDrawFrame(null);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return drawn;
	}
}
