/*
 * Tests the buildType 3 purchase path, where IAPManager talks to a TMobilePortal that setUp starts
 * with prices for MRC and FULL and tearDown stops. The game's first frame opens a
 * VerifyScreenActivity that validates the MRC. Offline starts spend grace runs counted under
 * PMK_FULL_MRC_GRACE_RUN in PMK_PREFS before a retry screen appears. Some activities are started
 * from another thread, so the tests idle the main looper or poll. Statics on IAPManager,
 * VerifyScreenActivity and TMobileIAPActivity, plus PMK_PREFS, are reset before and after each
 * test.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syravan.pmk3D.CTC;
import com.syravan.pmk3D.StartApp;
import com.syravan.pmk3D.StartupActivity;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TMobileTest {
	static final String FULL = "com.vellafen.pacmankart.buyfullgame", MRC = "com.vellafen.pacmankart.monthly";
	/**
	 * The portal uses TMobileIAPActivity.tmo_salt, the app's own value; its description is what
	 * the engine is expected to receive.
	 */
	TMobilePortal portal = new TMobilePortal(TMobileIAPActivity.tmo_salt, "Kart racing on T-Mobile");
	CTC game;

	@Before
	public void setUp() throws Exception {
		reset();
		AppConfig.buildType = 3;
		portal.price(MRC, "$2.99");
		portal.price(FULL, "$4.99");
		portal.start();
	}

	@After
	public void tearDown() {
		portal.stop();
		reset();
		AppConfig.buildType = 1;
	}

	/**
	 * m_bManagerBusy is reached through reflection; clearing PMK_PREFS removes stored grace runs
	 * and purchases, so each test starts with none.
	 */
	void reset() {
		AppConfig.DISABLE_MARKET = false;
		IAPManager.m_bRestoreCalled = false;
		IAPManager.m_bTMobileStartGameUpdate = false;
		VerifyScreenActivity.m_nState = VerifyScreenActivity.STATE_VERIFY;
		ReflectionHelpers.setStaticField(TMobileIAPActivity.class, "m_bManagerBusy", false);
		prefs().edit().clear().commit();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PMK_PREFS", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent the activity started, waiting for a background thread to start it. */
	static Intent started(Activity activity) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 seconds, and fails through assertNotNull if
		// nothing was started.
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			intent = shadowOf(activity).getNextStartedActivity();
			if (intent == null)
				Thread.sleep(50);
		}
		assertNotNull(intent);
		return intent;
	}

	/** An app start: the game's first frame opens the verify screen, which validates the MRC. */
	VerifyScreenActivity start() throws InterruptedException {
		// Cleared as a fresh process would have them, so the first frame starts the verify step
		// again.
		IAPManager.m_bRestoreCalled = false;
		IAPManager.m_bTMobileStartGameUpdate = false;
		VerifyScreenActivity.m_nState = VerifyScreenActivity.STATE_VERIFY;
		game = StartApp.startGame();
		// One frame is enough for the game to start the verify screen, which follow then launches.
		StartApp.drawFrames(game, 480, 800, 1);
		return (VerifyScreenActivity) StartApp.follow(started(game));
	}

	/** Starts the game without a frame, so no verify screen opens. */
	void startQuietly() {
		IAPManager.m_bRestoreCalled = true;
		game = StartApp.startGame();
	}

	@Test
	public void firstFrameValidatesTheSubscriptionAndEntersTheGame() throws Exception {
		// With the portal up, the verify screen finishes by itself, TMobileStartGameUpdate turns
		// true and the engine gets MRC with state 3.
		VerifyScreenActivity verify = start();

		assertTrue(verify.isFinishing());
		assertTrue(IAPManager.TMobileStartGameUpdate());
		assertTrue(StartApp.engineCalls().contains("PurchaseResponse(" + MRC + ", 3)"));
	}

	@Test
	public void offlineStartsUseGraceRunsThenOfferRetryAndDemo() throws Exception {
		// First the MRC is bought while the portal is up, reported with state 2; then the portal
		// is stopped for the offline starts.
		start();
		IAPManager.GetPricingInfo();
		idle();
		portal.recordPayment(MRC);
		IAPManager.RequestProduct(MRC);
		idle();
		assertTrue(StartApp.engineCalls().contains("PurchaseResponse(" + MRC + ", 2)"));
		portal.stop();

		// Each offline start spends one grace run and still enters the game; the stored count
		// reads 2, then 1, then 0.
		for (int left = 2; left >= 0; left--) {
			assertTrue(start().isFinishing());
			assertTrue(IAPManager.TMobileStartGameUpdate());
			assertEquals(left, prefs().getInt("PMK_FULL_MRC_GRACE_RUN", -1));
		}

		// With none left the verify screen does not enter the game and starts a retry screen
		// showing m_pRetryString.
		VerifyScreenActivity verify = start();
		assertFalse(IAPManager.TMobileStartGameUpdate());
		VerifyScreenActivity retry = (VerifyScreenActivity) StartApp.follow(started(verify));
		assertEquals(VerifyScreenActivity.m_pRetryString,
				((TextView) retry.findViewById(StartupActivity.getIdentifier("retry_text", "id"))).getText().toString());
		ShadowLog.clear();
		// Exit reports only MRC with state 4 to the engine and still sets TMobileStartGameUpdate.
		retry.findViewById(StartupActivity.getIdentifier("exit_button", "id")).performClick();
		assertTrue(retry.isFinishing());
		assertEquals(List.of("PurchaseResponse(" + MRC + ", 4)"), StartApp.engineCalls());
		assertTrue(IAPManager.TMobileStartGameUpdate());

		// Retry with the portal back up opens a new verify screen that enters the game and sets
		// the stored count back to 3.
		retry = (VerifyScreenActivity) StartApp.follow(started(start()));
		portal.start();
		retry.findViewById(StartupActivity.getIdentifier("retry_button", "id")).performClick();
		verify = (VerifyScreenActivity) StartApp.follow(started(retry));
		assertTrue(verify.isFinishing());
		assertTrue(IAPManager.TMobileStartGameUpdate());
		assertEquals(3, prefs().getInt("PMK_FULL_MRC_GRACE_RUN", -1));
	}

	@Test
	public void backOnTheVerifyScreenEndsTheGameWhenItResumes() throws Exception {
		// Offline from the start, so start() leads straight to a retry screen, and back finishes
		// it.
		portal.stop();
		VerifyScreenActivity retry = (VerifyScreenActivity) StartApp.follow(started(start()));
		retry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(retry.isFinishing());

		// Resuming the game afterwards calls System.exit; this SecurityManager turns that into a
		// SecurityException so the test can go on to check nativeDone. checkPermission allows
		// everything else, including removing the manager again.
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(noExit);
		try {
			assertThrows(SecurityException.class,
					() -> new Instrumentation().callActivityOnResume(game));
		} finally {
			System.setSecurityManager(null);
			// CTCRenderer's static soundPool gets a new 12-stream SoundPool after the game's exit
			// path has run, so later tests have one.
			ReflectionHelpers.setStaticField(Class.forName("com.syravan.pmk3D.CTCRenderer"), "soundPool",
					new SoundPool(12, AudioManager.STREAM_MUSIC, 0));
		}
		assertTrue(StartApp.engineCalls().contains("nativeDone()"));
	}

	// The engine's three portal requests, each run to its end
	static void askPricesAndDescription() {
		// Each request is idled to its end before the next, so the three answers reach the engine
		// in order.
		IAPManager.GetPricingInfo();
		idle();
		IAPManager.GetTMobileGameDescription();
		idle();
		IAPManager.GetAllTMobileInfo();
		idle();
	}

	@Test
	public void pricesAndDescriptionReachTheEngineBehindTheProgressOverlay() throws Exception {
		startQuietly();
		// The overlay is watched on the game view's parent: each of the three requests adds one
		// child and removes it, giving three added/removed pairs.
		ViewGroup rl = (ViewGroup) ((View) StartApp.view(game)).getParent();
		List<String> overlay = new ArrayList<String>();
		rl.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				overlay.add("added");
			}

			public void onChildViewRemoved(View parent, View child) {
				overlay.add("removed");
			}
		});
		ShadowLog.clear();

		askPricesAndDescription();

		// GetPricingInfo sends prices only, GetTMobileGameDescription the description only and
		// GetAllTMobileInfo both, with null for the missing part.
		assertEquals(List.of("setIAPPricesAndApplicationDesc([$4.99, $2.99], null)",
				"setIAPPricesAndApplicationDesc(null, Kart racing on T-Mobile)",
				"setIAPPricesAndApplicationDesc([$4.99, $2.99], Kart racing on T-Mobile)"), StartApp.engineCalls());
		assertEquals(List.of("added", "removed", "added", "removed", "added", "removed"), overlay);
	}

	@Test
	public void aFailureAnswerOrNoPortalIsANetworkError() throws Exception {
		startQuietly();
		portal.stop();
		// The first pass asks a fresh portal with no prices; the second asks with no portal
		// running. Each pass gives three callIAPWithNetworkError calls, one per request.
		portal = new TMobilePortal(TMobileIAPActivity.tmo_salt, "Kart racing on T-Mobile");
		portal.start();
		for (int down = 0; down < 2; down++) {
			ShadowLog.clear();
			askPricesAndDescription();
			assertEquals(Collections.nCopies(3, "callIAPWithNetworkError()"), StartApp.engineCalls());
			portal.stop();
		}
	}

	@Test
	public void purchaseFailsUnpaidSucceedsOncePaidAndIsRecoveredWhenValid() throws Exception {
		startQuietly();
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15555550100");
		IAPManager.GetPricingInfo();
		idle();
		// a valid subscription (status=valid1) does not recover the full game (status=valid)
		portal.recordPayment(MRC);
		IAPManager.RequestProduct(MRC);
		idle();
		ShadowLog.clear();

		// Unpaid, FULL gets setPurchaseFailedText with the portal's message, then state 1.
		IAPManager.RequestProduct(FULL);
		idle();
		assertEquals(List.of("setPurchaseFailedText(no payment for " + FULL + ")", "PurchaseResponse(" + FULL + ", 1)"), StartApp.engineCalls());

		// Once paid the request answers 2 and stores FULL as 1 in PMK_PREFS; the portal has seen
		// MRC, then FULL twice.
		portal.recordPayment(FULL);
		IAPManager.RequestProduct(FULL);
		idle();
		assertTrue(StartApp.engineCalls().contains("PurchaseResponse(" + FULL + ", 2)"));
		assertEquals(1, prefs().getInt(FULL, 0));
		assertEquals(List.of(MRC, FULL, FULL), portal.purchases);

		// With the local record cleared, the next FULL request answers 2 from the portal's status,
		// writes the record back and adds no new portal purchase.
		prefs().edit().clear().commit();
		ShadowLog.clear();
		IAPManager.RequestProduct(FULL);
		idle();
		assertEquals(List.of("PurchaseResponse(" + FULL + ", 2)"), StartApp.engineCalls());
		assertEquals(1, prefs().getInt(FULL, 0));
		assertEquals(3, portal.purchases.size());
	}
}
