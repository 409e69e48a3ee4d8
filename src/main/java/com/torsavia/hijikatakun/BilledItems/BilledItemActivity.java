/*
 * Shows which in-app items are paid for and syncs that state with Google Play. onCreate wires the
 * back and restore buttons and starts billing setup. onResume rebuilds the list from the locally
 * stored unlock flag through findData. Once an IabHelper setup succeeds, getGooglePlayItemData
 * queries the inventory for the product IDs in listData and updates the stored flag from any
 * purchase it finds. It then rebuilds the list and shows a completion toast; the helper is
 * disposed in onDestroy.
 */
package com.torsavia.hijikatakun.BilledItems;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.Logger;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.util.IabHelper;
import com.torsavia.hijikatakun.util.IabResult;
import com.torsavia.hijikatakun.util.Inventory;
import com.torsavia.hijikatakun.util.Purchase;
import com.torsavia.hijikatakun.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

//課金状況画面
public class BilledItemActivity extends BaseActivity {

    /**
     * Its adapter is replaced each time findData runs and is cleared in onDestroy.
     */
    ListView listview = null;

    // 課金情報一覧
    ArrayList<BilledItem> listData = null;

    // アダプタ
    BilledItemListAdapter listAdapter = null;

    //課金アイテム情報
    SkuDetails skuDetail;
    // 課金処理ヘルパー
    IabHelper mIabHelper;

    /**
     * Tag passed to the two-argument Logger.d calls in this class.
     */
    private final String TAG = "billing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billed_item);

        TextView navBarTitle = (TextView) findViewById(R.id.navBarTitle);
        navBarTitle.setText("課金状況");

        //BackButton
        Button backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //リストア
        Button bt_restore = (Button) findViewById(R.id.bt_restore);
        bt_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                purchaserestoreStart();
            }
        });

        // Setup reports back through a listener, and on success it queries the inventory for the
        // items held in listData.
        setupBilling();

        listview = (ListView) findViewById(R.id.listView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get a Tracker
        Tracker t = ((HijikatakunApplication) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("課金状況画面");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Releases the billing helper and detaches the adapter, so the list view no longer holds it.
     */
    protected void onDestroy() {
        super.onDestroy();
        tearDownBilling();
        listview.setAdapter(null);
        listAdapter = null;
    }

    /**
     * Rebuilds the list every time the screen comes to the foreground, so an unlock flag written
     * while the screen was away is shown.
     */
    public void onResume() {
        super.onResume();
        findData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase-flow results go to the helper first; only when it reports the request as not
        // its own does the normal activity handling run.
        if (!mIabHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            // 課金APIで処理できなかった場合
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //初期化処理
    //課金アイテムを取得する
    private void setupBilling() {

        //ヘルパーの初期化、デバッグモード設定
        mIabHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
        mIabHelper.enableDebugLogging(true);

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                Logger.d(TAG, "課金ヘルパー初期化");

                // On failure no inventory is queried, and the list keeps the statuses read from
                // local preferences.
                if (result.isFailure()) {
                    Logger.d(TAG, "課金ヘルパー初期化 失敗");
                    return;
                }

                Logger.d(TAG, "課金ヘルパー設定完了");

                //アイテム一覧を取得
                getGooglePlayItemData();
            }
        });

    }

    //破棄
    private void tearDownBilling() {

        // Because the field is set to null afterwards, a second call does nothing.
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }
        mIabHelper = null;
    }

    //画面描画処理データ読み込み
    public void findData() {

        // Progress表示開始
        startProgress("読み込み中..", this);
        // 課金情報一覧作成
        listData = new ArrayList<BilledItem>();

        //4コマのみ
        listData.add(getItemComa4());

        // アダプタにデータ設定
        listAdapter = new BilledItemListAdapter(this, 0, listData, listview);
        // A fresh adapter is attached on every call, so the list always shows the newly built
        // listData rather than an older copy.
        listview.setAdapter(listAdapter);

        // Progress is opened and closed within this method because the list is built from
        // preferences without waiting on anything.
        dismissProgress();
    }

    //4コマアイテム情報を取得
    private BilledItem getItemComa4() {

        // Builds the only list entry from a fixed title and product ID, and takes its status from
        // the stored unlock flag: 2 when unlocked, otherwise 1. This method never sets status 3.
        PrefManager prefManager = new PrefManager();

        BilledItem billedItem = new BilledItem();

        //タイトル
        billedItem.title = "4コマ11話〜";
        //プロダクトID
        billedItem.productId = "com.torsavia.hijikatakun.item_coma4unlock";

        //ステータス
        //課金コンテンツが解除されていたら
        if (prefManager.checkDefaultContentsUnlock(true)) {
            //ステータス 課金済み
            billedItem.status = 2;
        } else {
            //ステータス 未課金 デフォルト
            billedItem.status = 1;
        }

        return billedItem;
    }

    //リストア処理
    public void purchaserestoreStart() {

        //課金ヘルパーの初期化
        mIabHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
        //デバッグモードON
        mIabHelper.enableDebugLogging(true);
        // Each restore tap creates a new helper and stores it in mIabHelper, which the inventory
        // query and onActivityResult then use.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // A failure is shown in a dialog whose OK button only closes it. A success
                // continues with the same inventory query used at start-up.
                if (!result.isSuccess()) {
                    Logger.d("課金処理セットアップが失敗しました: " + result);
                    AlertDialog.Builder builder = new AlertDialog.Builder(BilledItemActivity.this);
                    builder.setTitle("課金処理エラー");
                    builder.setMessage("セットアップに失敗しました。\n" + result);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    //アイテム情報取得処理
                    getGooglePlayItemData();
                }
            }
        });
    }

    //GooglePlayのアイテム情報を取得
    public void getGooglePlayItemData() {

        Logger.d(TAG, "アイテム情報取得開始");

        // The progress opened here is closed in completeRestore after the query returns
        // successfully.
        startProgress("アイテム情報取得..", this);

        //アイテムID一覧を作成
        List<String> soldList = new ArrayList<String>();
        for (BilledItem billedItem : listData) {
            soldList.add(billedItem.productId);
        }

        // The true argument asks for item details along with purchases, and the listener receives
        // both in one Inventory.
        mIabHelper.queryInventoryAsync(true,
                new IabHelper.QueryInventoryFinishedListener() {

                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {

                        if (result.isFailure()) {
                            // handle error here
                            Logger.d("アイテム取得エラー:" + result.toString());
                            return;
                        }

                        //取得したアイテム情報を格納
                        for (BilledItem billedItem : listData) {

                            Logger.d(TAG, "productId:" + billedItem.productId);

                            // Each item's details go into the skuDetail field. The first product
                            // ID without details ends the loop, so any later items are not
                            // checked.
                            skuDetail = inventory.getSkuDetails(billedItem.productId);
                            if (skuDetail != null) {
                                Logger.d("課金アイテム情報取得成功:" + skuDetail.toString());

                                //リストア処理
                                if (inventory.hasPurchase("com.torsavia.hijikatakun.item_coma4unlock")) {
                                    setInventoryResultComa4(inventory);
                                }
                            } else {
                                break;
                            }

                        }

                        // findData rereads the stored flag, so an unlock or lock written by
                        // setInventoryResultComa4 appears in the rebuilt list.
                        findData();//一覧再取得

                        //更新完了
                        completeRestore();
                    }
                });
    }

    //リストア処理
    public void setInventoryResultComa4(Inventory inventory) {

        // Called only after hasPurchase is true for this product. Maps the purchase state to the
        // stored unlock flag: 0 unlocks, 2 and 3 lock, and 1 or any other value leaves the flag as
        // it was.
        Purchase purchase = inventory.getPurchase("com.torsavia.hijikatakun.item_coma4unlock");
        PrefManager prefManager = new PrefManager();

        switch (purchase.getPurchaseState()) {
            case 0: //認証済み
                prefManager.set4ComaUnLock(true, false);
                break;

            case 1: //キャンセルされました
                break;

            case 2: //払戻し済み
                //課金コンテンツを未課金状態にする
                prefManager.set4ComaUnLock(false, false);

                break;

            case 3: //未認証
                prefManager.set4ComaUnLock(false, false);
                break;
        }

    }

    //更新完了
    public void completeRestore() {

        // The Handler is bound to the looper of the thread that calls this method. The worker
        // thread only posts to it, so dismissProgress and the toast run on that looper's thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // セカンダリスレッドでの処理
                handler.post(new Runnable() {
                    public void run() {

                        dismissProgress();

                        Toast.makeText(BilledItemActivity.this, "更新完了", Toast.LENGTH_LONG).show();

                    }
                });
            }
        }, "TestThread#2").start();
    }
}
