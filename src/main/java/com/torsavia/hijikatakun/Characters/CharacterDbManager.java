/*
 * Keeps character rows and their image rows in SQLite, on top of the shared DBManager helper. The
 * read methods query the character table and attach each row's images through an ImageDbManager
 * built on the image table. The write methods turn server JSON into ContentValues: the base fields
 * first, then addJsonToValues. Each method opens the database itself and closes it when done.
 */
package com.torsavia.hijikatakun.Characters;

import android.content.ContentValues;
import android.database.Cursor;

import com.torsavia.hijikatakun.DataContainer.Character;
import com.torsavia.hijikatakun.DbManagers.DBManager;
import com.torsavia.hijikatakun.DbManagers.ImageDbManager;
import com.torsavia.hijikatakun.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterDbManager extends DBManager {
	
	/**
	 * Columns read for every character query; Character.setDbRow reads the cursor built from this
	 * list.
	 */
	private String[] characterColumns = {"id", "postid", "d_order", "title",
			 "isbundle", "content_number", "date_modified",
			 "date_publish", "info", "publish_status"};
	
	/**
	 * The table names set here are the ones the inherited DBManager code and the ImageDbManager
	 * instances below use.
	 */
	public CharacterDbManager() {
		tableName = "character";
		imageTableName = "character_image";
	}
	
	//指定したpostIdのキャラクタを取得
	public Character getItem(long postId) {
        List<Character> characters = new ArrayList<Character>();
        ImageDbManager imageDb = new ImageDbManager(imageTableName);
        db = dbHelper.getWritableDatabase();
        String[] args = {String.valueOf(postId)};
        Cursor cursor = db.query(tableName, characterColumns, "postid=?", args, null, null, "content_number asc");
        cursor.moveToFirst();
        while ( !cursor.isAfterLast()) {
        		Character character = new Character();
        		character.setDbRow(cursor);
        		character.setImages(imageDb.getImages(character.getId()));
        		characters.add(character);
            cursor.moveToNext();
        }
		cursor.close();
		db.close();
		return characters.get(0);
	}
	
	//必要な情報だけ持ったキャラクタの一覧を取得
	public ArrayList<Character> getCharacters() {
        ArrayList<Character> characters = new ArrayList<Character>();
        ImageDbManager imageDb = new ImageDbManager(imageTableName);
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, characterColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while ( !cursor.isAfterLast()) {
        		Character character = new Character();
        		character.setDbRow(cursor);
        		character.setImages(imageDb.getImages(character.getId()));
        		characters.add(character);
            cursor.moveToNext();
        }
		cursor.close();
		db.close();
		return characters;
	}

	/**
	 * isbundle is always written as false. info is copied only when the JSON has it, and a lookup
	 * failure is just logged, so values is returned without that key rather than failing.
	 */
	public ContentValues addJsonToValues(String flag, ContentValues values, JSONObject json) {
		Boolean isBundle = false;
		try {
			long postId = json.getInt("postId");
		} catch (JSONException e) { System.out.println("JSON変換エラー"); }
		values.put("isbundle", isBundle);
		try {
			String info = json.getString("info");
			values.put("info", info);
		} catch (JSONException e) { System.out.println("JSON変換エラー"); }
		return values;
	}
	
	@Override
	public void updateData(int rowId, JSONObject jsonObj) {
		ContentValues values = jsonToBaseValues(jsonObj);
		values = addJsonToValues("update", values, jsonObj);
		// The character row is matched by the postId read from the JSON. Its images are matched by
		// the local row id.
		long postId = jsonToPostId(jsonObj);
		db = dbHelper.getWritableDatabase();
		db.update(tableName, values, "postid = " + String.valueOf(postId), null);
		JSONArray json;
		try {
			json = jsonObj.getJSONArray("images");
		} catch (JSONException e) { System.out.println("JSON変換エラー"); return; }
		for(int i = 0;i < json.length();i++){
			try {
				final JSONObject jo = json.getJSONObject(i);
				if (jo == null) continue;
				values = jsonToImageValues(jo, rowId);
				db.update(imageTableName, values, "content_id = " + String.valueOf(rowId) + " AND d_order = " + String.valueOf(i + 1), null);
			} catch (JSONException e) { System.out.println("JSON変換エラー"); }
		}
		db.close();
	}
	
	@Override
	public void insertData(JSONObject jsonObj) {
		ContentValues values = jsonToBaseValues(jsonObj);
		values = addJsonToValues("insert", values, jsonObj);
		db = dbHelper.getWritableDatabase();
		long id = db.insert(tableName, null, values);
		try {
			final JSONObject jo = jsonObj.getJSONArray("images").getJSONObject(0);
			if (jo == null) { db.close(); return; }
			values = jsonToImageValues(jo, id);
			db.insert(imageTableName, null, values);
		} catch (JSONException e) { System.out.println("JSON変換エラー"); db.close(); return; }
		db.close();
	}
	
	/**
	 * getItem runs first because the local id and the image list are needed before deletion; it
	 * closes its own connection before this method opens one. Afterwards the key-2 refresh date is
	 * set two days before the publish date, so a character published on the 10th records the 8th.
	 */
	public void deleteItem(long postId) {
		PrefManager pref = new PrefManager();
		Character character = getItem(postId);
		ImageDbManager imageDb = new ImageDbManager(imageTableName);
		imageDb.deleteImage(character.getImages());
		db = dbHelper.getWritableDatabase();
		final String where = "id = " + String.valueOf(character.getId());
		db.delete(tableName, where, null);
		db.close();
		pref.setRefreshWithDate(2, new DateTime(character.getDatePublish()).minusDays(2).toDate());
	}
}
