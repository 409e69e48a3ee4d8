/*
 * Holds one image row; setDbRow reads id, content_id, d_order, title and content from cursor
 * columns 0 to 4.
 */
package com.torsavia.hijikatakun.DataContainer;

import android.database.Cursor;

public class Image {

	public int id,content_id,d_order;
	public String title, content;

	public void setDbRow(Cursor cursor){
		
		this.id = cursor.getInt(0);
        this.content_id = cursor.getInt(1);
        this.d_order = cursor.getInt(2);
        this.title = cursor.getString(3);
        this.content = cursor.getString(4);
	}
}
