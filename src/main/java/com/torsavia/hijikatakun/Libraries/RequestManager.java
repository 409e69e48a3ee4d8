/*
 * Fetches content lists from the server with Volley and stores them through the database manager
 * for each content type. There are two entry paths. requestServer reports by posting a
 * RequestResponseEvent on the default EventBus, and requestServerData reports through a
 * RequestManagerListener. On both paths the body is parsed into its "result" array, written by
 * updateDatabase and recorded as a refresh date in PrefManager before success is reported. Content
 * types 1 to 4 select the comic, character, wallpaper and book endpoints and managers. The request
 * queue is static, so every instance shares it, and reqCancel cancels everything in it.
 */
package com.torsavia.hijikatakun.Libraries;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torsavia.hijikatakun.Characters.CharacterDbManager;
import com.torsavia.hijikatakun.DbManagers.BookDbManager;
import com.torsavia.hijikatakun.DbManagers.ComicDbManager;
import com.torsavia.hijikatakun.DbManagers.WallpaperDbManager;
import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.PrefManager;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    /**
     * Created lazily by whichever request method runs first, and that call decides the context and
     * the MyHurlStack it is built with.
     */
    static RequestQueue queue;
    /**
     * Spinner dialog created by showProgress and released by dismisProgress.
     */
    ProgressDialog progress;

    /**
     * Used by the requestServerData callbacks and by dbError, and replaced on every
     * requestServerData call.
     */
    private RequestManagerListener _requestManagerListener;

    Activity con;
    boolean isRestore = false;
    private final EventBus eventBus = EventBus.getDefault();

    public void setListener(RequestManagerListener listener) {
        this._requestManagerListener = listener;
    }

    public void setContext(Activity con) {
        this.con = con;
    }

    public void setRestoreMode(boolean isRestore) {
        this.isRestore = isRestore;
    }

    /**
     * onStateComplete receives the count of new records returned by updateDatabase.
     * onRequestErrorResponse receives either the Volley error or a ParseError for a body without a
     * "result" array. onDbError is relayed through dbError.
     */
    public interface RequestManagerListener {
        void onStateComplete(int newDataNum);
        void onRequestErrorResponse(VolleyError error);
        void onDbError(String table, JSONException e);
    }

    /**
     * Base endpoints returned by getUrl for content types 1 to 4, and buildUri adds the
     * lastDatetime query to them.
     */
    static final String URL_COMIC = "http://content.example/system/v6/coma4/";
    static final String URL_CHARACTER = "http://content.example/system/v6/chara/";
    static final String URL_WALLPAPER = "http://content.example/system/v6/wall/";
    static final String URL_BOOK = "http://content.example/system/v6/book/";

    /**
     * Appends the date, formatted by dateToString, as lastDatetime to the base endpoint for
     * reqType. Uri.Builder percent-encodes the slashes, the space and the colons of the yyyy/MM/dd
     * HH:mm:ss text.
     */
    public String buildUri(int reqType, Date lastUpdateDate) {
        String url = getUrl(reqType);

        // 表示基準となる最終更新日時の指定（このパラメータで取得を行います）
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("lastDatetime", dateToString(lastUpdateDate));

        // URI構築
        String uri = builder.build().toString();
        Logger.d("URI=" + uri);
        return uri;
    }

    /**
     * 日付を文字列に変換
     * @param date 日付
     * @return yyyy/MM/dd HH:mm:ss形式文字列
     */
    public String dateToString(Date date) {
        // A fresh formatter is built on every call and formats in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * The tag and contentType are echoed into the posted event so subscribers can tell responses
     * apart. The url is used exactly as given, so the caller builds it, for example with buildUri.
     */
    public void requestServer(final String tag, final int contentType, String url) {
        // One queue, and so one set of worker threads, serves every request.
        if (queue == null) queue = Volley.newRequestQueue(HijikatakunApplication.getInstance().getApplicationContext(), new MyHurlStack(con));

        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d(response);
                JSONArray jsonArray = stringToJSONArray(response);
                // A body that is not the content list is an error, and no refresh date is stored.
                if (jsonArray == null) {
                    eventBus.post(new RequestResponseEvent(tag, contentType, null, new ParseError()));
                    return;
                }
                updateDatabase(contentType, jsonArray);
                // The refresh date is stored only after the database update, so a rejected body
                // leaves the previous date in place.
                new PrefManager().setRefreshNowDate(contentType);
                // On success the raw body travels in the event under the key "response".
                HashMap map = new HashMap();
                map.put("response", response);
                eventBus.post(new RequestResponseEvent(tag, contentType, map, null));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(error.toString());
                // Error events carry a null response map.
                eventBus.post(new RequestResponseEvent(tag, contentType, null, error));
            }
        });

        // リクエストのタイムアウト時間設定（時間／リトライ）
        req.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
        // With the policy above, Volley makes a single 20-second attempt and no retries, so the
        // backoff multiplier never takes effect.
        queue.add(req);
    }

    /**
     * Stores the listener, then requests the URI built from reqType and date. On success the
     * listener receives the number of new records. On a Volley error it receives the error, and
     * then every queued request is cancelled.
     */
    public void requestServerData(final int reqType, Date date, RequestManagerListener listener) {
        _requestManagerListener = listener;

        // This path builds the queue from the Activity set by setContext rather than from the
        // application context.
        if (queue == null) queue = Volley.newRequestQueue(con, new MyHurlStack(con));

        String uri = buildUri(reqType, date);
        StringRequest req = new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonArray = stringToJSONArray(response);
                if (jsonArray == null) {
                    _requestManagerListener.onRequestErrorResponse(new ParseError());
                    return;
                }
                int newDataNum = updateDatabase(reqType, jsonArray);
                new PrefManager().setRefreshNowDate(reqType);
                _requestManagerListener.onStateComplete(newDataNum);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(error.toString());
                _requestManagerListener.onRequestErrorResponse(error);
                // The queue is shared, so this also cancels requests queued through requestServer
                // or by other instances.
                reqCancel();
            }
        });

        // リクエストのタイムアウト時間設定（時間／リトライ）
        req.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
        queue.add(req);
    }

    /**
     * The filter accepts every request, so all pending requests are cancelled. Nothing happens if
     * no queue has been created yet.
     */
    public static final void reqCancel() {
        if(queue != null){
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Expects an object with a "result" array, for example {"result":[...]}. A bare array, a
     * missing key or malformed JSON is logged and yields null, which callers treat as an error.
     */
    public JSONArray stringToJSONArray(String response) {
        JSONArray jsonArray;
        try {
            JSONObject jsonObject = new JSONObject(response);
            jsonArray = jsonObject.getJSONArray("result");
        } catch (JSONException e) {
            Logger.d("JsonArray パーサーエラー");
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * Passes the array to the manager for reqType and returns the count that manager reports. Any
     * other type writes nothing and returns 0.
     */
    public int updateDatabase(int reqType, JSONArray jsonArray) {
        int newDataNum = 0;
        switch(reqType){
            case 1:
                ComicDbManager cdbm = new ComicDbManager();
                newDataNum = cdbm.jsonArrayToDataBase(jsonArray);
                break;
            case 2:
                CharacterDbManager chdbm = new CharacterDbManager();
                newDataNum = chdbm.jsonArrayToDataBase(jsonArray);
                break;
            case 3:
                WallpaperDbManager wldbm = new WallpaperDbManager();
                newDataNum = wldbm.jsonArrayToDataBase(jsonArray);
                break;
            case 4:
                BookDbManager bdbm = new BookDbManager();
                newDataNum = bdbm.jsonArrayToDataBase(jsonArray);
                break;
            default:
        }
        return newDataNum;
    }

    /**
     * Forwards to the current listener, so a listener must already be set through setListener or
     * requestServerData.
     */
    public void dbError(String table, JSONException e) {
        _requestManagerListener.onDbError(table, e);
        return;
    }

    private void showProgress() {
        // Builds a new dialog on the Activity held in con each time it is called.
        progress = new ProgressDialog(con);
        progress.setMessage("処理中...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
    }

    private void dismisProgress() {
        // Assumes showProgress ran first, because progress is null otherwise.
        progress.dismiss();
        progress = null;
    }

    /**
     * With no network response, as on a timeout or a failed connection, the result is the generic
     * text. Otherwise the status code is looked up: 503 gives its own message, while an unlisted
     * code such as 500 gives the generic text with no code appended.
     */
    public String volleyRequestErrorMessage(VolleyError e) {
        // タイムアウトや接続不可の場合はレスポンスが無い
        if (e.networkResponse == null) {
            return "ネットワークエラー";
        }
        String msg;
        switch (e.networkResponse.statusCode) {
            case 503:
                msg = "サーバーなまら混み中..(503)";
                break;
            case 404:
                msg = "ネットワークエラー(404)";
                break;
            case 400:
                msg = "ネットワークエラー(400)";
                break;
            case 408:
                msg = "タイムアウトエラー(408)";
                break;
            default:
                msg = "ネットワークエラー";
        }
        return msg;
    }

    /**
     * Types 1 to 4 map to their endpoints, and any other value returns null.
     */
    public String getUrl(int reqType) {
        String url = null;
        switch(reqType){
            case 1:
                url = URL_COMIC;
                break;
            case 2:
                url = URL_CHARACTER;
                break;
            case 3:
                url = URL_WALLPAPER;
                break;
            case 4:
                url = URL_BOOK;
                break;
            default:
        }
        return url;
    }


}
