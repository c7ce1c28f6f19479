/*
 * Starts the game through StartApp, draws three frames and checks the engine's recorded calls:
 * setParams with package and product id, nativeInit with APK path, files dir, device model and
 * maker, nativeResize, and exactly one restoreTransactions() on the Market tag.
 */
package com.syravan.pmk3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.zenlelor.iap.IAPManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void launcherStartsTheGameAndTheEngineGetsItsCalls() throws Exception {
		// Cleared so the game's first frames ask for a restore, which the single Market log line
		// checks.
		IAPManager.m_bRestoreCalled = false;
		CTC game = StartApp.startGame();

		assertTrue(StartApp.drawFrames(game, 480, 800, 3));

		String apk = game.getPackageManager().getApplicationInfo(AGS.PACKAGE_NAME, 0).sourceDir;
		List<String> calls = StartApp.engineCalls();
		assertTrue(calls.contains("setParams(" + AGS.PACKAGE_NAME + ", " + AGS.PRODUCT_ID + ", 1)"));
		assertTrue(calls.contains("nativeInit(" + apk + ", " + game.getFilesDir().getAbsolutePath() + ", "
				+ android.os.Build.MODEL + ", " + android.os.Build.MANUFACTURER + ", 0)"));
		// The expected call lists 800 before 480, the reverse of the order passed to drawFrames.
		assertTrue(calls.contains("nativeResize(800, 480)"));
		assertEquals(1, ShadowLog.getLogsForTag("Market").stream()
				.filter(item -> item.msg.startsWith("restoreTransactions()")).count());
	}
}
