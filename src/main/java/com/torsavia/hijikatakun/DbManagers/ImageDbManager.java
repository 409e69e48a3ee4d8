/*
 * Reads and deletes rows in the image table whose name is passed to the constructor, where each
 * image points to its parent content row through content_id.
 */
package com.torsavia.hijikatakun.DbManagers;

import android.database.Cursor;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.torsavia.hijikatakun.DataContainer.Image;
import com.torsavia.hijikatakun.Libraries.Logger;

import java.util.ArrayList;

public class ImageDbManager extends DBManager {
    private String [] imageColumns={"id","d_order","imgTxtTitle","imgTxtContent"};
    private String table;

    public ImageDbManager(String table){
        // Only this field selects the table for the queries here; the inherited tableName is not
        // set by this constructor.
        this.table = table;
        }

    public ArrayList<Image> getImages(int parentid) {
        ArrayList<Image> imageList = new ArrayList<Image>();
        String sql = "SELECT id,content_id,d_order,title,content FROM " + this.table + " WHERE content_id=" + String.valueOf(parentid) + " ORDER BY d_order ASC";
        this.db = this.dbHelper.getWritableDatabase();
        Cursor cursor=this.db.rawQuery(sql, null);
        // An empty result is reported to Crashlytics and to the log, but the method still returns
        // an empty list.
        if (cursor.getCount() == 0)
        {
            Crashlytics.log(Log.ERROR, "imgdb", sql);
            Logger.d("image db error:" + sql);
        }
        // Rows arrive in ascending d_order, so the list keeps that order.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Image ipage=new Image();
            ipage.setDbRow(cursor);
            imageList.add(ipage);
            cursor.moveToNext();
        }
        cursor.close();
        this.db.close();
        return imageList;
    }

    /**
     * Deletes each image by id, then closes the connection.
     */
    public void deleteImage(ArrayList<Image> imgList)
    {
        // One connection serves every delete; an empty list just opens and closes it.
        this.db = this.dbHelper.getWritableDatabase();

        for (Image img : imgList) {
            String where = "id = " + String.valueOf(img.id);
            this.db.delete(this.table,where,null);
        }
        this.db.close();
    }

}
