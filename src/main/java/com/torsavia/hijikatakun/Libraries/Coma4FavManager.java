/*
 * Keeps the user's favourites list in the local comic database in step with one "favs" record on
 * the server, and reports each outcome as a RequestFavEvent on the default EventBus. syncFav
 * stores the user and tag, then favProcessState runs a small state machine: fetch the record; if
 * none exists, upload the local list as a new record; otherwise compare the local update date from
 * PrefManager with the record's "lastUpdate" and either upload, download or finish. Server calls
 * run in the background, so results arrive only through posted events carrying the caller's tag
 * and the reached state.
 */
package com.torsavia.hijikatakun.Libraries;

import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.PrefManager;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Coma4FavManager
{
    public static final int FavState_GET_FAVS                  = 1;   // Parseからお気に入りの同期状態を取得
    public static final int FavState_CHECK_SYNCTIME            = 2;   // タイムスタンプを比べて、ローカルが新しい場合uploadFavLocalToParse(objectId)を、
                                                                     // Parseの方が新しい場合 downloadParseFavToLocalDB(obj)を呼ぶ

    public static final int FavState_UPLOAD_FAVS               = 3;   // ローカルからParseへアップロード
    public static final int FavState_LOCALSAVE_FAVS            = 4;   // Parseのお気に入りをローカルへ保存
    public static final int FavState_FIRST_UPLOAD_FAVS         = 5;   // Parseのお気に入り保存クラスへ新規アップロード
    public static final int FavState_DOWNLOAD_FAVS             = 6;   // Parseからお気に入りを取得しローカルへ保存


    /**
     * Posted when no user is given or when the two update dates lie within 5 seconds of each
     * other; favProcessState itself takes no action for it.
     */
    public static final int FavState_COMPLETE      = 100;  // いずれかの処理が完了

    public static final int FavState_FAIL         = -900; // 失敗
    /**
     * Set by syncFav and copied into every posted event so subscribers can tell which request a
     * reply belongs to; a later syncFav call overwrites it.
     */
    public String tag = null;

    // ユーザとお気に入り
    private ParseUser user;

    //　テスト用パラメータ
    public ParseObject testReturnObj = null;
    /**
     * The test fields record what the fetch returned so a test can inspect it.
     */
    public ParseException testReturnError = null;
    /**
     * When true, getRemoteFav stops after the fetch and posts the state it would have moved to,
     * without uploading or comparing.
     */
    boolean isTest = false;

    // イベントバス
    private final EventBus eventBus = EventBus.getDefault();
    private final ComicDbManager comicDbManager = new ComicDbManager();

    // コンストラクタ ----------------------------------------------------------------------------
    public Coma4FavManager() { }

    /**
     * With a null user the method posts COMPLETE at once and leaves user and tag unchanged, so no
     * server work starts.
     */
    public void syncFav(String t, ParseUser parseUser)
    {
        if(parseUser == null)
        {
            Logger.d("Parseユーザーが作られていません。Fav同期キャンセルします");
            // ユーザーが無ければ同期せずに返す
            eventBus.post(new RequestFavEvent(t, FavState_COMPLETE, null,null));

            return;
        }
        user = parseUser;
        tag = t;
        favProcessState(FavState_GET_FAVS,null ,null);
    }


    // 処理フロー お気に入り同期
    public void favProcessState(int state, ParseObject obj, ParseException e)
    {
        // ユーザのお気に入り情報を取得し、その後、ローカル情報と比較し最新のもの受け取る
        if(state == FavState_GET_FAVS)
        {
            getRemoteFav(user);
            // FavState_CHECK_SYNCTIMEへ移る
        }
        // お気に入り同期のタイミングをチェックし、処理をフラグを立て直す
        else if(state == FavState_CHECK_SYNCTIME)
        {
            // A positive difference means the local copy is newer.
            long diff = diffFavSyncTime(obj);

            // The ±5000 ms band absorbs small clock gaps: local 12:00:10 against remote 12:00:00
            // gives 10000 and uploads, while a 3000 ms gap in either direction just posts
            // COMPLETE.
            if(diff > 5000)
                // ローカル情報が新しいため、ローカルをUPLOADする用処理
                favProcessState(FavState_UPLOAD_FAVS, obj,  null);
            else if(diff < -5000)
                // Parse上が新しいため、ローカルへDOWNLOADする用処理
                favProcessState(FavState_LOCALSAVE_FAVS, obj,  null);

            else // 時間がほぼ同じ ＝ 完了
                eventSuccess(tag, FavState_COMPLETE, null);
        }

        // ローカル情報(新しい)をParseへアップロード
        else if(state == FavState_UPLOAD_FAVS)
        {
            // Only the record's id is passed on; the upload fetches the record again before
            // writing to it.
            uploadFavLocalToParse(obj.getObjectId());
        }
        // Parseのお気に入り情報をローカルへセーブ
        else if(state == FavState_LOCALSAVE_FAVS)
        {
            downloadParseFavToLocalDB(obj);
        }
        // お気に入り新規アップロード
        else if(state ==FavState_FIRST_UPLOAD_FAVS)
        {
            uploadFirstFavLocalToParse(user);
        }
        else if(state == FavState_FAIL)
        {
            // Only the FAIL branch uses e; states not listed here, such as DOWNLOAD_FAVS or
            // COMPLETE, fall through with no effect.
            eventError(tag, FavState_FAIL, e);
        }
    }
    // -----------------------------------------------------------
    // イベント用ヘルパーメソッド
    // -----------------------------------------------------------
    public void eventSuccess(String t, final int state, ParseObject obj)
    {
        eventBus.post(new RequestFavEvent(t, state, obj, null));
    }

    public void eventError(String t, final int state, ParseException e)
    {
        eventBus.post(new RequestFavEvent(t, state, null, e));
    }

    // ローカルとParseのお気に入り同期時間の差を算出
    public long diffFavSyncTime(ParseObject obj)
    {
        // A null local timestamp would throw in differenceMillis, which dereferences d1 without a
        // check.
        PrefManager pref = new PrefManager();
        // The local date comes from shared preferences and is updated by every upload or download.
        Date favUpdate = pref.getFavUpdateDate();

        // A record without "lastUpdate" yields null, which differenceMillis counts as 0 ms, so the
        // local copy then looks newer and is uploaded.
        Date remoteFavUpdate = obj.getDate("lastUpdate");

        // 日付の差を求める
        long result = differenceMillis(favUpdate, remoteFavUpdate);

        return result;
    }

    // Parseからお気に入り情報を受け取る
    public void getRemoteFav(ParseUser user)
    {
        // Records are matched by the "user" pointer that uploadFirstFavLocalToParse writes.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("favs");
        query.whereEqualTo("user", user);

        query.findInBackground(new FindCallback<ParseObject>() {

            public void done(List<ParseObject> objList, ParseException e) {
                if (e == null) {
                    // お気に入り情報がない(まだ作られていない)場合は、ローカルのお気に入りをアップロード
                    if(objList.size() == 0) {
                        // ローカルお気に入りをアップロード
                        Logger.d("Fav情報がまだ作成されていません。ローカルFavをアップロードします");

                        // test用
                        if(isTest)
                        {
                            testReturnObj = null;
                            eventSuccess(tag, FavState_FIRST_UPLOAD_FAVS, null);
                            return;
                        }

                        // No record yet means this user has never synced, so the local list
                        // becomes the first server copy.
                        favProcessState(FavState_FIRST_UPLOAD_FAVS, null, null);

                    }
                    else
                    {
                        // お気に入り情報を取得成功
                        ParseObject obj = objList.get(0);
                        // If several records match, only the first one returned is compared and
                        // updated.
                        Logger.d("Fav取得成功！" + obj.toString());

                        // test用
                        if(isTest)
                        {
                            testReturnObj = obj;
                            eventSuccess(tag, FavState_CHECK_SYNCTIME,obj);
                            return;
                        }

                        // The found record goes on to the date comparison, which picks upload,
                        // download or completion.
                        favProcessState(FavState_CHECK_SYNCTIME, obj, null);
                    }
                } else {
                    // test用
                    Logger.d("Parse側 Fav情報取得エラー" + e.getLocalizedMessage());
                    if(isTest)
                    {
                        testReturnError = e;
                        eventError(tag, FavState_FAIL, e);
                        return;
                    }
                    favProcessState(FavState_FAIL,null, e); // 失敗
                }
            }
        });
    }


    // FavのParse上からローカルDBへダウンロードし保存
    public void downloadParseFavToLocalDB(ParseObject obj)
    {
        // お気に入りをローカルへダウンロード
        ArrayList<Integer> favsObj = (ArrayList<Integer>) (List<?>) obj.getList("favs");

        // The local database receives the server's list together with its update date.
        comicDbManager.saveParseSideFavList(favsObj,obj.getDate("lastUpdate"));

        // SharedPrefへ更新日時を保存
        PrefManager pref = new PrefManager();
        // Storing the server's date locally makes the next comparison come out near zero, so an
        // unchanged record is not fetched back again.
        pref.setFavUpdateNow(obj.getDate("lastUpdate"));
        eventSuccess(tag,Coma4FavManager.FavState_DOWNLOAD_FAVS, obj);

    }


    // ローカルからParseへお気に入り情報をアップロード
    public void uploadFavLocalToParse(String objectId)
    {
        // The tag is copied into a final local so the callbacks below can reach it and post the
        // tag current at call time even if syncFav runs again meanwhile.
        final String eventTag = tag;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("favs");

        query.getInBackground(objectId, new GetCallback<ParseObject>()
        {

            public void done(ParseObject object, ParseException e)
            {
                // お気に入り取得成功
                if (e == null) {

                    // 一気に更新 --------------------------------------
                    // お気に入り配列をローカルDBから取得
                    ComicDbManager comicDbManager = new ComicDbManager();
                    final ArrayList<Integer> favsObj = comicDbManager.getFavArray();
                    // 更新日時を準備
                    PrefManager pref = new PrefManager();
                    // The stored local update date is refreshed and read back, so the local
                    // setting and the server's "lastUpdate" hold the same value after a successful
                    // save.
                    pref.setFavUpdateNow(null);
                    Date favUpdate = pref.getFavUpdateDate();

                    // Parseにアップロード ----------------------
                    object.put("favs", favsObj);
                    object.put("lastUpdate", favUpdate);
                    // Success and failure are both reported with the UPLOAD_FAVS state; the
                    // event's error field tells them apart, whereas a failed fetch above reports
                    // FAIL.
                    object.saveInBackground(new SaveCallback() {

                        public void done(ParseException e) {
                            if (e == null) {
                                Logger.d("Fav ローカル→Parseアップロード完了");

                                eventSuccess(eventTag, Coma4FavManager.FavState_UPLOAD_FAVS, object);
                            } else {
                                Logger.d("Fav ローカル→Parseアップロード失敗 " + e.getLocalizedMessage());
                                eventError(eventTag, Coma4FavManager.FavState_UPLOAD_FAVS, e);
                            }
                        }
                    });
                    // -----------------------------------
                } else {
                    Logger.d("Fav ローカル→Parseアップロード　Parse側Fav取得失敗 " + e.getLocalizedMessage());
                    eventError(eventTag,Coma4FavManager.FavState_FAIL, e);

                }
            }
        });
    }



    // ニューユーザーサインアップ直後のfavs初回アップロード用
    public void uploadFirstFavLocalToParse(ParseUser user)
    {
        // Copied into a final local so the save callback can post it.
        final String eventTag = tag;
        // 一気に更新 --------------------------------------
        // お気に入り配列をローカルDBから取得
        // 更新日時を準備
        PrefManager pref = new PrefManager();

        pref.setFavUpdateNow(null);
        Date favUpdate = pref.getFavUpdateDate();

        ArrayList<Integer> favsObj = comicDbManager.getFavArray();
        // Parseにアップロード ----------------------
        final ParseObject object = new ParseObject("favs");

        object.put("favs", favsObj);
        // The user pointer is what getRemoteFav queries on, so without it later syncs would not
        // find this record.
        object.put("user", user);
        object.put("lastUpdate", favUpdate);
        // Success and failure both use FIRST_UPLOAD_FAVS, told apart by the event's error field.
        object.saveInBackground(new SaveCallback() {

            public void done(ParseException e) {
                if (e == null) {
                    Logger.d("Fav ローカル→Parse 新規アップロード完了");
                    eventSuccess(eventTag, Coma4FavManager.FavState_FIRST_UPLOAD_FAVS, object);
                } else {
                    Logger.d("Fav ローカル→Parse 新規アップロード失敗 " + e.getLocalizedMessage());
                    eventError(eventTag,Coma4FavManager.FavState_FIRST_UPLOAD_FAVS, e);
                }
            }
        });
        // -----------------------------------
    }


    // 二つの日時の差をミリ秒で返す(d2がnullなら0として扱う)
    public static long differenceMillis(Date d1, Date d2){
        // d1 must not be null.
        long diff = (d1.getTime() - (d2 != null ? d2.getTime() : 0));

        // The result is d1 minus d2 in milliseconds: d1 at 10:00:05 and d2 at 10:00:00 gives 5000,
        // and a null d2 returns d1's full epoch time.
        return diff;
    }
}
