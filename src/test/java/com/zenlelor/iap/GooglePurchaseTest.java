/*
 * Tests the default billing path by calling ResponseHandler with the purchase states and response
 * codes the market would send, then reading engine calls from the pmk3D log tag and restore calls
 * from the Market tag. IAPManager.getIAPList gives the product ids, the first taken as full and
 * the second as monthly. A later start reports stored purchases without calling restore, and the
 * last test drives CTC's lifecycle step by step.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;
import com.android.vending.billing.ResponseHandler;
import com.syravan.pmk3D.CTC;
import com.syravan.pmk3D.StartApp;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {
	String full, monthly;

	@Before
	public void setUp() {
		// Cleared so the next first frame calls restoreTransactions again.
		IAPManager.m_bRestoreCalled = false;
	}

	CTC start() {
		CTC game = StartApp.startGame();
		// getIAPList must hold at least two ids or these lines throw.
		full = IAPManager.getIAPList()[0];
		monthly = IAPManager.getIAPList()[1];
		return game;
	}

	static List<String> log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	static List<String> purchases() {
		return log("pmk3D").stream().filter(m -> m.startsWith("PurchaseResponse(")).collect(Collectors.toList());
	}

	static long restores() {
		return log("Market").stream().filter(m -> m.startsWith("restoreTransactions()")).count();
	}

	/**
	 * Sends a state change for id with order "order-" + id and time 1, then idles so the work the
	 * handler posts reaches the engine.
	 */
	static void market(PurchaseState state, String id) {
		ResponseHandler.purchaseResponse(RuntimeEnvironment.getApplication(), state, id, "order-" + id, 1L, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstFrameRestoresFromTheMarketLaterStartsFromTheDevice() {
		CTC game = start();
		// First start: the first frames restore once, report the purchased full game with state 2
		// and set namcoworks_db_initialized.
		market(PurchaseState.PURCHASED, full);
		ShadowLog.clear();
		StartApp.drawFrames(game, 480, 800, 2);
		assertEquals(1, restores());
		assertTrue(purchases().contains("PurchaseResponse(" + full + ", 2)"));
		assertTrue(game.getPreferences(Context.MODE_PRIVATE).getBoolean("namcoworks_db_initialized", false));

		// Second start: with m_bRestoreCalled cleared again no restore is called, yet both
		// products are reported, full as 2 and the refunded monthly as 3, from what the device
		// stored.
		market(PurchaseState.REFUNDED, monthly);
		ShadowLog.clear();
		IAPManager.m_bRestoreCalled = false;
		StartApp.drawFrames(StartApp.startGame(), 480, 800, 1);
		assertEquals(0, restores());
		assertEquals(List.of("PurchaseResponse(" + full + ", 2)", "PurchaseResponse(" + monthly + ", 3)"), purchases());
		market(PurchaseState.REFUNDED, full);
	}

	@Test
	public void requestProductReportsEachAnswerToTheEngine() {
		CTC game = start();
		ShadowLog.clear();
		// The request reports state 0 at once, and the RESULT_ERROR answer adds state 1 without
		// granting the full version.
		IAPManager.RequestProduct(full);
		shadowOf(Looper.getMainLooper()).idle();
		ResponseHandler.responseCodeReceived(game, new RequestPurchase(full, null), ResponseCode.RESULT_ERROR);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("PurchaseResponse(" + full + ", 0)", "PurchaseResponse(" + full + ", 1)"), purchases());
		assertFalse(game.nativeIsFullVersion());

		// A PURCHASED state grants the full version, and asking again then reports 2 straight
		// away.
		market(PurchaseState.PURCHASED, full);
		assertTrue(game.nativeIsFullVersion());
		ShadowLog.clear();
		IAPManager.RequestProduct(full);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("PurchaseResponse(" + full + ", 2)"), purchases());

		market(PurchaseState.REFUNDED, full);
		// Index 1 because the 2 from the request above is still in the log; the refund adds 3 and
		// takes the full version back.
		assertEquals("PurchaseResponse(" + full + ", 3)", purchases().get(1));
		assertFalse(game.nativeIsFullVersion());
	}

	@Test
	public void stopAndStartUnregisterAndRegisterDestroyClosesTheDatabase() {
		StartApp.signPackage();
		// An ActivityController lets pause, stop, restart and destroy be driven one at a time.
		ActivityController<CTC> game = Robolectric.buildActivity(CTC.class).setup();
		full = IAPManager.getIAPList()[0];
		// While stopped, a request yields no PurchaseResponse; after restart and resume it answers
		// 0 again.
		game.pause().stop();
		ShadowLog.clear();
		IAPManager.RequestProduct(full);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), purchases());

		game.restart().resume();
		IAPManager.RequestProduct(full);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("PurchaseResponse(" + full + ", 0)"), purchases());

		// The activity is read from IAPManager before destroy. Destroy logs unbind() on the Market
		// tag, and restoreLocalTransaction on the destroyed activity then throws
		// IllegalStateException.
		GoogleIAPActivity google = ReflectionHelpers.getStaticField(IAPManager.class, "googleIAPActivity");
		game.pause().stop().destroy();
		assertTrue(log("Market").contains("unbind()"));
		assertThrows(IllegalStateException.class, () -> google.restoreLocalTransaction(full));
	}
}
