/*
 * Holds one comic row, standalone rather than a BaseData subclass and using Joda DateTime;
 * setDbRow reads columns 0 to 10 in the order of ComicDbManager's comicColumns, and the manager
 * fills images afterwards.
 */
package com.torsavia.hijikatakun.DataContainer;

import android.database.Cursor;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Comic {

    public int id, postid,d_order,content_number;
    public String title;
    public Boolean isbundle = false;
    public String publish_status;
    public Boolean unread = false;
    public Boolean fav = false;
    public DateTime date_modified;
    public DateTime date_publish;
    public ArrayList<Image> images;

    public void setDbRow(Cursor cursor){

        this.id = cursor.getInt(0);
        this.postid = cursor.getInt(1);
        this.d_order = cursor.getInt(2);
        this.title = cursor.getString(3);
        this.isbundle = cursor.getInt(4)>0;
        this.content_number = cursor.getInt(5);
        // Stored seconds times 1000 give milliseconds, e.g. 60 becomes 60000.
        this.date_modified = new DateTime(cursor.getLong(6) * 1000);
        this.date_publish = new DateTime(cursor.getLong(7) * 1000);
        this.unread = cursor.getInt(8)>0;
        this.publish_status = cursor.getString(9);
        this.fav = cursor.getInt(10)>0;
    }

}
