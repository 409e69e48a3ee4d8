/*
 * Holds the fields shared by content rows read from a database cursor. setDbRow fills them from
 * columns 0 to 7 in a fixed order, and subclasses call it first and then read their own columns
 * from 8 onward. The images list is never read from the cursor; it is attached afterwards with
 * setImages.
 */
package com.torsavia.hijikatakun.DataContainer;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

public class BaseData {

	public int id, postid,d_order,content_number;
	public String title;
	public Boolean isbundle;
	public String publish_status;
    public Date date_modified;
    public Date date_publish;

	public ArrayList<Image> images;

	public int getId(){
		return this.id;
	}
	public int getPostId(){
		return this.postid;
	}
	public int getDOrder(){
		return this.d_order;
	}
	public String getTitle(){
		return this.title;
	}
	/**
	 * Unboxes isbundle, so setDbRow or an assignment must have run first; on a fresh object it
	 * throws NullPointerException.
	 */
	public boolean getIsBundle(){
		return this.isbundle;
	}
	public int getContentNumber(){
		return this.content_number;
	}
	public String getPublishStatus(){
		return this.publish_status;
	}
	public Date getDateModified(){
		return this.date_modified;
	}
	public Date getDatePublish(){
		return this.date_publish;
	}
	public ArrayList<Image> getImages(){
		return this.images;
	}
	public Image getImageAtIndex(int num){
		return this.images.get(num);
	}

	public void setDbRow(Cursor cursor){
		
		this.id = cursor.getInt(0);
        this.postid = cursor.getInt(1);
        this.d_order = cursor.getInt(2);
        this.title = cursor.getString(3);
        this.isbundle = cursor.getInt(4)>0;
        this.content_number = cursor.getInt(5);
        // The stored dates are seconds; times 1000 gives the milliseconds Date expects, e.g. 1500
        // becomes 1500000 ms.
        this.date_modified = new Date(cursor.getLong(6) * 1000);
        this.date_publish = new Date(cursor.getLong(7) * 1000);
	}
	public void setImages(ArrayList<Image> images){
		this.images = images;
	}
}
