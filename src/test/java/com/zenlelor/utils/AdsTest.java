/*
 * Tests AdManager through CTC.launchInterstitial, reading what each ad manager logged:
 * PlayhavenManager placements under the PlayHaven tag, AdHubManager calls under AdHub, banner and
 * network events under PlayhavenManager. AdManager keeps its settings, managers, launch times and
 * local interstitial folder in statics. So setUp zeroes the launch times, and tearDown restores
 * the network, disables the managers the tests add, clears the local settings and reports
 * AGS.PRODUCT_ID with state 3 again.
 */
package com.zenlelor.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sec.android.ad.AdHubView;
import com.syravan.pmk3D.AGS;
import com.syravan.pmk3D.CTC;
import com.syravan.pmk3D.StartApp;
import com.zenlelor.iap.IAPManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private CTC game;
	private ShadowConnectivityManager net;
	private NetworkInfo online;

	@Before
	public void setUp() {
		// Zero times put the last launch far in the past, so the first launch is not held back by
		// the spacing limit.
		stamp("m_lastInterstialLaunchTime", 0);
		stamp("m_lastMoreGamesInterstialLaunchTime", 0);
		CTC.START_LAUNCHED = false;
		game = StartApp.startGame();
		net = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Kept so tearDown can restore it after tests that set the active network to null.
		online = ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		net.setActiveNetworkInfo(online);
		for (String name : new String[] { "AdHubManager", "AdHub1024", "AdHub1900", "PH2" })
			AdManager.disableManager(name);
		AdManager.setLocalInterstitialsEnabled(false);
		ReflectionHelpers.setStaticField(AdManager.class, "m_localInterstitialFolder", null);
		IAPManager.PurchaseResponse(AGS.PRODUCT_ID, 3);
		CTC.START_LAUNCHED = false;
	}

	private static void stamp(String field, long time) {
		ReflectionHelpers.setStaticField(AdManager.class, field, time);
	}

	/**
	 * Clears the last launch time first, so every call falls outside the 20 second limit.
	 */
	private static void launch(int gameState) {
		stamp("m_lastInterstialLaunchTime", 0);
		CTC.launchInterstitial(gameState);
	}

	private static List<String> logs(String tag) {
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			msgs.add(item.msg);
		return msgs;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameStatesReachPlayHaven() {
		// State 0 sends level_complete_free, 1 game_launch_free, 2 game_launch_paid, 3 more_games,
		// and 4 sends nothing.
		for (int state = 0; state <= 4; state++)
			launch(state);
		assertEquals(Arrays.asList("send(level_complete_free)", "send(game_launch_free)", "send(game_launch_paid)",
				"send(more_games)"), logs("PlayHaven"));
	}

	@Test
	public void launchesInsideTheTwentySecondLimitAreSkipped() {
		// The call right after the first and the one 19 s after are inside the 20 s window and
		// skipped; only the one 21 s after is sent.
		launch(0);
		CTC.launchInterstitial(3);
		stamp("m_lastInterstialLaunchTime", new Date().getTime() - 19000);
		CTC.launchInterstitial(3);
		stamp("m_lastInterstialLaunchTime", new Date().getTime() - 21000);
		CTC.launchInterstitial(3);
		assertEquals(Arrays.asList("send(level_complete_free)", "send(more_games)"), logs("PlayHaven"));
	}

	@Test
	public void launchPlacementsTurnOnTheResumeInterstitialPaidOnceTheEngineHasTheFullGame() {
		// A focus gain sends nothing until a launch placement has run. After launch(2), focus
		// sends game_resume_free, and once the engine has PRODUCT_ID with state 2 it sends
		// game_resume_paid; launch(1) sends game_launch_free and sets START_LAUNCHED.
		launch(0);
		launch(3);
		stamp("m_lastInterstialLaunchTime", 0);
		game.onWindowFocusChanged(true);
		launch(2);
		stamp("m_lastInterstialLaunchTime", 0);
		game.onWindowFocusChanged(true);
		IAPManager.PurchaseResponse(AGS.PRODUCT_ID, 2);
		stamp("m_lastInterstialLaunchTime", 0);
		game.onWindowFocusChanged(true);
		CTC.START_LAUNCHED = false;
		launch(1);
		assertTrue(CTC.START_LAUNCHED);
		assertEquals(Arrays.asList("send(level_complete_free)", "send(more_games)", "send(game_launch_paid)",
				"send(game_resume_free)", "send(game_resume_paid)", "send(game_launch_free)"), logs("PlayHaven"));
	}

	@Test
	public void managersWithoutCredentialsStayUninitialisedAndAreEnabledAsDocumented() {
		// Four launches give four sends but not one each. The first still sends after
		// disableManager("playhavenmanager"). The second sends nothing once PlayhavenManager is
		// disabled and PH2 came up without credentials. The last sends level_complete_free twice,
		// once per enabled PlayhavenManager.
		Hashtable<String, String> settings = ReflectionHelpers.getStaticField(AdManager.class, "dictionary");
		// Removing the secret makes PH2 start without credentials; it is put back before PH2 is
		// enabled again.
		String secret = settings.remove("PlayHavenSecret");
		assertTrue(AdManager.addNewManager("PH2", PlayhavenManager.class.getName()));
		// A class name that cannot be loaded makes addNewManager return false.
		assertFalse(AdManager.addNewManager("None", "com.zenlelor.utils.NoSuchManager"));
		AdManager.disableManager("playhavenmanager");
		launch(0);
		AdManager.disableManager("PlayhavenManager");
		assertTrue(AdManager.enableManager("ph2"));
		assertTrue(logs("PlayhavenManager").contains("No Credentials"));
		assertFalse(AdManager.enableManager("PH2"));
		launch(0);
		settings.put("PlayHavenSecret", secret);
		AdManager.disableManager("PH2");
		assertTrue(AdManager.enableManager("PH2"));
		launch(3);
		assertTrue(AdManager.enableManager(PlayhavenManager.class.getName()));
		assertFalse(AdManager.enableManager("PlayHavenManager"));
		launch(0);
		assertEquals(Arrays.asList("send(level_complete_free)", "send(more_games)", "send(level_complete_free)",
				"send(level_complete_free)"), logs("PlayHaven"));
	}

	@Test
	public void bannersShowOnlyWithANetworkAndTheEnabledNetworksAreTold() {
		// With a network the banner layout becomes VISIBLE; with no active network the same call
		// leaves it GONE, and PlayhavenManager logs the failure and a false visibility change.
		// Each change is applied only after the looper idles.
		RelativeLayout ads = AdManager.getAdLayout();
		AdManager.setBannersVisible(true);
		idle();
		assertEquals(View.VISIBLE, ads.getVisibility());
		net.setActiveNetworkInfo(null);
		AdManager.setBannersVisible(true);
		idle();
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(Arrays.asList("onBannerVisibilityChange(true)", "onInternetConnectionFailure()",
				"onBannerVisibilityChange(false)"), logs("PlayhavenManager"));
	}

	@Test
	public void bannerAlignRulesPlaceTheAdLayoutOnTop() {
		// Each case adds a sibling first, so setBannerAlign must move the ad layout back to the
		// last child, drawn on top.
		RelativeLayout parent = AdManager.getParentLayout();
		int all = AdManager.BannerAlign.TOP | AdManager.BannerAlign.BOTTOM | AdManager.BannerAlign.LEFT
				| AdManager.BannerAlign.RIGHT;
		// All four flags resolve to top-left, BOTTOM|RIGHT to bottom-right and BOTTOM alone to
		// bottom centred; none of the other checked rules may be set.
		int[][] cases = { { all, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT },
				{ AdManager.BannerAlign.BOTTOM | AdManager.BannerAlign.RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM,
						RelativeLayout.ALIGN_PARENT_RIGHT },
				{ AdManager.BannerAlign.BOTTOM, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL } };
		for (int[] c : cases) {
			parent.addView(new View(game));
			AdManager.setBannerAlign(c[0]);
			assertSame(AdManager.getAdLayout(), parent.getChildAt(parent.getChildCount() - 1));
			int[] rules = ((RelativeLayout.LayoutParams) AdManager.getAdLayout().getLayoutParams()).getRules();
			for (int verb : new int[] { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_HORIZONTAL })
				assertEquals(verb == c[1] || verb == c[2], rules[verb] != 0);
		}
	}

	@Test
	public void adHubBuildsItsBannerByScreenWidthAndSpacesItsInterstitials() {
		// With no dismissal time, the first two launch(0) calls each start an AdHub interstitial;
		// the third, one second after a recorded dismissal, is skipped, while PlayHaven gets all
		// three.
		ReflectionHelpers.setStaticField(AdHubManager.class, "s_InterstitialDismissTime", 0L);
		assertTrue(AdManager.enableManager("AdHubManager"));
		AdManager.setBannersVisible(true);
		assertEquals(0, AdManager.getAdLayout().getChildCount());
		idle();
		// Showing banners adds no view until the looper idles, then the AdHubView.
		assertTrue(AdManager.getAdLayout().getChildAt(0) instanceof AdHubView);
		launch(0);
		launch(0);
		ReflectionHelpers.setStaticField(AdHubManager.class, "s_InterstitialDismissTime", new Date().getTime() - 1000);
		launch(0);
		// Each width is set before a new AdHubManager is added under a new name, so its banner is
		// sized from it: 320x50 by default, 480x60 at 1024, 728x90 at 1900.
		for (int width : new int[] { 1024, 1900 }) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(width);
			AdManager.addNewManager("AdHub" + width, AdHubManager.class.getName());
			AdManager.enableManager("AdHub" + width);
		}
		assertEquals(Arrays.asList("init(YOUR_ADHUB_BANNER_ID, 320x50)", "startAd(YOUR_ADHUB_BANNER_ID)",
				"interstitial startAd(YOUR_ADHUB_INTERSTITIAL_ID)", "interstitial startAd(YOUR_ADHUB_INTERSTITIAL_ID)",
				"init(YOUR_ADHUB_BANNER_ID, 480x60)", "init(YOUR_ADHUB_BANNER_ID, 728x90)"), logs("AdHub"));
		assertEquals(3, logs("PlayHaven").size());
	}

	@Test
	public void offlineTheLocalInterstitialShowsUntilTouched() throws Exception {
		// Offline, an interstitial starts nothing until local interstitials are enabled; then it,
		// and launchMoreGames even with them disabled again, start LocalInterstitialActivity, and
		// PlayHaven gets nothing.
		net.setActiveNetworkInfo(null);
		CTC.launchInterstitial(0);
		assertNull(shadowOf(game).getNextStartedActivity());
		AdManager.setLocalInterstitialsEnabled(true);
		CTC.launchInterstitial(0);
		Intent local = shadowOf(game).getNextStartedActivity();
		AdManager.setLocalInterstitialsEnabled(false);
		AdManager.launchMoreGames("more_games");
		Intent moreGames = shadowOf(game).getNextStartedActivity();
		assertTrue(logs("PlayHaven").isEmpty());
		for (Intent shown : new Intent[] { local, moreGames })
			assertEquals(LocalInterstitialActivity.class.getName(), shown.getComponent().getClassName());

		// With a PNG in the set folder the local screen shows it; with no folder the screen has no
		// drawable, only a background, and an ACTION_UP touch finishes it.
		File folder = game.getDir("interstitials", Context.MODE_PRIVATE);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "ad.png"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AdManager.setLocalInterstitalsFolder(folder.getPath());
		assertNotNull(shownImage(StartApp.follow(local)).getDrawable());
		ReflectionHelpers.setStaticField(AdManager.class, "m_localInterstitialFolder", null);
		Activity placeholder = StartApp.follow(moreGames);
		assertNull(shownImage(placeholder).getDrawable());
		assertNotNull(shownImage(placeholder).getBackground());
		placeholder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(placeholder.isFinishing());
	}

	/**
	 * The content view's first child, expected to be an ImageView.
	 */
	private static ImageView shownImage(Activity activity) {
		return (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
