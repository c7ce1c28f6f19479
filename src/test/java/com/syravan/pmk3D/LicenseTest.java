package com.syravan.pmk3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.licensing.ValidationException;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	/**
	 * Prefix shared by the authorization request and response actions and their extras; every
	 * intent name in these tests is built by appending to it.
	 */
	static final String BN = "com.bn.nook.intent.";
	Application app;

	/**
	 * Puts each test at a check not yet done, not retrying and with no grace runs counted in
	 * memory; isRetrying is reached through reflection.
	 */
	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(BNLicense.class, "isRetrying", false);
		BNLicense.bIsFinishing = true;
		BNLicense.bAuthentificationDone = false;
		BNLicense.m_nGraceRuns = 0;
		DRMLicensing.drmGraceRun = 0;
	}

	@After
	public void restore() {
		// ShadowBuild.reset undoes the model set by startOnNook, and both build flags are switched
		// off so a later test does not inherit the VCAST or banner build.
		ShadowBuild.reset();
		DRMLicensing.ENABLE_VCAST_DRM = false;
		DRMLicensing.ENABLE_MOBIROO_BANNER = false;
	}

	/**
	 * Resolves the id name with getIdentifier of type "id". It throws if no view has that id on
	 * this screen or the view is not a TextView.
	 */
	String text(Activity screen, String id) {
		return ((TextView) screen.findViewById(StartupActivity.getIdentifier(id, "id"))).getText().toString();
	}

	/**
	 * Resolves the string resource by name, the same way text() resolves view ids.
	 */
	String string(String name) {
		return app.getString(StartupActivity.getIdentifier(name, "string"));
	}

	/** Starts the app on a Nook, offline or not, and returns the Nook check it leads to. */
	BNLicense startOnNook(boolean online) {
		// With this model the launch lands on a BNLicense, which the cast below requires; any
		// other activity makes it throw ClassCastException.
		ShadowBuild.setModel("BNTV250");
		if (!online) {
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Both network types get a DISCONNECTED NetworkInfo, so neither counts as connected
			// when the check looks at connectivity.
			for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						type, 0, false, NetworkInfo.State.DISCONNECTED));
			}
		}
		return (BNLicense) StartApp.launch(StartupActivity.class);
	}

	/** The Nook's part: it refuses the game; returns what the check starts once its delay is over. */
	Intent nookRefuses(BNLicense check) throws InterruptedException {
		// The response action ends with the receiving activity's name; the extras 0 and 1 are the
		// values these tests use for a refusal.
		Intent answer = new Intent(BN + "action.APP_AUTHORIZATION_CHECK_RESPONSE.MainActivity");
		answer.putExtra(BN + "extra.APP_AUTHORIZATION", 0);
		answer.putExtra(BN + "extra.APP_AUTHORIZATION_FAILURE_REASON", 1);
		app.sendBroadcast(answer);
		// Idling the main looper delivers the broadcast to the registered receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// The check starts its next activity only after a delay, so this polls up to 200 times at
		// 50 ms, about 10 seconds. peek leaves the intent queued, so getNextStartedActivity below
		// still returns it.
		for (int i = 0; i < 200 && shadowOf(check).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(check.isFinishing());
		return shadowOf(check).getNextStartedActivity();
	}

	/**
	 * Every broadcast sent so far with the request action, in send order; each BNLicense check
	 * adds one, so a retry makes the count 2.
	 */
	List<Intent> requests() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals(BN + "action.APP_AUTHORIZATION_CHECK_REQUEST")).toList();
	}

	@Test
	public void nookChecksTheGameAndOfflineUsesAGraceRun() throws Exception {
		BNLicense check = startOnNook(false);

		// While waiting for the answer the check shows the validating text and has already
		// broadcast one request carrying Nook_KART_EAN.
		assertEquals(string("drm_validating"), text(check, "drm_menu_text"));
		assertEquals(BNLicense.Nook_KART_EAN, requests().get(0).getStringExtra(BN + "extra.APP_EAN"));
		// Offline, the refusal is covered by a grace run, so CTC starts instead of a retry screen.
		Intent next = nookRefuses(check);
		assertEquals(CTC.class.getName(), next.getComponent().getClassName());
		// nothing stored read back, so the runs started at 6
		String stored = app.getSharedPreferences("BN_DRM", 0).getString("GraceRunOne", "");
		assertEquals("5", DRMLicensing.obfuscator.unobfuscate(stored));
	}

	@Test
	public void nookOfflineWithoutGraceRunsAsksToRetryAndExitCloses() throws Exception {
		// The test relies on the state savePrefs stores leaving no grace run, so the offline
		// refusal leads to the retry screen.
		BNLicense.savePrefs(app);
		BNLicense check = startOnNook(false);

		BNLicense retry = (BNLicense) StartApp.follow(nookRefuses(check));
		assertEquals(string("bn_drm_fail"), text(retry, "retry_text"));
		// Exit finishes the retry screen without starting anything else.
		retry.findViewById(StartupActivity.getIdentifier("exit_button", "id")).performClick();
		assertTrue(retry.isFinishing());
		assertNull(shadowOf(retry).getNextStartedActivity());
	}

	@Test
	public void nookRefusalOnlineShowsTheFailureAndRetryChecksAgain() throws Exception {
		// Online, the same refusal leads to the error screen, not the game.
		BNLicense check = startOnNook(true);

		BNLicense refused = (BNLicense) StartApp.follow(nookRefuses(check));
		assertEquals(string("bn_drm_error"), text(refused, "bn_error"));
		// Retry finishes the error screen and starts a fresh check, which broadcasts a second
		// request.
		refused.findViewById(StartupActivity.getIdentifier("retry_button", "id")).performClick();
		assertTrue(refused.isFinishing());
		BNLicense again = (BNLicense) StartApp.follow(shadowOf(refused).getNextStartedActivity());
		assertEquals(string("drm_validating"), text(again, "drm_menu_text"));
		assertEquals(2, requests().size());
	}

	/** Starts the app on a VCAST build and waits for the licence server's answer to show. */
	VZWLicense startOnVerizon() throws InterruptedException {
		// The flag turns the launch into a VZWLicense. The loop polls up to 1000 times at 10 ms,
		// idling the main looper each time so the server's answer can post and make Button02
		// visible.
		DRMLicensing.ENABLE_VCAST_DRM = true;
		VZWLicense check = (VZWLicense) StartApp.launch(StartupActivity.class);
		View ok = check.findViewById(StartupActivity.getIdentifier("Button02", "id"));
		for (int i = 0; i < 1000 && ok.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return check;
	}

	/**
	 * Returns the next started intent's class name, or its data URI when it has no component, or
	 * null when nothing was started; the intent is taken off the queue.
	 */
	String started(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getData().toString();
	}

	@Test
	public void verizonServerRefusesAndEachResultLeadsWhereItSays() throws Exception {
		// With the server refusing, the check shows license_no_purchased and Button02 and starts
		// nothing until setMessage is called.
		VZWLicense check = startOnVerizon();

		assertEquals(string("license_no_purchased"), text(check, "drm_menu_text"));
		assertEquals(View.VISIBLE, check.findViewById(StartupActivity.getIdentifier("Button02", "id")).getVisibility());
		assertNull(started(check));
		// LICENSE_OK and LICENSE_TRIAL_OK both start CTC, while LICENSE_NOT_FOUND opens the vzw:
		// URI instead.
		for (int result : new int[] { VZWLicense.LICENSE_OK, VZWLicense.LICENSE_TRIAL_OK }) {
			check.setMessage(result);
			assertEquals(CTC.class.getName(), started(check));
		}
		check.setMessage(VZWLicense.LICENSE_NOT_FOUND);
		assertEquals("vzw://s/PACKARTDRMANDROID", started(check));
	}

	@Test
	public void verizonServerUnreachableAllowsThreeRunsAcrossRestarts() throws Exception {
		VZWLicense check = null;
		// Each pass is one app run: the in-memory count is cleared, ERROR_UNABLE_TO_CONNECT_TO_CDS
		// is forced into retVal and mUpdateResults applies it. Runs 1 to 3 reach CTC and run 4
		// starts nothing and shows connect_error, so the limit is held in the stored count.
		for (int run = 1; run <= 4; run++) {
			DRMLicensing.drmGraceRun = 0; // a new process: only the stored count remains
			check = startOnVerizon();
			// mUpdateResults runs here on the test thread, after startOnVerizon has already let
			// the real answer show.
			ReflectionHelpers.setField(check, "retVal", VZWLicense.ERROR_UNABLE_TO_CONNECT_TO_CDS);
			check.mUpdateResults.run();
			assertEquals(run <= 3 ? CTC.class.getName() : null, started(check));
		}
		assertEquals(string("connect_error"), text(check, "drm_menu_text"));
	}

	@Test
	public void obfuscatedValueReadsBackAndATamperedOneIsRefused() throws Exception {
		CustomObfuscator obfuscator = new CustomObfuscator();
		String stored = obfuscator.obfuscate("6");
		assertEquals("6", obfuscator.unobfuscate(stored));
		for (String bad : new String[] { "5" + stored.substring(1), stored.substring(0, stored.indexOf(';')) }) {
			try {
				obfuscator.unobfuscate(bad);
				// fail reports the value that was wrongly accepted.
				fail(bad);
			} catch (ValidationException expected) {
			}
		}
	}

	@Test
	public void mobirooBuildShowsTheGameViewWithTheBanner() {
		// With the banner flag set, the first layout under the content view holds the
		// CTCGLSurfaceView first and a shown banner view second.
		DRMLicensing.ENABLE_MOBIROO_BANNER = true;
		CTC game = StartApp.startGame();

		ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof CTCGLSurfaceView);
		assertTrue(layout.getChildAt(1).isShown());
	}
}
