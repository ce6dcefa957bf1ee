/*
 * Checks SyatekiActivity's startup, lifecycle, keys, menu, configuration change and ad toggle.
 * Effects on other components are read back from the lines logged under the AdView,
 * DfpInterstitialAd, Unity and GoogleAnalyticsTracker tags, which logs joins per tag. start
 * registers a fresh in-memory PlayStore, builds the activity and drains the main looper before
 * each test acts. Ad state is read both from the adView's visibility and from the flag saved in
 * Config.
 */
package jp.valdefen.popcork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SyatekiActivityTest {

	private ActivityController<SyatekiActivity> start() {
		// Robolectric gives each test a new application, so registrations and bound services do
		// not carry over between tests.
		StartGame.registerStore(new PlayStore(RuntimeEnvironment.getApplication()));
		ActivityController<SyatekiActivity> controller = Robolectric.buildActivity(SyatekiActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** What the stand-ins logged under the tag, a line each. */
	static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	private static int visibility(SyatekiActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void startShowsScreenAndStartsServices() {
		SyatekiActivity activity = start().get();
		FrameLayout unityLayout = activity.findViewById(R.id.UnityLayout);
		assertTrue(unityLayout.getChildAt(0) instanceof UnityPlayer);
		assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
		assertEquals(View.GONE, visibility(activity, R.id.text_purchase_status));
		// Two loadAd lines with ads enabled, against one in
		// savedAdSettingHidesBannerWithoutNewLoad.
		assertEquals("loadAd\nloadAd\n", logs("AdView"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(logs("DfpInterstitialAd").contains("show "));
		assertTrue(logs("GoogleAnalyticsTracker").contains("dispatch /start"));
		// Exactly one service connection is bound after start, and the lifecycle test expects
		// destroy to unbind it.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void lifecyclePausesUnityAndReleasesWakeLock() {
		ActivityController<SyatekiActivity> controller = start();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// Clearing the log leaves only the pause and resume lines for the Unity assertion.
		ShadowLog.clear();
		controller.pause();
		assertFalse(wakeLock.isHeld());
		controller.resume();
		assertTrue(wakeLock.isHeld());
		assertEquals("pause\nresume\n", logs("Unity"));
		controller.pause().stop();
		assertFalse(wakeLock.isHeld());
		controller.destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void savedAdSettingHidesBannerWithoutNewLoad() {
		// Saved before start, so the activity starts with ads off: the banner is hidden, loadAd
		// runs once and no interstitial is shown.
		new Config(RuntimeEnvironment.getApplication()).setEnableAdView(false);
		SyatekiActivity activity = start().get();
		assertEquals(View.INVISIBLE, visibility(activity, R.id.adView));
		assertEquals("loadAd\n", logs("AdView"));
		assertFalse(logs("DfpInterstitialAd").contains("show "));
	}

	@Test
	public void backGoesToUnityMenuAndOthersDoNot() {
		SyatekiActivity activity = start().get();
		// Cleared so that only the key events' Unity lines remain.
		ShadowLog.clear();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Back is consumed and passed on to Unity (4 is KEYCODE_BACK); menu and other keys return
		// false and log nothing to Unity.
		assertEquals("onKeyDown 4\nonKeyUp 4\n", logs("Unity"));
	}

	@Test
	public void optionsMenuQuitFinishes() {
		SyatekiActivity activity = start().get();
		// RoboMenu lets the activity fill a Menu without a window; one quit item with the close
		// icon is expected.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		MenuItem item = menu.getItem(0);
		assertEquals(activity.getString(R.string.menu_quit_app), item.getTitle());
		assertEquals(android.R.drawable.ic_menu_close_clear_cancel, shadowOf(item.getIcon()).getCreatedFromResId());
		activity.onOptionsItemSelected(item);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void configurationChangeGoesToUnityWithoutRecreating() {
		ActivityController<SyatekiActivity> controller = start();
		SyatekiActivity activity = controller.get();
		// A copy of the configuration with only the orientation changed. Robolectric keeps the
		// same activity only when the activity handles the change itself.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertTrue(logs("Unity").contains("configurationChanged"));
	}

	@Test
	public void temporaryAdToggleFollowsSavedFlag() {
		SyatekiActivity activity = start().get();
		Config config = new Config(activity);
		// false hides the banner without changing the saved flag.
		activity.enabledAdTemporary(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, visibility(activity, R.id.adView));
		assertTrue(config.getEnableAdView());
		activity.enabledAdTemporary(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, visibility(activity, R.id.adView));
		// Once the saved flag is off, a temporary enable leaves the banner hidden.
		config.setEnableAdView(false);
		activity.enabledAdTemporary(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, visibility(activity, R.id.adView));
	}
}
