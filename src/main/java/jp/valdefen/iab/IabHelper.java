/*
 * Wraps the Play Store billing service: startSetup binds to it and records whether in-app billing
 * is supported, and only after that succeeds do queryInventoryAsync, consumeAsync and
 * launchPurchaseFlow reach the store. The inventory and consume calls ask the store synchronously
 * on the caller's thread, then post the result to the main looper, so their listeners run after
 * the call has returned. mAsyncOperation lets one operation run at a time. A purchase flow keeps
 * it set until handleActivityResult receives the matching request code.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Play Store (In-app Billing API v3) との課金処理.
 * 非同期処理はストアへすぐに問い合わせ、結果はメインスレッドでリスナーに返す.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Called by launchPurchaseFlow itself, with a null purchase, when the flow cannot start;
	 * otherwise called later by handleActivityResult.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final String TAG = "IabHelper";

	/**
	 * Passed to every store call; setup succeeds only when the store answers 0 for this version
	 * and ITEM_TYPE_INAPP.
	 */
	private static final int API_VERSION = 3;

	private static final String ITEM_TYPE_INAPP = "inapp";

	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/** ストアの応答: 課金が使えない */
	private static final int BILLING_UNAVAILABLE = 3;

	/** IabHelper自身が見つけた失敗 */
	private static final IabResult NOT_SET_UP = new IabResult(-1, "IAB helper is not set up");
	/**
	 * Local codes: REMOTE_ERROR when a store call throws during setup, consume or getBuyIntent,
	 * and BAD_RESPONSE when a reply or purchase result can't be read. Like NOT_SET_UP's -1, they
	 * are negative to stay apart from store codes, which IabResult takes to be 0 or more.
	 */
	private static final int REMOTE_ERROR = -2;
	private static final int BAD_RESPONSE = -3;

	private final Context mContext;

	/** 公開鍵 (署名の確認は行わない) */
	private final String mSignatureBase64;

	/**
	 * Listeners of the posted results run on the main thread, whatever thread made the call.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mDebugLog = false;

	/**
	 * True only after the service answered 0 to isBillingSupported. While it is false,
	 * flagStartAsync refuses every operation.
	 */
	private boolean mSetupDone = false;

	private IInAppBillingService mService;

	private ServiceConnection mServiceConn;

	/** 実行中の非同期処理 (null:なし) */
	private String mAsyncOperation;

	/** 購入フローのリクエストコードとリスナー */
	private int mRequestCode;
	/**
	 * Non-null only between a started buy screen and its handled result; together with
	 * mRequestCode it marks the result as this flow's.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Binding goes through the application context, so the helper does not hold the calling
		// activity.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** ストアに接続し、課金が使えるかを確認する */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting setup");
		// The service answer arrives in this callback after bindService returns, and the setup
		// listener is called directly from here.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_UNAVAILABLE;
				// asInterface gives null when the binder can't serve the billing interface, and
				// setup then reports BILLING_UNAVAILABLE (3).
				if (mService != null) {
					try {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					} catch (Exception e) {
						response = REMOTE_ERROR;
					}
				}
				mSetupDone = response == 0;
				listener.onIabSetupFinished(answer(response, "setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, later queries and purchases report NOT_SET_UP until
				// startSetup runs again.
				mSetupDone = false;
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When the bind fails, no connection callback will come, so the failure is posted instead
		// and reaches the listener after startSetup returns.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			final IabResult result = answer(BILLING_UNAVAILABLE, "setup");
			mHandler.post(new Runnable() {
				public void run() {
					listener.onIabSetupFinished(result);
				}
			});
		}
	}

	/** 所有アイテムの取得 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		IabResult result = NOT_SET_UP;
		// When the helper is not set up, the store is not asked and the listener gets NOT_SET_UP
		// with a null inventory. An open purchase flow makes this throw IllegalStateException
		// instead.
		if (flagStartAsync("queryInventory")) {
			try {
				Bundle bundle = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				int response = bundle.getInt(RESPONSE_CODE);
				if (response == 0) {
					// Purchases are keyed by SKU, so a second entry for one SKU replaces the
					// first. A missing list or bad JSON throws here and becomes BAD_RESPONSE.
					for (String json : bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
						Purchase purchase = new Purchase(json);
						inventory.purchases.put(purchase.getSku(), purchase);
					}
				}
				result = answer(response, "queryInventory");
			} catch (Exception e) {
				result = answer(BAD_RESPONSE, "queryInventory " + e);
			}
			// The operation ends before the result is posted, so the listener is free to start
			// another one.
			flagEndAsync();
		}
		final IabResult answer = result;
		mHandler.post(new Runnable() {
			public void run() {
				// The inventory is handed over only on success; on any failure the listener gets
				// null.
				listener.onQueryInventoryFinished(answer, answer.isSuccess() ? inventory : null);
			}
		});
	}

	/** アイテムの消費 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		IabResult result = NOT_SET_UP;
		// This check comes before the setup check, so a purchase without a token gets BAD_RESPONSE
		// even when the helper is not set up.
		if (purchase.getToken().isEmpty()) {
			result = answer(BAD_RESPONSE, "consume without a token");
		} else if (flagStartAsync("consume")) {
			try {
				result = answer(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "consume");
			} catch (Exception e) {
				result = answer(REMOTE_ERROR, "consume " + e);
			}
			flagEndAsync();
		}
		final IabResult answer = result;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, answer);
			}
		});
	}

	/** 購入画面を開く. 結果は handleActivityResult から listener に返す. */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result = NOT_SET_UP;
		// While another operation runs this throws. When the helper is not set up, the listener is
		// called synchronously with NOT_SET_UP.
		if (flagStartAsync("launchPurchaseFlow")) {
			try {
				Bundle bundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
				int response = bundle.getInt(RESPONSE_CODE);
				if (response == 0) {
					PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
					// Stored before the screen starts, so that handleActivityResult can recognise
					// the result that comes back.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					// Leaves the operation open; handleActivityResult ends it.
					return;
				}
				result = answer(response, "getBuyIntent " + sku);
			} catch (Exception e) {
				// Drops a listener stored before startIntentSenderForResult threw, so a later
				// result is not taken for this flow.
				mPurchaseListener = null;
				result = answer(REMOTE_ERROR, "getBuyIntent " + e);
			}
			flagEndAsync();
		}
		// Unlike the other operations, this failure reaches the listener synchronously rather than
		// through the handler.
		listener.onIabPurchaseFinished(result, null);
	}

	/** 購入画面の結果. 購入フローのリクエストコードでなければ false. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with no pending flow, are left to the caller, and
		// the operation stays open.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		// A missing result intent counts as BAD_RESPONSE, and an intent without RESPONSE_CODE
		// counts as 0.
		int response = data == null ? BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
		Purchase purchase = null;
		// Example: RESULT_OK with code 0 parses the purchase; RESULT_CANCELED with code 0 becomes
		// 1; RESULT_OK with code 1 stays 1 and leaves the purchase null.
		if (resultCode == Activity.RESULT_OK && response == 0) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (Exception e) {
				// Purchase data that can't be parsed turns success into BAD_RESPONSE with no
				// purchase.
				response = BAD_RESPONSE;
			}
		} else if (response == 0) {
			// 購入画面がキャンセルされた
			response = 1;
		}
		listener.onIabPurchaseFinished(answer(response, "purchase"), purchase);
		return true;
	}

	/** 非同期処理の終了 */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	/** ストアとの接続を切る */
	public void dispose() {
		logDebug("Disposing");
		// Later operations report NOT_SET_UP until startSetup binds again.
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/** 非同期処理の開始. セットアップ前は false、別の処理の実行中は IllegalStateException. */
	private boolean flagStartAsync(String operation) {
		// Lack of setup is a soft failure, which callers turn into NOT_SET_UP; overlapping
		// operations throw.
		if (!mSetupDone) {
			return false;
		}
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start " + operation + " while " + mAsyncOperation + " is in progress");
		}
		logDebug("Starting async operation: " + operation);
		mAsyncOperation = operation;
		return true;
	}

	/**
	 * The operation text becomes the message, and each result is logged when debug logging is on.
	 */
	private IabResult answer(int response, String operation) {
		IabResult result = new IabResult(response, operation);
		logDebug(result.toString());
		return result;
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
