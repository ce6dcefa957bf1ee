/*
 * Hosts the Unity game view in an Android activity and wraps it with banner and interstitial ads,
 * a screen wake lock, a one-item quit menu, and in-app billing. The lifecycle callbacks forward
 * pause, resume, configuration and Back-key events to the UnityPlayer, and take or drop the wake
 * lock alongside them. Whether the banner shows depends on the enableAdView field and on Config's
 * ad flag. enableAdView is read from Config in onCreate and written back in onStop, and the
 * ad-remover purchase paths clear it. A purchase begins at inappbillingStart, which queries the
 * inventory. That listener either offers to consume items already owned or launches the purchase
 * flow, and each consumed item is passed to Unity through UnitySendMessage.
 */
package jp.valdefen.popcork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpInterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

/**
 * ネイティブアクティビティ
 */
public class SyatekiActivity extends Activity implements AdListener {
    
	/** ログ用TAG */
	private static final String TAG = "SyatekiActivity";
	
    /** 機能リスト */
    private enum EOptionsMenu {
    	/** ゲーム終了 */
    	QUIT,
    }
    
	/** [menu] ゲーム終了. */
    private static final int MENU_ID_APP_END = 1;
    
    public static final int REQUEST_SHOW_ITEM_LIST = 10;
	
    // OptionsMenuの表示情報
    private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID   = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
    /**
     * Keyed by the same enum as OPTIONS_MENU_ID and filled in the static block below;
     * onCreateOptionsMenu reads both maps for each constant.
     */
    private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
    
    /**
     * Reverse lookup from menu item ID to enum constant, which lets onOptionsItemSelected tell
     * this activity's own items from any others.
     */
    private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
    
	/** Menuボタン長押しの判定時間(ミリ秒) */
	private static final long LONG_PRESS_TIME = 200;

    /** Menuボタンが押された時刻 (0:未押下) */
    private static long timer = 0;

    /** WakeLock */
    private PowerManager.WakeLock mWakeLock;
    
    /** Unity 本体 */
    private UnityPlayer mUnityPlayer;
    
	/**
	 * AdMobインタースティシャルID
	 */
	private static final String ADMOB_INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	
    /** AdMobインタースティシャル */
	private DfpInterstitialAd interstitial;
	
	/**
	 *AdMob(AdView).
	 */
	private AdView mAdView;
	
	/** ユーザーデータ・設定 */
	private Config config;
	
	/** 広告の使用可能フラグ */
	private boolean enableAdView = true;

	/** Mainスレッドに処理を残すためのハンドラ */
	private Handler handler = new Handler();

	/** ゲーム側からの広告の一時的な表示切り替え */
	public void enabledAdTemporary(final boolean enabled) {

		// ゲームからの操作と設定の広告フラグの２つの条件で広告表示が行われるか否か
		handler.post(new Runnable() {
			// The Handler was created during construction on the main thread, so the visibility
			// change runs on the UI thread whatever thread calls this method. Config is read when
			// the runnable runs, not when it is posted. enableAdView is left untouched here, so
			// onStop persists the same value as before.
			public void run() {

				// 共に表示フラグの状態であれば、表示する.以外は、非表示.
				if (enabled && config.getEnableAdView()) {
					mAdView.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE hides the banner but keeps its layout space, unlike GONE.
					mAdView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * 広告表示可能状態の変更を行う
	 * @param enabled true:広告表示 false:広告非表示
	 */
	private void enabledAd(final boolean enabled) {
		// The field changes at once on the calling thread, while the view change waits on the main
		// thread. Unlike enabledAdTemporary, Config is not consulted, and onStop later writes this
		// value into Config.
		enableAdView = enabled;
		handler.post(new Runnable() {
				public void run() {
					if (enabled) {
						mAdView.setVisibility(View.VISIBLE);
					} else {
						mAdView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	
	/** 消費用のアイテムＩＤ. */
	private String itemId = "";
	
	/** 消費リクエストの現在のリトライ回数. */
	private int consumptionRetry = 0;
	
	private int depositRetry = 0;
	
	/** Billing Helper */
	private IabHelper mBillingHelper = null;
	
	/** 購入アイテム記憶 */
	private String mCurrentBillingItemId = "";
	
	/** オプションメニューID */
	private int menuID;
	
    /** メニューのスタイル */
    static {
    	// IDs start at 0 and rise in enum order, so each ID doubles as an index into the
    	// OptionsMenuLabels string array; QUIT gets 0.
    	int aCurrentID = 0;
    	// メニューID
    	OPTIONS_MENU_ID.put(EOptionsMenu.QUIT, aCurrentID++);
    	
    	// メニューアイコン
    	OPTIONS_MENU_ICON.put(EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel);
    	
    	// ID→機能リンク
        for( EOptionsMenu aOptionsMenu : EOptionsMenu.values() ) {
        	// A new constant needs entries in both maps above first, otherwise onCreateOptionsMenu
        	// unboxes a null ID.
        	OPTIONS_MENU_VALUE.put( OPTIONS_MENU_ID.get(aOptionsMenu), aOptionsMenu );
        }
    }
    
    /** リトライ上限 */
    private static int IABV3_API_RETRY_LIMIT = 3;
    
    
	/** 購入ステータス */
	private TextView purchaseStatusText;
    
	
	/** ACTIVITY 生成 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // メインレイアウトの読み込み
		setContentView(R.layout.main);

		// ユーザーデータ・設定を読み込み 
        config = new Config(getApplicationContext());
		
		// 広告の有効・無効ハンドラの初期化.
		EnableDisableAdsHandler.getInstance().init(this);
		
        // WakeLockの生成
        PowerManager aPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
        // The SCREEN_BRIGHT level keeps the screen on at full brightness while held; the tag is
        // the class name.
        mWakeLock = aPowerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName() );
        // onStartとonResumeの両方で取得するため、1回の解放で解放されるようにする
        mWakeLock.setReferenceCounted( false );
        
        // Unity 作成
        mUnityPlayer = new UnityPlayer( this );
        // Falls back to mode 1 when the Unity settings have no gles_mode entry.
        int aGLESMode      = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean aTrueColor8888 = false;
        mUnityPlayer.init(aGLESMode, aTrueColor8888);
        
        FrameLayout aUnityLayout = (FrameLayout)findViewById(R.id.UnityLayout);
        // The Unity view fills the UnityLayout frame from the main layout; the banner and status
        // text are other views in that layout.
        aUnityLayout.addView( mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
        
        // Billing setup finishes asynchronously, so mBillingHelper exists from here on but may not
        // be ready yet.
        initBilling();
        
        
        // バナーの表示をする.
			mAdView = (AdView) this.findViewById(R.id.adView);
	    	// The banner is requested before the Config flag is read below; onStart then loads it
	    	// again or hides it, depending on that flag.
	    	mAdView.loadAd(new AdRequest());
       
        // Config保存データから広告Enabledかを取得
        enableAdView = config.getEnableAdView();
        
    	
    	// インタースティシャルの作成をします。
		interstitial = new DfpInterstitialAd( this, ADMOB_INTERSTITIAL );
		// The activity receives only the interstitial's callbacks, because the banner gets no
		// listener; onReceiveAd shows the interstitial as soon as it loads.
		interstitial.setAdListener(this);

		// 広告リクエストを生成
		AdRequest request = new AdRequest();

		// インタースティシャル広告の読み込みを実行
		interstitial.loadAd(request);
		
		// 購入ステータス表示
		purchaseStatusText = (TextView) findViewById(R.id.text_purchase_status);
		// No method in this class makes the status text visible again.
		purchaseStatusText.setVisibility(View.GONE);

		// Google Analytics初期化
        AnalyticsHelper.init(this);
        // SyatekiHelperの初期化
        SyatekiHelper.init(this);
    }
	
    /** ACTIVITY 解放 */
    @Override
    protected void onDestroy() {
        // WakeLockの解放
        ReleaseWakeLock();
        // disposeBilling sets mBillingHelper to null, so billing calls here are only valid between
        // onCreate and this point.
        disposeBilling();
        // バナーとUnityの解放
        mAdView.destroy();
        // Unity quits before super.onDestroy, after the ads and billing are released.
        mUnityPlayer.quit();
        
        super.onDestroy();
    }
    
	/** ACTIVITY 動作再開 */
    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        AcquireWakeLock();
    }
    
	/** ACTIVITY 一時停止 */
    @Override
    protected void onPause() {

    	// セッション情報の送信
        AnalyticsHelper.dispatch();
        
        // The lock is released before Unity pauses, so the screen may turn off while the activity
        // is in the background.
        ReleaseWakeLock();
        mUnityPlayer.pause();
        
        super.onPause();
    }

	/** ACTIVITY 動作開始 */
    @Override
    protected void onStart() {
        super.onStart();
        // Unity resumes in both onStart and onResume and pauses in both onPause and onStop, so
        // each transition reaches it twice.
        mUnityPlayer.resume();
        
        AcquireWakeLock();
        
		// 広告表示と非表示の切り替え.
		if( enableAdView ){
			// admobの動作開始.
			AdRequest request = new AdRequest();
	    	// Each return to the foreground requests a fresh banner while ads are enabled.
	    	mAdView.loadAd(request);
   	    }else{
   	    	mAdView.setVisibility(View.INVISIBLE);
   	    }
		
	   	// スタート時のページビューを送信
		AnalyticsHelper.trackPageView("/start");
    	// セッション情報の送信
    	AnalyticsHelper.dispatch();
    }
    
	/** ACTIVITY 停止 */
    @Override
    protected void onStop() {
    	
        ReleaseWakeLock();
        
        mUnityPlayer.pause();
        
        // Persists any change made by enabledAd, such as the ad-remover check, so the hidden
        // banner stays hidden after a restart.
        config.setEnableAdView(enableAdView);
        
        super.onStop();
    }

	/** コンフィグレーション変更 */
    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        // Android calls this only for changes the manifest routes here instead of recreating the
        // activity; Unity then adapts its view itself.
        mUnityPlayer.configurationChanged(aNewConfig);
    }
    
	/** キーダウン処理 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent aEvent) 
    {
        boolean aResult = false;

        // Back goes only to Unity, so the activity's default Back handling never runs and Unity
        // decides whether anything closes.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			// バックキーはUnityに通知するのみ行う。
            aResult = mUnityPlayer.onKeyDown(keyCode, aEvent);
        }
        else if( keyCode == KeyEvent.KEYCODE_MENU )
        {
        	// Menuキーは長押し判定を行い、Unity側へ判定を渡さない。
        	if( timer == 0 )
        	{
        		// timer is static and so shared by all instances. Trace: a down at 1000 stores
        		// 1000; a repeat at 1150 (gap 150, not above 200) restarts it at 1150; a repeat at
        		// 1400 (gap 250) returns true. The gap is measured from the previous down, not the
        		// first.
        		timer = System.currentTimeMillis();
        	}
        	else if( System.currentTimeMillis() - timer > LONG_PRESS_TIME )
        	{
        		aResult = true;
        	}
        	else
        	{
        		timer = System.currentTimeMillis();
        	}
        }
        else
        {
            aResult = super.onKeyDown(keyCode, aEvent);
        }

        // The Menu key never reaches Unity, and it returns true only for a long press; every other
        // Menu down returns false.
        return aResult;
    }

	/** キーアップ処理 */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent aEvent) 
    {
    	// メニューキーが上がったら長押し判定をリセット
    	if( keyCode == KeyEvent.KEYCODE_MENU )
    	{
    		// Clearing on key-up makes the next Menu press start a new measurement from zero.
    		timer = 0;
    	}

        // Key-up routing matches onKeyDown: only Back goes to Unity.
        return( ( keyCode == KeyEvent.KEYCODE_BACK ) ? mUnityPlayer.onKeyUp(keyCode, aEvent) : super.onKeyUp(keyCode, aEvent) );
    }

	/** オプションメニュー生成 */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
    	// 機能リスト生成
    	String[] aOptionsMenuLabels = getResources().getStringArray( R.array.OptionsMenuLabels );

    	// The labels array must have an entry at every ID, so it needs at least as many items as
    	// the enum has constants.
    	for( EOptionsMenu aOptionsMenu : EOptionsMenu.values() ){
    		final int ID = OPTIONS_MENU_ID.get(aOptionsMenu);
    		// Ends holding the last constant's ID, which is 0 for QUIT; onPrepareOptionsMenu finds
    		// the item through it.
    		menuID = ID;
    		MenuItem aMenuItem = menu.add( Menu.NONE, ID, Menu.NONE, aOptionsMenuLabels[ ID ] );
    		aMenuItem.setIcon( OPTIONS_MENU_ICON.get( aOptionsMenu ) );
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
	/** オプションメニュー 前準備処理 */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// This relies on onCreateOptionsMenu having added an item with menuID. The title is reset
    	// from menu_quit_app each time the menu is prepared, replacing the array label, and
    	// returning true lets the menu show.
    	MenuItem item = menu.findItem(menuID);
    	item.setTitle(getString( R.string.menu_quit_app ));
    	return true;
    }

	/** オプションメニュー の選択イベント */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	int     aID    = item.getItemId();

    	// IDs not in the map fall through to the default handling in the else branch.
    	if( OPTIONS_MENU_VALUE.containsKey(aID) )
    	{
    		EOptionsMenu aOptionsMenu = OPTIONS_MENU_VALUE.get(aID);

    		switch( aOptionsMenu )
    		{
    			case QUIT:
    			{
    	        	// Closing the activity leads to onPause, onStop and onDestroy, which release
    	        	// the wake lock, billing, ads and Unity.
    	        	super.finish();
    	        }
  			    break;

                default:
                {
                }
                break;
    		}
    	}
    	else
    	{
    		result = super.onOptionsItemSelected(item);
    	}

    	return result;
    }

	/** WakeLock取得. */
    public void AcquireWakeLock() {

    	// The null check covers calls made before onCreate has built the lock.
    	if( mWakeLock != null ){
    		mWakeLock.acquire();
    	}
    }
    
	/** WakeLock開放. */
    public boolean ReleaseWakeLock() {

        boolean aResult = false; 
        // Returns true only when this call released a held lock. onStop runs after onPause, so
        // there it normally finds the lock already released and returns false.
        if( mWakeLock != null && mWakeLock.isHeld() ){
        	mWakeLock.release();
        	aResult = true;
        }
        return aResult;
    }

    // Googleインタースティシャル
    @Override
	public void onDismissScreen(Ad ad) {
		// The interstitial is loaded only in onCreate and never reloaded after it is dismissed, so
		// it shows at most once per activity creation.
		Log.d("MY_TEST_LOG", "onDismissScreen");
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Log.d("MY_TEST_LOG", "onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Log.d("MY_TEST_LOG", "onPresentScreen");
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("MY_TEST_LOG", "Did Receive Ad");
		// 広告が有効な場合のみ、読み込み完了と同時に表示する
		if( enableAdView ){
			// Ads are checked at load time, and enableAdView was set from Config in onCreate just
			// before the load, so a user with ads turned off sees no interstitial.
			interstitial.show();
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// A failed load is only logged, with no retry.
		Log.d("MY_TEST_LOG", "failed to receive ad (" + errorCode + ")");
	}
	
	
	//========================================================//
	// ↓↓↓↓↓↓↓↓　課金処理関連　↓↓↓↓↓↓↓↓　//
	private void initBilling() {
		Log.d(TAG, "[IABV3] initBilling start");
		
		// 課金オブジェクト
		String iapKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Built with the key string declared just above and handed to InAppBillingHelper before
		// setup starts.
		mBillingHelper = new IabHelper( this, iapKey );
		mBillingHelper.enableDebugLogging( false );
		
		// 課金ヘルパーの初期化
		InAppBillingHelper.init(mBillingHelper, this);
		
		// Both counters start from zero for each setup; inappbillingStart resets them again for
		// each purchase.
		consumptionRetry = 0;
		depositRetry = 0;
		
		// 非同期でIn App billingのSetupを行う
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// Neither outcome triggers any further action. Inventory queries and purchases are
				// started later, by the game calling checkInventory, checkAdsStateFromInventory or
				// inappbillingStart.
				if (result.isSuccess() == false) {
					return;
				}
			}
		});
	}
	
	private void disposeBilling() {
		if( mBillingHelper != null ){
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
	}
	

	/** 課金FLGをリセット */
	public void inappbillingStart( String commodityCode ){

    	// 課金IDを記憶
		mCurrentBillingItemId = commodityCode;
		// The product name goes into a static field on InAppBillingHelper and is read later by the
		// purchase dialog in mGotInventoryListener.
		InAppBillingHelper.productName = AppConsts.getProductNameById( commodityCode, this );
		consumptionRetry = 0;
		depositRetry = 0;
		// Clears the list left by an earlier purchase; mGotInventoryListener rebuilds it from the
		// new inventory.
		mPurchaseList.clear();
		
		// アプリ内課金処理
		// インベントリを取得して完了後に課金を開始する
		checkInventory();
	}
	
	/**
	 * 所有アイテムによる広告表示/非表示状態と、現在の広告表示状態をチェック.
	 */
	public void checkAdsStateFromInventory() {
		
		// InventoryからIABの購入状態を取得して、広告表示オプションの有効 / 無効の状態を設定する.
		if(config.getEnableAdView()){
			// The query runs only while Config still shows ads, so a user whose ads are already
			// off skips it.
			mBillingHelper.queryInventoryAsync(mAdsCheckListener);
		}
	}
	
	/** インベントリの取得を行う. */
	public void checkInventory() {
		// The result drives the dialogs in mGotInventoryListener, which decide between consuming
		// owned items and buying.
		mBillingHelper.queryInventoryAsync(mGotInventoryListener);
	}
	/**
	 *　課金オブジェクトがインベントリを取得する際に呼び出すリスナー.
	 *　広告非表示アイテムの所有チェックにのみ使用.
	 */
	IabHelper.QueryInventoryFinishedListener mAdsCheckListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished( IabResult result, Inventory inv ){
			
			// インベントリの取得に失敗した場合
			if( result.isFailure() ){

				// On failure the ad state is left as it is.
				return;
			}

            // 広告の非表示アイテムを所有している
            // かつ現在広告表示中の場合、広告を非表示にする
           	Purchase current = inv.getPurchase( "jp.valdefen.popcork.adsremover" );
			// Owning the ad remover hides the banner through enabledAd. This path leaves Config
			// unchanged, but enableAdView is now false, and onStop writes that value into Config.
			if( current != null && current.getSku().equals( "jp.valdefen.popcork.adsremover" ) )
			{
				// Configの広告フラグをチェックする
				if( config.getEnableAdView() == true )
				{
					// 広告を非表示にする
                	enabledAd(false);
                }
            }
        }
    };
    
    
    // In AppBillingV3 API用の処理
    // インベントリの所有状態（所有 or 未所有）を判定する
    // 所有済み→ダイアログを表示して確認を促し、消費を行う
    // 未所有→確認後に課金を開始する
    /** 購入情報 */
    ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
    
    /**
     * インベントリ取得完了時のリスナー.
     * 広告非表示アイテム以外の購入済みアイテムがあれば、回復の確認ダイアログを表示して消費を行い、
     * なければ利用規約の確認ダイアログを表示して課金を開始する。
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	@Override
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		
    		// On failure no dialog appears, so an inappbillingStart request ends with no visible
    		// result.
    		if( result.isFailure() ){
    			return;
    		}
    		
    		// すでに購入済みのアイテムがあるかどうかチェック
    		int count = AppConsts.itemCodeId.length;
    		boolean hasPurchases = false;
    		mPurchaseList.clear();
    		// Only SKUs listed in AppConsts.itemCodeId are checked, and the ad remover is skipped.
    		// Example: if two listed consumables are owned, both go into the list and the dialog
    		// names the first.
    		for( int i = 0; i < count; i++ )
    		{
    			Purchase current = inventory.getPurchase( AppConsts.itemCodeId[ i ] );
    			if( current != null && !current.getSku().equals( "jp.valdefen.popcork.adsremover" ) ){
    				hasPurchases = true;
    				mPurchaseList.add( current );
    			}
    		}
    		
    		// すでに購入済みの場合は、確認ダイアログを表示する
			if( hasPurchases ){
				// 既に購入済みのアイテムがあるので、メッセージを表示して、OKを選択するダイアログを出す
				String productName = AppConsts.getProductNameById( mPurchaseList.get(0).getSku(), SyatekiActivity.this );
				// Only the first owned item is named, even when several will be consumed.
				String message = String.format( getString( R.string.dialog_message_terms_recovery ), productName );
				
				AlertDialog.Builder builder = new AlertDialog.Builder( SyatekiActivity.this );
		    	builder.setTitle( R.string.dialog_title_terms_recovery );
		    	builder.setMessage( message );
		    	// Cancel has no listener, so it only dismisses the dialog.
		    	builder.setNegativeButton( R.string.dialog_button_cancel, null);
		    	// The terms button opens the terms URL in a viewer, and the dialog closes without
		    	// consuming or buying anything.
		    	builder.setNeutralButton( R.string.dialog_button_terms_conditions_check_contract , new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
						// ここで利用規約に飛ばす
						Uri uri = Uri.parse( getString( R.string.url_terms ) );
						Intent intent = new Intent( Intent.ACTION_VIEW, uri );
						startActivity( intent );
		    		}
		    	});
		    	builder.setPositiveButton( R.string.dialog_button_terms_conditions_continue , new DialogInterface.OnClickListener(){
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			    			// Each owned item is consumed and then granted in
			    			// mConsumeFinishedListener. The requested item is not bought here, so
			    			// the game must call inappbillingStart again after recovery.
			    			for( Purchase purchase : mPurchaseList ){
				    				// すぐさま消費ではなく、Handler経由で消費をさせる
				    				new Handler().post( new Runnable(){
										@Override
										public void run() {
											// アイテムの消費を行う.
											mBillingHelper.consumeAsync( purchase, mConsumeFinishedListener );
										}
				    				});
			    				}  
			    			// The list is cleared as soon as the consumes are posted; each posted
			    			// runnable already holds its own purchase.
			    			mPurchaseList.clear();
                        }
		    	});
		    	
				AlertDialog alert = builder.create();
				alert.show();

			}else{
				// 確認ダイアログを表示する
				String message = String.format( getString( R.string.dialog_message_terms_conditions ), InAppBillingHelper.productName );
				
				AlertDialog.Builder builder = new AlertDialog.Builder( SyatekiActivity.this );
		    	builder.setTitle( R.string.dialog_title_terms_conditions );
		    	builder.setMessage( message );
		    	builder.setNegativeButton( R.string.dialog_button_cancel, null);
		    	builder.setNeutralButton( R.string.dialog_button_terms_conditions_check_contract , new DialogInterface.OnClickListener(){
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
						// ここで利用規約に飛ばす
						Uri uri = Uri.parse( getString( R.string.url_terms ) );
						Intent intent = new Intent( Intent.ACTION_VIEW, uri );
						startActivity( intent );
		    		}
		    	});
		    	builder.setPositiveButton( R.string.dialog_button_terms_conditions_continue , new DialogInterface.OnClickListener(){
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
							// 購入ボタン押下で課金処理を呼ぶ。
			    			new Handler().post( new Runnable(){
								@Override
								public void run() {
									// Buys the SKU remembered by inappbillingStart as an "inapp"
									// item with an empty extra string. The outcome comes back
									// through onActivityResult to mBillingHelper, then to
									// mPurchaseFinishedListener.
									mBillingHelper.launchPurchaseFlow(
											SyatekiActivity.this,
											mCurrentBillingItemId,
											"inapp",
											10001,
											mPurchaseFinishedListener,
											"");
								}
			    			});
                        }
		    	});
		    	
				AlertDialog alert = builder.create();
				alert.show();
			}  
    	}
    };
    
    /** 消費終了ListenerをActivityに登録 */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener () {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Only consumables reach the grant below; an ad-remover result is ignored even on
            // success.
            if (result.isSuccess()) {
                // アイテムの消費に成功したら、次の処理をする
                String itemId = purchase.getSku();
                
                // 獲得させましたログ Google Analytics
                if( !itemId.equals( "jp.valdefen.popcork.adsremover" ) )
                {
                 	// Only consumable items reach this block. Unity's ShopReceiver.addItem
                 	// receives the SKU without its package prefix, so jp.valdefen.popcork.x arrives
                 	// as x.
                 	AnalyticsHelper.trackPageView( "/buy/" + itemId );
					
	    			// トーストで獲得メッセージを表示
					String productName = AppConsts.getProductNameById( purchase.getSku(), SyatekiActivity.this );
	    	        // productName is null when AppConsts has no name for the SKU, in which case
	    	        // the generic message is shown.
	    	        String message;
	    	        if( productName != null ){
	    		    	message = String.format( getString( R.string.notification_purchase_item ), productName );
	    	        }else{
	    	        	message = getString( R.string.notification_purchase_item_default );
	    	        }
	    	        Toast.makeText( SyatekiActivity.this, message, Toast.LENGTH_LONG ).show();
                    
                    // Unityへアイテムの付与を通知
                    UnityPlayer.UnitySendMessage("ShopReceiver", "addItem", itemId.replace("jp.valdefen.popcork.", ""));
                }
            }
            else{
                
            	// 消費結果が8の場合は購入遅延のアラートダイアログを出す
            	if( result.getResponse() == 8 ){
	            	// This response code shows a delay notice only; it is not retried and does not
	            	// count toward the retry limit.
	            	new AlertDialog.Builder( SyatekiActivity.this )
	    			.setTitle( R.string.network_error )
	    			.setMessage( R.string.network_purchase_delay )
	    			.setPositiveButton( R.string.dialog_button_ok, null )
	    	    	.create()
	    	    	.show();
	            }
            	else
            	{
	            	// ここでリトライ処理を実行
		        	consumptionRetry++;
		    		// consumptionRetry is shared by every consume since the last reset, not kept
		    		// per purchase. With the limit of 3: the first failure makes it 1 and retries,
		    		// the second makes it 2 and retries, the third makes it 3 and shows the error
		    		// dialog.
		    		if ( consumptionRetry < IABV3_API_RETRY_LIMIT && purchase != null ) {
		    			// すぐさま消費ではなく、Handler経由で消費をさせる
		    			new Handler().post( new Runnable(){
							@Override
							public void run() {
								// アイテムの消費を行う.
								mBillingHelper.consumeAsync( purchase, mConsumeFinishedListener );
							}
		    			});
		    			
		    		}
		    		else{
		    			// ダイアログ表示
		    			new AlertDialog.Builder( SyatekiActivity.this )
		    			.setTitle( R.string.network_error )
		    			.setMessage( R.string.network_error_occurred )
		    			.setPositiveButton( R.string.dialog_button_ok, null )
		    	    	.create()
		    	    	.show();
		    		}
            	}
            }
		}
    };
    
    
    /** 購入終了Lister */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
    	@Override
    	public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
    		// On success the ad remover is recorded in Config and hides the banner without being
    		// consumed, so it stays owned and later inventory checks still find it. The analytics
    		// page is sent only if ads were still on. Any other SKU is consumed and then granted.
    		if( result.isFailure() ){
    			// 既に購入済みだった場合
    			if( result.getResponse() == 7 ){
					// 広告非表示アイテムを既に所有していれば
    				// 広告フラグを偽にして広告を消す
					if( mCurrentBillingItemId.equals( "jp.valdefen.popcork.adsremover" ) ){
						// Clears the persisted flag and the banner only if ads were still on; the
						// already-bought notice below shows either way.
						if( config.getEnableAdView() ){
							config.setEnableAdView(false);
		    				// 広告を消す
		    				enabledAd(false);
	    				}
						new AlertDialog.Builder(SyatekiActivity.this)
		    	    	.setTitle( R.string.dialog_title_terms_conditions )
		    	    	.setMessage( R.string.dialog_message_already_bought )
		    	    	.setPositiveButton( R.string.dialog_button_ok, null )
		    	    	.create()
		    	    	.show();
					}
    			}
    			// Runs on every failed purchase, whatever the response code.
    			mBillingHelper.flagEndAsync();
    		}
    		else{
    			// 購入したアイテムIDを取得する
    			final String itemId = purchase.getSku();
    			// 広告非表示と、それ以外のアイテムは分岐させる
    			if( itemId.equals( "jp.valdefen.popcork.adsremover" ) ){
    				// 広告非表示アイテムを獲得したので広告を非表示にする
    				if( config.getEnableAdView() ){
    					// 広告表示中の場合のみGAへ送信する
    					AnalyticsHelper.trackPageView("/buy/" + itemId);
    				}
	    			// 課金したIDが広告非表示アイテムなら広告を非表示に
	    			config.setEnableAdView(false);
    				// 広告を消す
    				enabledAd(false);
    			}
    			else{
    				// ここで消費処理
    				new Handler().post( new Runnable(){
						// The consume is posted rather than started inside this callback; the
						// grant to Unity happens in mConsumeFinishedListener.
						@Override
						public void run() {
							// アイテムの消費を行う.
							mBillingHelper.consumeAsync( purchase, mConsumeFinishedListener );													
						}
					});

    			}
    		}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        // The billing helper sees every result first; only results it reports as unhandled reach
        // the default handling.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
        	super.onActivityResult(requestCode, resultCode, data);
        }
	}
	
}
