/*
 * Base class for the app's per-table SQLite access: subclasses set tableName and imageTableName
 * and override insertData and updateData, while this class supplies the upsert flow, the
 * JSON-to-row conversion the subclasses share, and queries for the newest stored values.
 * jsonArrayToDataBase walks a JSON array and sends each object through updateDataRow, which calls
 * exists to choose between update and insert. Every query method opens its own connection into the
 * shared db field and closes it before returning, so no method can rely on a connection left open
 * by an earlier one.
 */
package com.torsavia.hijikatakun.DbManagers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torsavia.hijikatakun.HijikatakunApplication;
import com.torsavia.hijikatakun.Libraries.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBManager {
    /**
     * Each instance builds its own helper from the application context, so subclasses and nested
     * managers each hold a separate helper for the same database file.
     */
    public DbHelper dbHelper = new DbHelper(HijikatakunApplication.getInstance().getApplicationContext());
    public DBManager _dbManagerListener;
    public SQLiteDatabase db;
    public String tableName;
    public String imageTableName;
    /**
     * Only opens the connection; close() needs checkdb or another opening method to have set db
     * first, since db starts as null.
     */
    public void checkdb() {
        this.db = this.dbHelper.getWritableDatabase();
    }

    public void close(){
        this.db.close();
    }
        // 主キーからレコード有無確認 => レコードid
    public int exists(String postId) {
        int rtn = -1;
        boolean exist = true;
        this.db = this.dbHelper.getWritableDatabase();
        Cursor cursor = this.db.rawQuery("select id from " + this.tableName +  " where postid=?", new String[]{postId});
        // With no matching row the result stays -1; if several rows share the postid, the id of
        // the first row returned is used.
        exist = cursor.getCount() > 0;
        cursor.moveToFirst();
        if (exist) rtn = cursor.getInt(0);
        cursor.close();
        this.db.close();
        return rtn;
    }

    /**
     * Returns 0 after an update, 1 after an insert, and -1 when the JSON has no readable postId,
     * in which case nothing is written.
     */
    public int updateDataRow (JSONObject json){
        int rtn = -1;
        try {
            String postId = json.getString("postId");
            int rowExist = exists(postId);

        // exists returns -1 for a missing row, so any positive id means the row is already stored.
        if (rowExist > 0) {
            rtn = 0;
            updateData(rowExist, json);
        }else{
            rtn = 1;
            insertData(json);
        }

        } catch (JSONException e) {
        }
        return rtn;
    }

    public void insertData(JSONObject json) {
    }

    public void updateData(int rowId, JSONObject json) {
    }

        //ミリ秒いらないISO=>unixtime
    public Long isoStringToUnixtime(String isoDate){
        // The division loses nothing because this format carries no milliseconds; for example
        // "2016-03-01T12:00:00+09:00" gives 1456801200000 ms and so 1456801200 s.
        Long unixtime = isoStringToDatetime(isoDate).getMillis()/1000;
        return  unixtime;
    }

        //ミリ秒いらないISO=>DateTime
    public DateTime isoStringToDatetime(String isoDate){
        // dateTimeNoMillis needs a full date, time and offset with no fraction of a second; any
        // other string makes parseDateTime throw IllegalArgumentException, which the callers here
        // do not catch.
        DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
        DateTime datetime = fmt.parseDateTime(isoDate);
        return  datetime;
    }

        //Jsonに共通次項の値をput
    public ContentValues jsonToBaseValues(JSONObject json){
        // Builds the columns common to every content table, with dates stored as Unix seconds; if
        // any key is missing or has the wrong type, the whole result is null rather than partial.
        ContentValues ret = new ContentValues();
        try {
            ret.put("postid", json.getInt("postId"));
            ret.put("publish_status", json.getString("publishStatus"));
            ret.put("date_publish", isoStringToUnixtime(json.getString("timePublish")));
            ret.put("date_modified", isoStringToUnixtime(json.getString("timeModified")));
            ret.put("content_number", json.getInt("contentNumber"));
            ret.put("title", json.getString("title"));
            ret.put("d_order", json.getInt("order"));
        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            ret = null;
        }
        return ret;
    }

    /**
     * 画像のJsonをset
     */
    public ContentValues jsonToImageValues(JSONObject json, long parentId) {
        // parentId becomes content_id, which links the image to its parent row; title is optional,
        // but a missing content or order makes the result null.
        ContentValues ret = new ContentValues();
        try {
            ret.put("content_id", parentId);
            if (json.has("title")) ret.put("title", json.getString("title"));
            ret.put("content", json.getString("content"));
            ret.put("d_order", json.getInt("order"));
        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            ret = null;
        }
        return ret;
    }

    public long jsonToPostId(JSONObject json) {
        long ret;
        try {
            // getInt widens into the long; -1 marks a missing or non-numeric postId.
            ret = json.getInt("postId");
        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            ret = -1;
        }
        return ret;
    }

    public Date getLastPublishDate(){
        Date ret = null;
        this.db = this.dbHelper.getWritableDatabase();
        String sql = "SELECT `date_publish` FROM " +  this.tableName + " ORDER BY `date_publish` DESC LIMIT 1";
        Cursor cursor = this.db.rawQuery(sql,null);
        cursor.moveToFirst();
        // date_publish holds seconds, so it is scaled by 1000 to the milliseconds that Date
        // expects.
        if (cursor.getCount() > 0) {
            ret = new Date(cursor.getLong(0) * 1000);
        } else {
            // An empty table falls back to the fixed start date here, parsed in the device's
            // default time zone; if parsing failed, the result would stay null.
            String d = "2015/01/01 00:00:00";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            try {
                ret = sdf.parse(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        this.db.close();
        Logger.d("last publish "+ this.tableName + " " + ret);
        return ret;
    }

    public int getLastContentNumber() {
        // Starts at 0 so that an empty table reports 0 as the newest content number.
        int ret = 0;
        this.db = this.dbHelper.getWritableDatabase();
        String sql = "SELECT `content_number` FROM " +  this.tableName + " ORDER BY `content_number` DESC LIMIT 1";
        Cursor cursor = this.db.rawQuery(sql, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) ret = cursor.getInt(0);
        cursor.close();
        this.db.close();
        Logger.d("last content_number "+ this.tableName + " " + ret);
        return ret;
    }

    /**
     * Returns how many rows were inserted, since updateDataRow adds 1 per insert and 0 per update;
     * an element with no readable postId adds nothing. An element that is not an object sets -1,
     * but rows already written stay written.
     */
    public int jsonArrayToDataBase (JSONArray jsonArry){
        int rtn = 0;
        JSONObject resultJson = null;
        try {
            // A JSONException from getJSONObject or toString ends the loop at once, so later
            // elements are not processed.
            for (int i = 0; i < jsonArry.length(); i++) {
                resultJson = jsonArry.getJSONObject(i);
                rtn += Math.max(updateDataRow(resultJson), 0);
                Logger.d(resultJson.toString(4));
            }
        } catch (JSONException e) {
            rtn = -1;
            Logger.d("jsonArrayToDataBase error");
        }
        return rtn;
    }
}
