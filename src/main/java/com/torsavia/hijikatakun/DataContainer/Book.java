/*
 * A BaseData row for a book: setDbRow lets BaseData read columns 0 to 7, then reads publish_status
 * and the book fields from columns 8 to 21, the order of the columns array in BookDbManager.
 */
package com.torsavia.hijikatakun.DataContainer;

import android.database.Cursor;

public class Book extends BaseData {

	public int max_pageNum;
    public String outline,sku_itunes,sku_googleplay,book_url,cover_image_url;
    public String sample_image_url_1,sample_image_url_2,sample_image_url_3;
    public int local_status,reading_page;
    /**
     * price starts as an empty string and setDbRow never sets it.
     */
    public String filepath, price="";
    public boolean fav;

	public int getMaxPageNum(){
		return this.max_pageNum;
	}
	public String getOutline(){
		return this.outline;
	}
	public String getSkuItunes(){
		return this.sku_itunes;
	}
    public String getSkuGoogleplay(){
        return this.sku_googleplay;
    }
	public String getBookUrl(){
		return this.book_url;
	}
	public String getCoverImageUrl(){
		return this.cover_image_url;
	}

    @Override
    public void setDbRow(Cursor cursor){
        super.setDbRow(cursor);
        this.publish_status = cursor.getString(8);
        this.max_pageNum = cursor.getInt(9);
        this.outline = cursor.getString(10);
        this.sku_itunes = cursor.getString(11);
        this.sku_googleplay = cursor.getString(12);
        this.book_url = cursor.getString(13);
        this.cover_image_url = cursor.getString(14);
        this.sample_image_url_1 = cursor.getString(15);
        this.sample_image_url_2 = cursor.getString(16);
        this.sample_image_url_3 = cursor.getString(17);
        // local_status is the value BookDbManager's getBillStatus returns and setBillStatus
        // writes.
        this.local_status = cursor.getInt(18);
        this.filepath = cursor.getString(19);
        this.reading_page = cursor.getInt(20);
        // Any positive stored value counts as a favourite; 0 does not.
        this.fav = cursor.getInt(21)>0;

    }
}
