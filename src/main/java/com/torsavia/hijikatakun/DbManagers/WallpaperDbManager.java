/*
 * Stores and reads wallpaper posts in the wallpaper table, with their images in wallpaper_image.
 * Reads load each wallpaper row and then, through a separate ImageDbManager, load its images by
 * the row id. Writes come through DBManager's upsert flow: insertData adds the row and its first
 * image, and updateData rewrites the row and overwrites stored images by position. deleteItem
 * removes a wallpaper and its images, then records a refresh date through PrefManager.
 */
package com.torsavia.hijikatakun.DbManagers;

import android.content.ContentValues;
import android.database.Cursor;

import com.torsavia.hijikatakun.DataContainer.Wallpaper;
import com.torsavia.hijikatakun.PrefManager;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperDbManager extends DBManager {
    private String [] wallpaperColumns;

    public WallpaperDbManager() {
        super();
        this.wallpaperColumns = new String[]{"id", "postid", "d_order", "title", "isbundle", "content_number", "date_modified", "date_publish", "publish_status"};
        this.tableName = "wallpaper";
        // The image table name is derived from the main one, giving wallpaper_image.
        this.imageTableName = this.tableName + "_image";
    }

    public Wallpaper getWallpaperWithPostId(int postid){
        ArrayList<Wallpaper> wallpaperData = new ArrayList();
        ImageDbManager imageDBMnr = new ImageDbManager(this.imageTableName);
        this.db = this.dbHelper.getWritableDatabase();
        String postidStr = String.valueOf(postid);
        Cursor cursor = this.db.query(this.tableName, this.wallpaperColumns, "postid=?", new String[]{postidStr}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Wallpaper wData=new Wallpaper();
            wData.setDbRow(cursor);
            // Images are looked up by the wallpaper's row id, which is the content_id stored in
            // the image table.
            wData.setImages(imageDBMnr.getImages(wData.getId()));
            wallpaperData.add(wData);
            cursor.moveToNext();
        }
        cursor.close();

            this.db.close();

        // Precondition: a row with this postid must exist; with none, the list is empty and get(0)
        // throws IndexOutOfBoundsException.
        return wallpaperData.get(0);
    }

    public ArrayList<Wallpaper> getWallpapers(){
        ArrayList<Wallpaper> wallpaperData = new ArrayList();

        ImageDbManager imageDBMnr = new ImageDbManager(this.imageTableName);
        this.db = this.dbHelper.getWritableDatabase();

        // Sorted by content_number in descending order; each wallpaper costs one extra image
        // query.
        Cursor cursor = this.db.query(this.tableName, this.wallpaperColumns, null, null, null, null, "content_number desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Wallpaper wData=new Wallpaper();
            wData.setDbRow(cursor);
            wData.setImages(imageDBMnr.getImages(wData.getId()));
            wallpaperData.add(wData);
            cursor.moveToNext();
        }
        cursor.close();

            this.db.close();

        return wallpaperData;
    }

    public ContentValues addJsonToValues(String method,ContentValues ctv,JSONObject jsObj) {
        Boolean isBundle=false;
        try {
            jsObj.getInt("contentNumber");
        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
        }
        // Adds isbundle as false to the values passed in and returns that same object.
        ctv.put("isbundle",isBundle);
        return ctv;
    }

    @Override
    public void updateData(int rowId, JSONObject json){
        // The row is matched by postid, not by rowId, while the images below use rowId as their
        // content_id.
        ContentValues cv = addJsonToValues("update",jsonToBaseValues(json),json);
        long postId = jsonToPostId(json);
        this.db = this.dbHelper.getWritableDatabase();
        this.db.update(this.tableName, cv, "postid = " + String.valueOf(postId), null);
        JSONArray images= null;
        try {
            images = json.getJSONArray("images");
        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            // A wallpaper without an images array keeps its row update; the connection is closed
            // before the early return.
            this.db.close();
            return;
        }
        for (int i = 0; i < images.length(); i++) {
            try {
                JSONObject jsonImage = images.getJSONObject(i);
                if (jsonImage != null) {
                    // The i-th JSON image overwrites the stored image whose d_order is i + 1. No image
                    // rows are inserted here.
                    this.db.update(this.imageTableName, jsonToImageValues(jsonImage, rowId), "content_id = " + String.valueOf(rowId) + " AND d_order = " + String.valueOf(i + 1), null);
                }
            } catch (JSONException e) {
                System.out.println("JSON変換エラー");
                // A bad image element is skipped and the loop goes on, so later images still map
                // to their own d_order.
                continue;
            }
        }
        this.db.close();

    }

        //Jsonを保存できるよう変換 Insert
    @Override
    public void insertData(JSONObject json){
        ContentValues cv = addJsonToValues("insert",jsonToBaseValues(json),json);
        this.db = this.dbHelper.getWritableDatabase();
        // insert returns the new row id, which becomes the image's content_id.
        long rowId = this.db.insert(this.tableName, null, cv);
        ContentValues imgCV;
        // An empty or missing images array throws JSONException and exits through the catch,
        // leaving only the wallpaper row written.
        try {
            JSONObject jsonImage = json.getJSONArray("images").getJSONObject(0); //1つ目の画像だけ保存
            if (jsonImage == null)
            {
                this.db.close();
                return;
            }
            imgCV = jsonToImageValues(jsonImage, rowId);
        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            this.db.close();
            return;
        }
        this.db.insert(this.imageTableName, null, imgCV);
        this.db.close();
    }

    public void deleteItem(long postid){

        //壁紙更新
        PrefManager pref = new PrefManager();

        // The wallpaper must exist, since getWallpaperWithPostId throws when no row matches; its
        // images are read first so they can be deleted by id.
        Wallpaper item = this.getWallpaperWithPostId((int) postid);

        ImageDbManager imgDbMnr = new ImageDbManager(this.imageTableName) ;
        // The image manager opens and closes its own connection before this one is reopened.
        imgDbMnr.deleteImage(item.getImages());
        this.db = this.dbHelper.getWritableDatabase();

        String where = "id = " + String.valueOf(item.getId());
        // Deletes by the row id of the loaded item, so only that single row goes, even if other
        // rows share the postid.
        this.db.delete(this.tableName,where,null);

        DateTime dateTime = new DateTime(item.getDatePublish()) ;

        // The refresh date is set two days before the deleted item's publish time; minusDays keeps
        // the time of day, so 09:00 on one day becomes 09:00 two days earlier.
        pref.setRefreshWithDate(3, dateTime.minusDays(2).toDate());


    }
}
