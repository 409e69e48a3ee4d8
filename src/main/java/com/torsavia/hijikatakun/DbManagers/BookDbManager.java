/*
 * Reads and writes the book table through the dbHelper and db fields inherited from DBManager.
 * Reads query the columns array and turn each cursor row into a Book with setDbRow, so the array's
 * order must match the indexes Book reads. Writes build ContentValues from server JSON:
 * jsonToBaseValues supplies the shared fields and addJsonToValues the book fields, with insert
 * mode also seeding local defaults.
 */
package com.torsavia.hijikatakun.DbManagers;

import android.content.ContentValues;
import android.database.Cursor;

import com.torsavia.hijikatakun.DataContainer.Book;
import com.torsavia.hijikatakun.PrefManager;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDbManager extends DBManager {

    public BookDbManager(){
        super();
        super.tableName = "book";
    } 
	
	/**
	 * Book.setDbRow reads these by position: 8 is publish_status and 21 is fav, so a new column
	 * goes here and into setDbRow at the same index.
	 */
	private String[] columns = {
			"id",
            "postid",
            "d_order",
            "title",
            "isbundle",
            "content_number",
            "date_modified",
            "date_publish",
            "publish_status",
            "max_pagenum",
            "outline" ,
            "sku_itunes" ,
            "sku_googleplay" ,
            "book_url" ,
            "cover_image_url" ,
            "sample_image_url_1" ,
            "sample_image_url_2" ,
            "sample_image_url_3" ,
            "local_status" ,
            "filepath" , 
            "reading_page", 
            "fav" 
			};
	
	// 制作物がi用のdata　return
	public int getBillStatus(long id){
		Book book = this.getItem(id);
		return book.local_status;
	}

    /**
     * Matches on postid, not the primary id, collects every match by content_number ascending and
     * returns the first; with no match, get(0) throws IndexOutOfBoundsException.
     */
    public Book getItem(long id){
    	ArrayList<Book> newArray = new ArrayList<Book>();
    	db = dbHelper.getWritableDatabase();

    	String selectQuery = "postid=?";
    	String[] args = {String.valueOf(id)};
    	Cursor cursor = db.query(tableName, columns, selectQuery, args, null, null, "content_number asc");

    	// On an empty result moveToFirst leaves the cursor after the last row, so the loop does
    	// not run.
    	cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
        	
        	Book book = new Book();
        	book.setDbRow(cursor);

        	newArray.add(book);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
    	return newArray.get(0);
    }

    public ArrayList<Book> getAllContents(){
    	
    	ArrayList<Book> newArray = new ArrayList<Book>();
    	db = dbHelper.getWritableDatabase();
    	Cursor cursor = db.query(tableName, columns, null, null, null, null, null);

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
        	
        	Book book = new Book();
        	book.setDbRow(cursor);

        	newArray.add(book);
            cursor.moveToNext();
        }
        cursor.close();
    	db.close();
    	return newArray;
    }

    public ContentValues addJsonToValues(String mode,ContentValues values ,JSONObject json){

        // Only inserts seed isbundle, fav, reading_page 1 and local_status 1; updates leave the
        // user's stored values alone.
        if ( mode == "insert"){
            values.put("isbundle",false);
            values.put("fav",false);
            values.put("reading_page",1);
            values.put("local_status",1);
        }

        // Values are put one by one, so a missing key keeps those already put and drops the rest,
        // and the error is only printed; a missing book_url puts none of them.
        try {
        	String book_url = json.getString("book_url");

            values.put("max_pagenum",json.getInt("page_num"));
            values.put("outline",json.getString("outline"));
            values.put("sku_itunes",json.getString("product_id_itunes"));
            values.put("sku_googleplay",json.getString("product_id_googleplay"));
            values.put("book_url",book_url);
            // Stores only the last path segment, e.g. a/b/book12.pdf gives book12.pdf.
            values.put("filepath",getFilename(book_url));
            values.put("cover_image_url",json.getString("cover_image"));
            values.put("sample_image_url_1",json.getString("sampleimage_1"));
            values.put("sample_image_url_2",json.getString("sampleimage_2"));
            values.put("sample_image_url_3",json.getString("sampleimage_3"));

        } catch (JSONException e) {
            System.out.println("JSON変換エラー");  
        }

        return values;
    }

	/**
	 * Writes status to local_status of every row with that postid.
	 */
	public void setBillStatus(long id, int status){

		db = dbHelper.getWritableDatabase();
	   	ContentValues values = new ContentValues();
        values.put("local_status",status);
    	db.update(tableName, values, "postid = " + String.valueOf(id), null);
	
	}

    /**
     * The id argument is not used; the row is found by the postid jsonToPostId reads from json.
     */
    @Override
    public void updateData(int id,JSONObject json){
        String mode ="update";

        ContentValues values = jsonToBaseValues(json);
    	values = addJsonToValues(mode,values,json);
    	long contentId = jsonToPostId(json);

    	db = dbHelper.getWritableDatabase();
    	db.update(tableName, values, "postid = " + String.valueOf(contentId), null);
        db.close();

    }

    @Override
    public void insertData(JSONObject json){

        String mode ="insert";
    	ContentValues values = jsonToBaseValues(json);
    	values = addJsonToValues(mode,values,json);

    	db = dbHelper.getWritableDatabase();
        db.insert(tableName, null, values);
        db.close();

    }

    public String getFilename(String url){

        File file = new File(url);
        return file.getName();		
    }

    /**
     * Finds the book by postid, deletes it by its primary id, then passes 4 and a date two days
     * before its publish date to setRefreshWithDate.
     */
    public void deleteItem(long postid){

        PrefManager prefManager = new PrefManager();
        Book book = getItem(postid);
        db = dbHelper.getWritableDatabase();

        String selection = "id = " + String.valueOf(book.getId());

        db.delete(tableName, selection, null);

        prefManager.setRefreshWithDate(4, new DateTime(book.getDatePublish()).minusDays(2).toDate());

    }


}
