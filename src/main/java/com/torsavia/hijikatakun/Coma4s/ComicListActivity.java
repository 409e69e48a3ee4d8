/*
 * Shows the four-panel comics stored in the local comic database, filtered to all, unread or
 * favourite entries, and locks entries numbered above 10 behind a one-time in-app purchase.
 * findData rebuilds the list adapter from ComicDbManager using currentFilter; it runs on every
 * resume, filter tap, delete, mark-all-read and successful favourite sync. Pull-to-refresh fetches
 * entries newer than the last stored publish date, then starts a favourite sync whose result
 * returns as a RequestFavEvent. Billing setup runs in onCreate only while content is locked, and
 * caches the item details that the purchase dialog needs. The unlock state is stored by
 * PrefManager and mirrored in isUnlock and in the adapter.
 */
package com.torsavia.hijikatakun.Coma4s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.BaseActivity;
import com.torsavia.hijikatakun.DataContainer.Comic;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.EventBusMessage;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.Coma4FavManager;
import com.torsavia.hijikatakun.Libraries.Logger;
import com.torsavia.hijikatakun.Libraries.NetworkManager;
import com.torsavia.hijikatakun.Libraries.RequestFavEvent;
import com.torsavia.hijikatakun.Libraries.RequestManager;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.util.IabHelper;
import com.torsavia.hijikatakun.util.IabResult;
import com.torsavia.hijikatakun.util.Inventory;
import com.torsavia.hijikatakun.util.Purchase;
import com.torsavia.hijikatakun.util.SkuDetails;
import com.parse.ParseException;
import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Handles the three filter buttons itself through onClick; every other button gets its own
 * anonymous listener.
 */
public class ComicListActivity extends BaseActivity implements View.OnClickListener {
    private final EventBus eventBus = EventBus.getDefault();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean isFirst;
    private static final String TAG = "dbg";
    /**
     * Set to this activity in onCreate, so anonymous listeners can reach the activity context.
     */
    Context con;

    ListView listview = null;

    ArrayList<ComicListData> listData = null;

    ComicListAdapter listAdapter = null;
    /**
     * One of "all", "unread" or "fav"; passed unchanged to ComicDbManager.getComics by findData.
     */
    String currentFilter = null;
    private static final int MENU_ALL_READ = 0;

    Button btAll;
    Button btUnread;
    Button btFav;

    /**
     * Cached copy of the stored unlock flag, read by the row click handler to decide whether
     * entries past number 10 may open.
     */
    Boolean isUnlock = true;
    IabHelper mIabHelper;

    /**
     * Random value made once per onCreate, sent with the purchase flow and compared against the
     * returned purchase in verifyDeveloperPayload.
     */
    String payload;
    /**
     * Stays null until the inventory query succeeds and finds the unlock item; checkPurchase
     * refuses to show the purchase dialog while it is null.
     */
    SkuDetails itemDetail;

    /**
     * Set by onActivityResult when the page view returns asking for billing; onStart then opens
     * the purchase dialog.
     */
    private boolean isStartToBilling = false;

    /**
     * True while a comic page is being shown, so onStop skips the favourite sync when leaving only
     * for the page view.
     */
    private boolean isShowComic;

    /**
     * A pull gesture already shows the spinner, so true is passed and requestData does not set it
     * again.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            requestData(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic_list);
        con = this;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light,
                android.R.color.holo_red_light);

        TextView tv = (TextView)findViewById(R.id.navBarTitle);
        tv.setText("4コマ");

        Button bt = (Button)findViewById(R.id.backButton);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bt = (Button)findViewById(R.id.bt_readed);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allReaded();
            }
        });

        bt = (Button)findViewById(R.id.buttonAll);
        btAll = bt;
        bt.setBackgroundResource(R.drawable.button_border);
        bt.setOnClickListener(this);

        bt = (Button)findViewById(R.id.buttonUnread);
        btUnread = bt;
        bt.setBackgroundResource(R.drawable.button_border);
        bt.setOnClickListener(this);

        bt = (Button)findViewById(R.id.buttonFav);
        btFav = bt;
        bt.setBackgroundResource(R.drawable.button_border);
        bt.setOnClickListener(this);

        PrefManager pref = new PrefManager();
        // Reads the stored unlock state once here; the purchase callbacks later update this field
        // and the adapter.
        isUnlock = pref.checkDefaultContentsUnlock(false);

        listview = (ListView)findViewById(R.id.listview);
        currentFilter = "all";
        // Highlights the "all" button to match the initial filter; btAll, btUnread and btFav must
        // be assigned before this call.
        changeFilterButtonColor(1);
        // Regenerated on each onCreate, so a purchase only verifies against the payload of the
        // activity instance that started it.
        payload = UUID.randomUUID().toString();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComicListData item = (ComicListData)listview.getItemAtPosition(position);
                NetworkManager nw = new NetworkManager();
                boolean isOnline = nw.check(con, false);
                // Locked rows are those numbered above 10 while not unlocked; No.10 always opens,
                // No.11 opens only after unlock, otherwise the purchase dialog appears if online
                // and nothing happens offline.
                if (item.getContentNumber() > 10 && !isUnlock) {
                    if (isOnline) {
                        checkPurchase();
                    }
                    return;
                }
                // Marks that the upcoming stop is for the page view, and request code 123 lets
                // onActivityResult recognise its result.
                isShowComic = true;
                Intent intent = new Intent(getApplicationContext(), ComicPageViewActivity.class);
                intent.putExtra("POSTID", item.getPostId());
                startActivityForResult(intent, 123);
            }
        });

        String key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mIabHelper = new IabHelper(this, key);
        mIabHelper.enableDebugLogging(false);

        // The delete-on-long-press dialog is attached only in developer mode, and deleteComic runs
        // only when the positive button is pressed.
        if (pref.isDeveloperMode()) {
            listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    final ComicListData item = (ComicListData)listview.getItemAtPosition(position);
                    Log.d("DBG", "Long click : " + item.getTitle());
                    AlertDialog.Builder builder = new AlertDialog.Builder(ComicListActivity.this);
                    builder.setTitle("削除");
                    builder.setMessage("No." + item.getContentNumber() + "を削除しますか？");
                    builder.setPositiveButton("削除する", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteComic(item.getPostId());
                        }
                    });
                    builder.setNegativeButton("しない", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.show();
                    return true;
                }
            });
        }

        // Billing setup is skipped once unlocked, so itemDetail stays null and checkPurchase would
        // report an item error.
        if (!isUnlock) {
            // On a device whose brand is "generic" setup is skipped and onCreate returns before
            // isFirst is set.
            if (Build.BRAND.equalsIgnoreCase("generic")) {
                return;
            }
            // Setup completes asynchronously; only on success is the inventory queried, while
            // failure is shown through an EventBus dialog message.
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        String message = "課金処理セットアップが失敗しました: " + result;
                        Logger.d(message);
                        HashMap<String, Object> pushData = new HashMap<>();
                        pushData.put("title", "課金処理エラー");
                        pushData.put("message", "セットアップに失敗しました。\n" + result);
                        eventBus.post(new EventBusMessage("dialog.GenericDialogButton1", pushData));
                    } else {
                        getGooglePlayItemData();
                    }
                }
            });
        }

        isFirst = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((HijikatakunApplication)getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("4コマリスト画面");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        if (isFirst) {
            isFirst = false;
        }

        // Clears the flag on every start, so it only covers the stop that follows launching the
        // page view.
        isShowComic = false;

        // Reopens the purchase dialog when the page view asked for billing; the flag stays set
        // until the next onActivityResult clears it.
        if (isStartToBilling) {
            checkPurchase();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen other than to open a comic pushes favourites in the background; all
        // three callbacks ignore the outcome.
        if (!isShowComic) {
            ComicDbManager cdb = new ComicDbManager();
            cdb.syncFavNonBlocking(new ComicDbManager.ComicDbManagerListener() {
                @Override
                public void onFavSyncError(ParseException e) {

                }

                @Override
                public void onFavSyncCountError(ParseException e) {

                }

                @Override
                public void onFavSyncComplete() {

                }
            });
        }
    }

    /**
     * refresh is true for a pull gesture and false for a programmatic call, which must show the
     * spinner itself.
     */
    public void requestData (boolean refresh) {
        if (!refresh) mSwipeRefreshLayout.setRefreshing(true);

        ComicDbManager cdb = new ComicDbManager();
        final PrefManager pref = new PrefManager();
        final Boolean isPullDown = refresh;

        RequestManager request = new RequestManager();
        request.setContext(this);
        // Only entries newer than the latest stored publish date are requested, so the server
        // fetch is incremental.
        Date publishDate = cdb.getLastPublishDate();
        request.requestServerData(1, publishDate, new RequestManager.RequestManagerListener() {
            @Override
            public void onRequestErrorResponse(VolleyError error) {
                // Each callback stops the spinner, so an error does not leave the list stuck in
                // the refreshing state.
                mSwipeRefreshLayout.setRefreshing(false);
                String message = volleyRequestErrorMessage(error);
                HashMap<String, Object> pushData = new HashMap<>();
                pushData.put("title", "受信エラー");
                pushData.put("message", message + "\nしばらく待ってから試してください");
                eventBus.post(new EventBusMessage("dialog.GenericDialogButton1", pushData));
            }

            @Override
            public void onDbError(String error, JSONException e) {
                mSwipeRefreshLayout.setRefreshing(false);
                HashMap<String, Object> pushData = new HashMap<>();
                pushData.put("title", "4コマDBエラー");
                eventBus.post(new EventBusMessage("toast.message", pushData));
            }

            @Override
            public void onStateComplete(int requestCount) {
                // Stores the refresh time under key 1, the same value passed as the request type
                // above.
                pref.setRefreshDate(1);
                mSwipeRefreshLayout.setRefreshing(false);
                HashMap<String, Object> pushData = new HashMap<>();
                // A positive count reports how many entries arrived, for example 3 gives "3
                // コ更新キターッ！！"; zero gives a plain completion toast.
                if (requestCount > 0) {
                    pushData.put("title", requestCount + " コ更新キターッ！！");
                } else {
                    pushData.put("title", "完了！");
                }
                eventBus.post(new EventBusMessage("toast.message", pushData));
                // Only pull-to-refresh follows up with a favourite sync; its result arrives in
                // onEventMainThread, which reloads the list.
                if (isPullDown) {
                    favSync();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIabHelper != null) {
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    /**
     * Marks comics as read through ComicDbManager, then forces the "all" filter and reloads so the
     * change shows across every entry.
     */
    public void allReaded() {
        PrefManager pref = new PrefManager();
        // Rereads the stored flag instead of the field; while locked the message reports only the
        // first ten entries as read.
        boolean isUnlock = pref.checkDefaultContentsUnlock(false);
        ComicDbManager cdb = new ComicDbManager();
        cdb.allReaded(isUnlock);
        String message = (!isUnlock)?"10話まで":"全て";
        message = message + "既読にしました";
        this.currentFilter = "all";
        changeFilterButtonColor(1);
        findData();
        showToast(message, Toast.LENGTH_LONG, this);
    }

    public void favSync() {
        // The tag passed here must match the one checked in onEventMainThread, or the result is
        // ignored.
        new Coma4FavManager().syncFav("Coma4List.syncFav", ParseUser.getCurrentUser());
        Logger.d("Fav取得中");
    }

    /**
     * Runs on the main thread, so calling findData and touching views here is allowed.
     */
    public void onEventMainThread(RequestFavEvent event) {
        // Events from other syncs carry different tags and are ignored by this screen.
        if (event.tag.equals("Coma4List.syncFav")) {
            if (event.exception == null) {
                findData();
            } else {
                showToast("Fav同期エラー", Toast.LENGTH_LONG, this);
            }
        }
    }

    /**
     * Rebuilds the list from scratch on each call with a new data list and adapter, so scroll
     * position and row state are not carried over.
     */
    public void findData () {
        PrefManager pref = new PrefManager();
        listData = new ArrayList<ComicListData>();
        ComicDbManager cdb = new ComicDbManager();
        // Display a new icon
        Bitmap newIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_new);

        // The new-entry icon bitmap is decoded once and handed to every row.
        ArrayList<Comic> comics = cdb.getComics(this.currentFilter);
        for (Comic c: comics) {
            ComicListData data = new ComicListData();
            data.setComicData(c, newIcon);
            listData.add(data);
        }


        listAdapter = new ComicListAdapter(this, 0, listData);
        // The adapter reads the stored unlock flag, so locked rows look right even before any
        // billing callback runs.
        listAdapter.isUnlock = pref.checkDefaultContentsUnlock(false);
        listview.setAdapter(listAdapter);
        // Stops the spinner that requestData may have started; it has no effect if no refresh was
        // shown.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Deletes by post id and reloads the list so the removed row disappears at once.
     */
    public void deleteComic (final long cId) {
        ComicDbManager cdb = new ComicDbManager();
        cdb.deleteComic(cId);
        findData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up read or favourite changes made in the comic page
        // view.
        findData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Any other view id leaves the filter unchanged, but the list is still reloaded.
        switch (view.getId()) {
            case R.id.buttonAll:
                this.currentFilter = "all";
                changeFilterButtonColor(1);
                break;
            case R.id.buttonUnread:
                this.currentFilter = "unread";
                changeFilterButtonColor(2);
                break;
            case R.id.buttonFav:
                this.currentFilter = "fav";
                changeFilterButtonColor(3);
                break;
        }
        findData();
    }

    /**
     * Argument 1, 2 or 3 selects all, unread or favourite: the chosen button gets the borderless
     * background and white text, the others the bordered background with orange text; any other
     * value changes nothing.
     */
    public void changeFilterButtonColor(int button) {
        switch (button) {
            case 1:
                btAll.setBackgroundResource(R.drawable.button_no_border);
                btAll.setTextColor(Color.WHITE);
                btUnread.setBackgroundResource(R.drawable.button_border);
                btUnread.setTextColor(Color.argb(255, 240, 125, 45));
                btFav.setBackgroundResource(R.drawable.button_border);
                btFav.setTextColor(Color.argb(255, 240, 125, 45));
                break;
            case 2:
                btUnread.setBackgroundResource(R.drawable.button_no_border);
                btUnread.setTextColor(Color.WHITE);
                btAll.setBackgroundResource(R.drawable.button_border);
                btAll.setTextColor(Color.argb(255, 240, 125, 45));
                btFav.setBackgroundResource(R.drawable.button_border);
                btFav.setTextColor(Color.argb(255, 240, 125, 45));
                break;
            case 3:
                btFav.setBackgroundResource(R.drawable.button_no_border);
                btFav.setTextColor(Color.WHITE);
                btAll.setBackgroundResource(R.drawable.button_border);
                btAll.setTextColor(Color.argb(255, 240, 125, 45));
                btUnread.setBackgroundResource(R.drawable.button_border);
                btUnread.setTextColor(Color.argb(255, 240, 125, 45));
                break;
        }
    }

    /**
     * Requires setup to have finished successfully, since it is only called from the setup
     * callback.
     */
    public void getGooglePlayItemData () {
        List<String> list = new ArrayList<String>();
        list.add("com.torsavia.hijikatakun.item_coma4unlock");
        // Asks for item details and owned purchases of the single unlock item.
        mIabHelper.queryInventoryAsync(true, list, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    // Clearing the cached details makes a later checkPurchase show an error
                    // instead of a price.
                    itemDetail = null;
                    HashMap<String, Object> pushData = new HashMap<>();
                    pushData.put("title", "課金情報取得エラー");
                    pushData.put("message", "課金情報取得できませんでした\n" + result.toString());
                    eventBus.post(new EventBusMessage("dialog.GenericDialogButton1", pushData));
                    Logger.d("課金アイテム情報取得エラー:" + result.toString());
                    return;
                }

                itemDetail = inv.getSkuDetails("com.torsavia.hijikatakun.item_coma4unlock");
                // An inventory without details for the item ends here without changing the unlock
                // state.
                if (itemDetail == null) {
                    return;
                }
                Logger.d("課金アイテム情報取得成功:" + itemDetail.toString());

                if (inv.hasPurchase("com.torsavia.hijikatakun.item_coma4unlock")) {
                    Purchase p = inv.getPurchase("com.torsavia.hijikatakun.item_coma4unlock");
                    PrefManager pref = new PrefManager();
                    // State 0 unlocks unless in developer mode, state 2 relocks, and any other
                    // state leaves the stored flag unchanged.
                    switch (p.getPurchaseState()) {
                        case 0:
                            if (!pref.isDeveloperMode())
                                unlockComa4Contents();
                            break;
                        case 2:
                            refuseComa4Contents();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Shows the price dialog only when item details were cached; the actual purchase begins only
     * when the positive button is pressed.
     */
    public void checkPurchase() {

        Logger.d("checkPurchase処理");
        if (itemDetail == null) {
            showToast("アイテム情報取得エラー", 0, this);
            Logger.d("課金情報取得エラー");
            return;
        }

        // The price text comes from the store's item details, so it appears in the user's store
        // currency format.
        String message = "11話以降は課金してね！\n" + itemDetail.getPrice() + "で購入後はずっと読めます";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("課金が必要です");
        builder.setMessage(message);
        builder.setPositiveButton("課金へ進む", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPurchase();
            }
        });
        builder.setNegativeButton("キャンセル", null);
        builder.show();

        Logger.d("課金選択ダイアログ発行");
    }

    /**
     * Request code 10001 is the one IabHelper.handleActivityResult matches in onActivityResult to
     * deliver the purchase result.
     */
    public void startPurchase () {
        Logger.d("課金処理開始");
        mIabHelper.launchPurchaseFlow(this, "com.torsavia.hijikatakun.item_coma4unlock", 10001,
                mPurchaseFinishedListener, payload);
        Tracker t = ((HijikatakunApplication)getApplication()).getTracker();
        t.setScreenName("4コマリスト画面");
        // Logs an analytics event each time the purchase flow is launched, whether or not the
        // purchase completes.
        t.send(new HitBuilders.EventBuilder().setCategory("4コマロック")
                .setAction("解除開始").build());
    }

    /**
     * Success still needs a matching payload before unlocking; failures show a dialog with a
     * message chosen by the response code.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isSuccess()) {
                // A purchase whose payload differs from this instance's payload shows an error
                // dialog and leaves the content locked.
                if (!verifyDeveloperPayload(info)) {
                    String message = "購入した課金アイテムのペイロードが不正です:" + result.toString() + "\n" + info.toString();
                    Logger.d(message);
                    HashMap<String, Object> pushData = new HashMap<>();
                    pushData.put("title", "課金検証エラー");
                    pushData.put("message", message);
                    eventBus.post(new EventBusMessage("dialog.GenericDialogButton1", pushData));
                    return;
                }
                // Only the unlock item changes the stored flag; any other SKU is accepted without
                // effect.
                if (info.getSku().equals("com.torsavia.hijikatakun.item_coma4unlock")) {
                    unlockComa4Contents();
                }
            } else {
                String message;
                // Code -1005 reports a cancellation, code 7 reports an existing purchase and
                // unlocks, and any other code shows the raw result.
                switch (result.getResponse()) {
                    case -1005:
                        message = "処理がキャンセルされました";
                        break;
                    case 7:
                        message = "既に課金済みです";
                        unlockComa4Contents();
                        break;
                    default:
                        message = "課金処理検証に失敗しました:" + result.toString();
                }
                Logger.d(message);
                Logger.d("response:" + result.getResponse());
                Logger.d(result.toString());
                HashMap<String, Object> pushData = new HashMap<>();
                pushData.put("title", "課金検証結果");
                pushData.put("message", message);
                eventBus.post(new EventBusMessage("dialog.GenericDialogButton1", pushData));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IabHelper consumes results of its own purchase request; all other results, including
        // request 123, go to the superclass.
        if (mIabHelper != null) {
            if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Cleared before checking, so billing is requested only for the latest page-view result.
        isStartToBilling = false;
        // The result intent may be absent, e.g. when the page view is left with the back key
        Bundle b = (data != null) ? data.getExtras() : null;
        // Requires the page view's request code, an OK result and the extra string "bill"; a
        // missing intent or extras leaves the flag false.
        if (requestCode == 123 && resultCode == RESULT_OK && b != null && "bill".equals(b.getString("key.fromComa4PageBillSelect")) ) {
            isStartToBilling = true;
        }
    }

    /**
     * Compares the returned payload with this instance's payload; a null payload on the purchase
     * gives false.
     */
    public boolean verifyDeveloperPayload(Purchase i) {
        String p = i.getDeveloperPayload();
        if (payload.equals(p)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the unlock, caches the flag the store call returns, and redraws the rows; listAdapter
     * must already exist, which findData in onResume ensures.
     */
    public void unlockComa4Contents() {
        PrefManager pref = new PrefManager();
        isUnlock = pref.set4ComaUnLock(true, false);
        // The adapter rereads the stored flag instead of using the returned value, so it reflects
        // what PrefManager now reports.
        listAdapter.isUnlock = pref.checkDefaultContentsUnlock(false);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the locked state, for example after the inventory reports purchase state 2, and
     * redraws so rows past number 10 show as locked again.
     */
    public void refuseComa4Contents() {
        PrefManager pref = new PrefManager();
        isUnlock = pref.set4ComaUnLock(false, false);
        listAdapter.isUnlock = pref.checkDefaultContentsUnlock(false);
        listAdapter.notifyDataSetChanged();
    }
}
