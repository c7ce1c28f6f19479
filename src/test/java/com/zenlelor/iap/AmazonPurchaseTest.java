/*
 * Tests IAPManager with AppConfig.buildType 2, where product state comes from the Store class that
 * each test fills with items, payments and revocations. Answers reach the engine as recorded calls
 * such as PurchaseResponse(id, state), read after idling the main looper. The engine keeps
 * purchases across tests, so setUp reports every product refunded before a test starts, and
 * tearDown sets buildType back to 1.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import com.amazon.inapp.purchasing.Store;
import com.syravan.pmk3D.CTC;
import com.syravan.pmk3D.StartApp;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {
	static final String FULL = "com.vellafen.pacmankart.buyfullgame", MONTHLY = "com.vellafen.pacmankart.monthly";
	CTC game;

	@Before
	public void startAmazonBuild() {
		AppConfig.buildType = 2;
		IAPManager.m_bRestoreCalled = false;
		Store.reset();
		Store.setItem(FULL, "$4.99", "Full game");
		Store.setItem(MONTHLY, "$0.99", "Monthly");
		game = StartApp.startGame();
		// the engine keeps purchases across tests: start from none
		for (String id : IAPManager.getIAPList()) {
			IAPManager.PurchaseResponse(id, IAPManager.CBPURCHASE_REFUNDED);
		}
		// Drops the calls logged by startup and the reset loop, so each test sees only its own.
		ShadowLog.clear();
	}

	@After
	public void restoreGoogleBuild() {
		AppConfig.buildType = 1;
	}

	/**
	 * Runs work posted to the main looper before the calls are read.
	 */
	static List<String> engineCalls() {
		shadowOf(Looper.getMainLooper()).idle();
		return StartApp.engineCalls();
	}

	@Test
	public void firstFrameReportsBoughtAndRevokedProducts() {
		// The first frame reports the paid FULL with state 2 and the revoked MONTHLY with state 3,
		// in that order.
		Store.recordPayment(FULL);
		Store.recordPayment(MONTHLY);
		Store.revoke(MONTHLY);

		StartApp.drawFrames(game, 480, 800, 1);

		assertEquals(Arrays.asList("PurchaseResponse(" + FULL + ", 2)", "PurchaseResponse(" + MONTHLY + ", 3)"),
				engineCalls().stream().filter(c -> c.startsWith("PurchaseResponse(")).collect(Collectors.toList()));
	}

	@Test
	public void answersReachTheEngineOnlyWhileTheGameIsStarted() {
		Store.recordPayment(FULL);
		Instrumentation instrumentation = new Instrumentation();

		// While the game is stopped, checkProductsState sends no answer to the engine; after
		// callActivityOnStart the same check does.
		instrumentation.callActivityOnStop(game);
		IAPManager.checkProductsState();
		assertFalse(engineCalls().contains("PurchaseResponse(" + FULL + ", 2)"));

		instrumentation.callActivityOnStart(game);
		IAPManager.checkProductsState();
		assertTrue(engineCalls().contains("PurchaseResponse(" + FULL + ", 2)"));
	}

	@Test
	public void pricesReachTheEngineOrANetworkErrorWhenAProductIsMissing() {
		// With both items set, both prices arrive in FULL, MONTHLY order; once MONTHLY is missing
		// the same request ends in callIAPWithNetworkError.
		IAPManager.GetPricingInfo();
		assertTrue(engineCalls().contains("setIAPPricesAndApplicationDesc([$4.99, $0.99], null)"));

		Store.reset();
		Store.setItem(FULL, "$4.99", "Full game");
		IAPManager.GetPricingInfo();
		assertTrue(engineCalls().contains("callIAPWithNetworkError()"));
	}

	@Test
	public void purchaseFailsUnpaidAndSucceedsOncePaid() {
		// Unpaid, the request answers state 1 and the full version stays off; after recordPayment
		// it answers 2 and nativeIsFullVersion turns true.
		IAPManager.RequestProduct(FULL);
		assertTrue(engineCalls().contains("PurchaseResponse(" + FULL + ", 1)"));
		assertFalse(game.nativeIsFullVersion());

		Store.recordPayment(FULL);
		IAPManager.RequestProduct(FULL);
		assertTrue(engineCalls().contains("PurchaseResponse(" + FULL + ", 2)"));
		assertTrue(game.nativeIsFullVersion());
	}
}
