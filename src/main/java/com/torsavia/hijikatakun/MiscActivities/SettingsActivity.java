/*
 * Builds the settings screen from a preference XML and wires each entry to an action: account
 * login or registration, the billed-items screen, content restore, purchase restore, and a version
 * summary. Content restore is a chain of three requests. contentsRestore sends a tagged request,
 * and onEventMainThread picks up the matching RequestResponseEvent, which arrives only while the
 * activity is registered between onResume and onPause. It then advances through cases 1, 2 and 3
 * and ends with complete(), which syncs favourites. Purchase restore sets up IabHelper, then
 * getGooglePlayItemData queries the inventory, and unlockComa4Contents records the unlock in
 * PrefManager. The single mProgress dialog is shared, so each startProgress must be matched by one
 * dismissProgressView.
 */
package com.torsavia.hijikatakun.MiscActivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torsavia.hijikatakun.BilledItems.BilledItemActivity;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.Logger;
import com.torsavia.hijikatakun.Libraries.NetworkManager;
import com.torsavia.hijikatakun.Libraries.ParseUtil;
import com.torsavia.hijikatakun.Libraries.RequestManager;
import com.torsavia.hijikatakun.Libraries.RequestResponseEvent;
import com.torsavia.hijikatakun.PrefManager;
import com.torsavia.hijikatakun.R;
import com.torsavia.hijikatakun.Users.UserLoginActivity;
import com.torsavia.hijikatakun.Users.UserRegistActivity;
import com.torsavia.hijikatakun.util.IabHelper;
import com.torsavia.hijikatakun.util.IabResult;
import com.torsavia.hijikatakun.util.Inventory;
import com.torsavia.hijikatakun.util.SkuDetails;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    Context con;
    /**
     * SKU details from the most recent inventory query; set to null when that query fails.
     */
    SkuDetails coma4Detail;
    /**
     * Created anew on every purchase restore; getGooglePlayItemData uses it only after startSetup
     * has reported success.
     */
    IabHelper mIabHelper;
    String payload;
    AlertDialog accountDialog, restoreDialog, purchaseRestoreDialog;
    /**
     * The default bus; this activity receives RequestResponseEvent through it only while it is
     * registered.
     */
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * The account entry, whose summary onStart rewrites to show the login state or the lack of a
     * connection.
     */
    Preference account;
    ProgressDialog progress = null;
    RequestManager requestManager;
    /**
     * Holds only the latest dialog, because startProgress overwrites it; dismissProgressView
     * closes whichever dialog is current.
     */
    private ProgressDialog mProgress;
    private int restoreState;
    private Date restoreDate;

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell a failure from a real code
     * of 0.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The findViewById calls below depend on this layout supplying navBarTitle and backButton.
        setContentView(R.layout.pref_layout);
        addPreferencesFromResource(R.xml.pref_general);

        TextView title = (TextView) findViewById(R.id.navBarTitle);
        title.setText("設定");
        Button backButton = (Button) findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });

        con = this;

        //アカウント選択ダイアログ
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("アカウント設定");
        ad.setMessage("新規登録 / ログイン 選択してください");
        // Both buttons open their user screen with the NAV extra set to true, matching every other
        // navigation intent on this screen.
        ad.setPositiveButton("ログイン", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);
                intent.putExtra("NAV", true);
                startActivity(intent);
            }
        });
        ad.setNegativeButton("新規登録", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getApplicationContext(), UserRegistActivity.class);
                intent.putExtra("NAV", true);
                startActivity(intent);
            }
        });
        ad.setCancelable(true);
        // The dialog is created once here and reused on every tap of the account entry.
        accountDialog = ad.create();
        Preference myPref = findPreference("account");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ParseUser user = ParseUser.getCurrentUser();
                if (user == null) {//ログインしてない
                    accountDialog.show();
                } else {//ログインしている
                    Intent intent = new Intent(getApplicationContext(), UserLoginActivity.class);
                    intent.putExtra("NAV", true);
                    startActivity(intent);
                }
                // Returning false leaves the click unconsumed, so default preference handling
                // still runs.
                return false;
            }
        });

        Preference billedPref = findPreference("billed");
        billedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When the network check fails, the screen is not opened.
                if (!NetworkManager.check(SettingsActivity.this,true)) return false;
                Intent intent = new Intent(getApplicationContext(), BilledItemActivity.class);
                intent.putExtra("NAV", true);
                startActivity(intent);
                return false;
            }
        });


        findPreference("contents_restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A restore always starts at case 1; cases 2 and 3 are started from
                // onEventMainThread as each response arrives.
                contentsRestore(1);
                return false;
            }
        });
        findPreference("purchase_restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                purchaserestoreStart();
                return false;
            }
        });

        Preference version = findPreference("version");
        // For example, a version name of 1.2 and a version code of 5 give the summary
        // "Ver:1.2(5)".
        version.setSummary("Ver:"+getVersionName(this) + "(" + String.valueOf(getVersionCode(this))+ ")");
        account = findPreference("account");
        requestManager = new RequestManager();
        restoreState = 1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is sent on every start, including returns from other screens.
        Tracker t = ((HijikatakunApplication) this.getApplication()).getTracker();
        t.setScreenName("設定画面");
        t.send(new HitBuilders.AppViewBuilder().build());

        // When offline, the summary shows the no-connection text and the account fetch is skipped.
        if (!NetworkManager.check(this, true)) {
            account.setSummary("通信不可 未取得");
            return;
        }

        //アカウント取得
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {//ログインしている
            startProgress("アカウント情報取得..");
            // Refreshes the current user from the server; the callback dismisses the progress
            // dialog opened just before, whether or not the fetch succeeded.
            user.fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    dismissProgressView();
                    if (e == null) {
                        // An unverified email adds a suffix to the username rather than hiding it.
                        if (user.getBoolean("emailVerified")) {
                            account.setSummary(user.getUsername());
                        } else {
                            account.setSummary(user.getUsername() + "(Email未確認)");
                        }
                    } else {
                        showToast("取得できませんでした", Toast.LENGTH_LONG, SettingsActivity.this);
                    }
                }
            });
        } else {
            account.setSummary("未ログイン");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Because registration lasts only while the activity is resumed, a response that arrives
        // after the user leaves mid-restore is not delivered here, and the chain stops there.
        eventBus.register(this);
    }

    //画面遷移が発生したらイベントバスの登録を解除
    @Override
    protected void onPause() {
        eventBus.unregister(this);
        super.onPause();
    }

    /**
     * caseNum selects the content kind, as the progress messages show: 1 is comics, 2 is
     * characters and 3 is wallpapers. Each call sends its own analytics event and opens its own
     * progress dialog.
     */
    public void contentsRestore(int caseNum) {//1からcasenum順番に
        if (!NetworkManager.check(this, true)) return;

        Tracker t = ((HijikatakunApplication) this.getApplication()).getTracker();
        t.setScreenName("設定画面");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("データリストア")
                .setAction("リストア開始")
                .build());

        //リクエスト発行
        if (caseNum == 1) {
            startProgress("4コマ取得中..");
        } else if (caseNum == 2) {
            startProgress("キャラ取得中..");
        } else if (caseNum == 3) {
            startProgress("壁紙取得中..");
        }

        //2015年1月1日以降のデータを全て取得
        PrefManager pref = new PrefManager();
        // The start date is fixed, so every call requests all data since that date, whatever was
        // synced before.
        Date date = pref.stringToDate("2015/01/01 00:00:00");
        String uri = requestManager.buildUri(caseNum, date);//リクエストフラグ指定
        // This tag must equal the string checked in onEventMainThread, or the response is ignored
        // and the progress dialog stays open.
        requestManager.requestServer("SettingActivity.contentsRestore", caseNum, uri);//リストア操作中判別IDと共にリクエスト
    }


    /**
     * Named for EventBus main-thread delivery, so UI work here is made on the main thread. Events
     * with any other tag are ignored. For example, a successful response with contentType 1 calls
     * contentsRestore(2); its response calls contentsRestore(3); that response calls complete().
     * Any other contentType only dismisses the progress dialog.
     */
    public void onEventMainThread(RequestResponseEvent requestResponseEvent) {
        if (!requestResponseEvent.tag.equals("SettingActivity.contentsRestore")) return;
        dismissProgressView();
        if (requestResponseEvent.error == null) {
            switch (requestResponseEvent.contentType) {
                case 1:
                    Logger.d("4コマリストア完了！");
                    contentsRestore(2);//キャラリクエストを始める
                    break;
                case 2:
                    Logger.d("キャラリストア完了！");
                    contentsRestore(3);//壁紙リクエストを始める
                    break;
                case 3:
                    Logger.d("壁紙リストア完了！");
                    //Fav同期
                    complete();
                    break;
            }
        } else {
            // An error ends the chain: the later content kinds are not requested and favourites
            // are not synced.
            recieveErrorDialog(requestResponseEvent.error);
        }
    }

    public void purchaserestoreStart() {
        PrefManager pref = new PrefManager();
        // When the content is already unlocked, billing is not set up at all and a dialog says so.
        boolean isUnLock = pref.checkDefaultContentsUnlock(false);
        if (!isUnLock) {
            mIabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            mIabHelper.enableDebugLogging(true);
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Logger.d("課金処理セットアップが失敗しました: " + result);
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle("課金処理エラー")
                                .setMessage("セットアップに失敗しました。\n" + result)
                                .setPositiveButton("OK", null)
                                .show();
                    } else {//成功して商品情報取得
                        // The inventory is queried only after a successful setup, since the query
                        // needs a ready helper.
                        getGooglePlayItemData();
                    }
                }
            });
        } else {
            new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle("課金済みです")
                    .setMessage("既にアンロックされています")
                    .setPositiveButton("OK", null)
                    .show();
        }

    }

    public void getGooglePlayItemData() {

        //====================
        // ▼商品情報取得
        //====================

        List<String> additionalSkuList = new ArrayList<String>();
        // Only this one SKU is requested, and it is the same ID checked in the result below.
        additionalSkuList.add("com.torsavia.hijikatakun.item_coma4unlock");

        // Passing true asks for the details of the listed SKUs as well as the owned purchases.
        mIabHelper.queryInventoryAsync(true, additionalSkuList,
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            // Handle failure
                            // 認可が得られなかった
                            coma4Detail = null;
                            new AlertDialog.Builder(SettingsActivity.this)
                                    .setTitle("課金情報取得エラー")
                                    .setMessage("課金情報取得できませんでした\n" + result.toString())
                                    .setPositiveButton("OK", null)
                                    .show();
                            Logger.d("課金アイテム情報取得エラー:" + result.toString());
                            return;
                        } else {
                            coma4Detail = inv.getSkuDetails("com.torsavia.hijikatakun.item_coma4unlock");
                            // When details are missing, the method returns without any message to
                            // the user.
                            if (coma4Detail == null) return;
                            Logger.d("課金アイテム情報取得成功:" + coma4Detail.toString());
                            if (inv.hasPurchase("com.torsavia.hijikatakun.item_coma4unlock")) {
                                // A purchase state of 0 means purchased; for any other state
                                // nothing happens and no message appears.
                                if (inv.getPurchase("com.torsavia.hijikatakun.item_coma4unlock").getPurchaseState() == 0) {
                                    unlockComa4Contents();
                                }
                            } else {
                                showToast("未購入のようです", Toast.LENGTH_LONG, SettingsActivity.this);
                            }
                        }
                    }
                });
    }

    public void unlockComa4Contents() {
        PrefManager pref = new PrefManager();
        // Records the unlock locally, so the next purchase restore finds it and skips billing.
        pref.set4ComaUnLock(true, false);
        showToast("課金リストア完了", Toast.LENGTH_LONG, this);
    }

    /**
     * The final step of content restore; its progress dialog replaces the one just dismissed by
     * onEventMainThread.
     */
    public void complete() {
        ComicDbManager manager = new ComicDbManager();

        startProgress("Fav同期中..");
        manager.syncFavNonBlocking(new ComicDbManager.ComicDbManagerListener() {
            @Override
            public void onFavSyncComplete() {
                dismissProgressView();
                showToast("リストア完了！", Toast.LENGTH_SHORT, SettingsActivity.this);
            }

            @Override
            public void onFavSyncCountError(ParseException e) {
                dismissProgressView();
                // A null exception closes the progress dialog without showing an error.
                if (e == null) return;
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Fav同期エラー")
                        .setMessage(ParseUtil.getErrorMessage(e) + "\n中断します")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }

            @Override
            public void onFavSyncError(ParseException e) {
                dismissProgressView();
                if (e == null) return;
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle("Fav同期エラー")
                        .setMessage(ParseUtil.getErrorMessage(e) + "\n中断します")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    private boolean isUIThread() {
        Thread currentThread = Thread.currentThread();
        Thread mainThread = getMainLooper().getThread();
        return currentThread.equals(mainThread);
    }

    /**
     * Cancelable, so the user can dismiss the spinner while the request or sync goes on.
     */
    public void startProgress(String msg) {
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(msg);
        mProgress.setCancelable(true);
        mProgress.show();
    }


    public void dismissProgressView() {
        mProgress.dismiss();
    }

    public void showToast(String mes, int len, Context con) {
        Toast.makeText(con, mes, len).show();
    }

    /**
     * A null networkResponse gives errNo 0, so the generic message is kept. For example, 503 maps
     * to the server-busy text, while 500 falls through to the generic "ネットワークエラー".
     */
    public String volleyRequestErrorMessage(VolleyError volleyError) {
        // 応答のないエラー(接続不可など)は汎用メッセージ
        int errNo = volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : 0;
        String message = "ネットワークエラー";
        switch (errNo) {
            case 400:
                message = "ネットワークエラー(400)";
                break;
            case 404:
                message = "ネットワークエラー(404)";
                break;
            case 408:
                message = "タイムアウトエラー(408)";
                break;

            case 503:
                message = "サーバーなまら混み中..(503)";
                break;
        }
        return message;
    }

    /**
     * A null error shows only the abort text; otherwise the mapped network message is placed
     * before it.
     */
    public void recieveErrorDialog(VolleyError volleyError) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("受信エラー");
        if (volleyError == null) {
            ad.setMessage("中断します");
        } else {
            String message = volleyRequestErrorMessage(volleyError);
            ad.setMessage(message + "\n中断します");
        }
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.show();
    }
}
