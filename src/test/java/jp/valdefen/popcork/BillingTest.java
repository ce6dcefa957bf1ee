/*
 * Drives purchases through SyatekiActivity against an in-memory PlayStore bound for the billing
 * intent. The tests check dialogs, toasts, Unity and analytics log lines, ad visibility, the saved
 * ad flag and what the store still holds. The helpers below start the activity, let posted results
 * run with idle, click dialog buttons and return the buy screen's result. own seeds purchases
 * before start, and held reads the store's holdings directly, so an empty list means every
 * purchase was consumed.
 */
package jp.valdefen.popcork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayStore;

import jp.valdefen.iab.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final String ADS_REMOVER = "jp.valdefen.popcork.adsremover";
	private static final String CORK10 = "jp.valdefen.popcork.cork10";
	private static final String CORK30 = "jp.valdefen.popcork.cork30";

	/**
	 * Shared by most tests; tests that count calls build their own subclass instead.
	 */
	private final PlayStore defaultStore = new PlayStore(RuntimeEnvironment.getApplication());

	private ActivityController<SyatekiActivity> controller;
	private SyatekiActivity activity;

	/**
	 * A null store leaves the billing intent unregistered, and withoutStoreBuyingShowsNothing
	 * expects no dialog in that case.
	 */
	private void start(PlayStore store) {
		if (store != null) {
			StartGame.registerStore(store);
		}
		// setup() runs the activity through create, start and resume, and idle then runs what it
		// and IabHelper posted, such as the setup result.
		controller = Robolectric.buildActivity(SyatekiActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/**
	 * Runs the main-looper work that is due, which includes every result IabHelper posts through
	 * its handler.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store already holds the SKU, as after a purchase in an earlier run. */
	private static void own(PlayStore store, String sku) {
		store.paid = true;
		store.getBuyIntent(3, "jp.valdefen.popcork", sku, "inapp", "");
		store.paid = false;
	}

	/**
	 * INAPP_PURCHASE_ITEM_LIST holds the store's SKUs and is empty once all have been consumed.
	 */
	private static Bundle held(PlayStore store) {
		return store.getPurchases(3, "jp.valdefen.popcork", "inapp", null);
	}

	/**
	 * Returns the last dialog shown. That is an earlier dialog if this call showed none, or null
	 * if no dialog was ever shown.
	 */
	private AlertDialog startBuying(String sku) {
		activity.inappbillingStart(sku);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles after the click, so everything the click posted has run before the test checks.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** The phone hands the buy screen's answer back to the activity. */
	private void returnFromBuyScreen() {
		// receiveResult finds the request code the screen was started with and calls
		// onActivityResult, passing the same intent as data; that intent carries the store's
		// RESPONSE_CODE and any purchase JSON.
		Intent screen = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, screen);
		idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * With paid off, the buy screen answers code 1 without a purchase.
	 */
	@Test
	public void unpaidPurchaseShowsTermsAndGrantsNothing() {
		start(defaultStore);
		AlertDialog terms = startBuying(CORK10);
		assertEquals("コルク10個", InAppBillingHelper.productName);
		assertTrue(message(terms).contains("コルク10個"));
		// The neutral button should open R.string.url_terms as a view intent; the positive button
		// is then clicked on the same dialog.
		click(terms, DialogInterface.BUTTON_NEUTRAL);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(activity.getString(R.string.url_terms), view.getDataString());
		click(terms, DialogInterface.BUTTON_POSITIVE);
		// Unpaid, so there is no toast, no addItem, and the store holds nothing.
		returnFromBuyScreen();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(SyatekiActivityTest.logs("Unity").contains("addItem"));
		assertTrue(held(defaultStore).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// The failed flow was ended, so the next purchase can start.
		assertTrue(startBuying(CORK30) != terms);
	}

	@Test
	public void paidConsumableIsConsumedAndGranted() {
		start(defaultStore);
		// Paid, so the store owns CORK10 from getBuyIntent onwards; the empty held list below
		// shows that the game consumed it.
		defaultStore.paid = true;
		click(startBuying(CORK10), DialogInterface.BUTTON_POSITIVE);
		returnFromBuyScreen();
		assertEquals("「コルク10個」を獲得しました。", ShadowToast.getTextOfLatestToast());
		assertTrue(SyatekiActivityTest.logs("Unity").contains("UnitySendMessage ShopReceiver.addItem(cork10)"));
		assertTrue(held(defaultStore).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// The dispatch line is expected once the activity has paused.
		controller.pause();
		assertTrue(SyatekiActivityTest.logs("GoogleAnalyticsTracker").contains("dispatch /buy/" + CORK10));
	}

	/**
	 * The ad remover gives no toast; it hides the banner and saves the flag off.
	 */
	@Test
	public void paidAdRemoverHidesAds() {
		start(defaultStore);
		defaultStore.paid = true;
		click(startBuying(ADS_REMOVER), DialogInterface.BUTTON_POSITIVE);
		returnFromBuyScreen();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertFalse(new Config(activity).getEnableAdView());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adRemoverAlreadyOwnedHidesAdsAndSaysSo() {
		// Already owned before start, so the test expects the already-bought message and still
		// expects ads to be turned off.
		own(defaultStore, ADS_REMOVER);
		start(defaultStore);
		click(startBuying(ADS_REMOVER), DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.dialog_message_already_bought), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertFalse(new Config(activity).getEnableAdView());
	}

	/**
	 * Two unconsumed corks are held at start. Asking for CORK30 shows a recovery dialog naming
	 * cork10, and confirming it consumes both, with one toast and one addItem each.
	 */
	@Test
	public void heldConsumablesAreRecovered() {
		own(defaultStore, CORK10);
		own(defaultStore, CORK30);
		start(defaultStore);
		AlertDialog recovery = startBuying(CORK30);
		assertTrue(message(recovery).contains("コルク10個"));
		click(recovery, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(SyatekiActivityTest.logs("Unity").contains("addItem(cork10)\n"));
		assertTrue(SyatekiActivityTest.logs("Unity").contains("addItem(cork30)\n"));
		assertTrue(held(defaultStore).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void consumeOfUnknownPurchaseShowsDelay() throws Exception {
		own(defaultStore, CORK10);
		start(defaultStore);
		AlertDialog recovery = startBuying(CORK10);
		// The store drops the purchase before the game consumes it.
		String json = held(defaultStore).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
		// Consuming the token here removes it from the store, so the game's own consume gets 8 and
		// must show the purchase delay message instead of granting.
		defaultStore.consumePurchase(3, "jp.valdefen.popcork", new Purchase(json).getToken());
		click(recovery, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.network_purchase_delay), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedConsumeIsRetriedTwiceThenNetworkError() {
		// Answers the non-zero code 6 to every consume and counts calls; 3 calls means the first
		// try plus two retries.
		var store = new PlayStore(RuntimeEnvironment.getApplication()) {
			int consumes;

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				consumes++;
				return 6;
			}
		};
		own(store, CORK10);
		start(store);
		click(startBuying(CORK10), DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, store.consumes);
		assertEquals(activity.getString(R.string.network_error_occurred), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void withoutStoreBuyingShowsNothing() {
		// With no store registered, billing never sets up and asking to buy shows no dialog at
		// all.
		start(null);
		assertNull(startBuying(CORK10));
	}

	@Test
	public void adsCheckHidesAdsWhenRemoverHeld() {
		// Holding the remover must hide the banner after the check, and the flag is read once the
		// activity has paused and stopped.
		own(defaultStore, ADS_REMOVER);
		start(defaultStore);
		activity.checkAdsStateFromInventory();
		idle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
		controller.pause().stop();
		assertFalse(new Config(activity).getEnableAdView());
	}

	@Test
	public void adsCheckDoesNotAskStoreOnceAdsAreOff() {
		// Counts getPurchases calls while still answering from the store's own map.
		var store = new PlayStore(RuntimeEnvironment.getApplication()) {
			int queries;

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				queries++;
				return super.getPurchases(apiVersion, packageName, type, continuationToken);
			}
		};
		// Ads are already off before start, so 0 queries means the store was asked neither during
		// start nor by the check.
		new Config(RuntimeEnvironment.getApplication()).setEnableAdView(false);
		start(store);
		activity.checkAdsStateFromInventory();
		idle();
		assertEquals(0, store.queries);
	}

	@Test
	public void resultsNotForBillingLeaveThePurchaseOpen() {
		start(defaultStore);
		defaultStore.paid = true;
		click(startBuying(CORK10), DialogInterface.BUTTON_POSITIVE);
		activity.onActivityResult(SyatekiActivity.REQUEST_SHOW_ITEM_LIST, Activity.RESULT_OK, null);
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		returnFromBuyScreen();
		assertEquals("「コルク10個」を獲得しました。", ShadowToast.getTextOfLatestToast());
	}
}
