/*
 * Manages the comic table and its comic_image table, building Comic objects whose images come from
 * ImageDbManager, and keeps local favourites in step with a Parse favs object owned by the current
 * user. Favourites are kept as content_number values, both locally and in the server list.
 * syncFavNonBlocking counts the user's favs objects, uploads the local list when there are none,
 * and otherwise compares the locally stamped fav time with the object's updatedAt to pick which
 * side wins. Each sync step runs in a Parse background callback and reports to the listener saved
 * in _managerListener, so that field must be set before any later step runs.
 */
package com.torsavia.hijikatakun.DbManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torsavia.hijikatakun.DataContainer.Comic;
import com.torsavia.hijikatakun.PrefManager;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicDbManager extends DBManager {

    Context con;

    /**
     * Written by syncFavNonBlocking and read by every callback of the sync chain; a second sync
     * replaces it, so results of an earlier one go to the newer listener.
     */
    private ComicDbManagerListener _managerListener;

    public ComicDbManager() {
        super();
        super.tableName = "comic";
        super.imageTableName = "comic_image";
    }

    /**
     * Order must match the indexes Comic.setDbRow reads: unread sits at 8, publish_status at 9 and
     * fav at 10, unlike the book table where publish_status is 8.
     */
    private String[] comicColumns = {
            "id",
            "postid",
            "d_order",
            "title",
            "isbundle",
            "content_number",
            "date_modified",
            "date_publish",
            "unread",
            "publish_status",
            "fav"
    };

    public void setUnreadStatus(long id, boolean unread){

        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("unread", unread);
        db.update(tableName, values, "postid = " + String.valueOf(id), null);
        db.close();
    }

    /**
     * When recent7 is true every row is cleared; otherwise only rows with content_number up to 10.
     */
    public void allReaded(boolean recent7){

        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("unread", false);

        String where = "content_number <= 10";

        // A null where clause makes SQLite update every row.
        if (recent7){
            where = null;
        }

        db.update(tableName, values, where, null);
        db.close();
    }


    /**
     * Finds the neighbouring comic by content_number: prev picks the largest number below
     * contentNumber, next the smallest above it. With numbers 3, 5 and 8 and contentNumber 5, prev
     * returns the postid at 3 and next the one at 8; from 8, next returns -1. Only "prev" and
     * "next" build a query.
     */
    public long getNavPostId(String direction, int contentNumber){
    	
    	long postid;
        db = dbHelper.getWritableDatabase();
        String query = null;

        if (direction.equals("prev")){
            query = "SELECT `postid` FROM " +tableName+ " WHERE `content_number` < " +String.valueOf(contentNumber)+ " ORDER BY `content_number` DESC LIMIT 1";
        }else if (direction.equals("next")){
            query = "SELECT `postid` FROM " +tableName+ " WHERE `content_number` > " +String.valueOf(contentNumber)+ " ORDER BY `content_number` ASC LIMIT 1";
        }
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();

        int rowsCount = cursor.getCount();

        if(rowsCount > 0){
            postid = cursor.getInt(0);
        }else{
            postid = -1; //先頭と最後
        }
        cursor.close();
        db.close();

    	return postid;
    }


    /**
     * Loads the comic with that postid, then its images by the comic's primary id. A row with that
     * postid must exist: reading an empty cursor throws CursorIndexOutOfBoundsException.
     */
    public Comic getComicData(long id){

    	ImageDbManager imageDbManager = new ImageDbManager(imageTableName);
        db = dbHelper.getWritableDatabase();

        String selection = "postid = " + String.valueOf(id);
        
        Cursor cursor = db.query(
        		tableName,
        		comicColumns,
        		selection,
                null,
                null, // Columns for group by
                null, // Values for group by
                null
        		);	

   	    cursor.moveToFirst();
   	    
        Comic comic = new Comic();
        comic.setDbRow(cursor);
        comic.images = imageDbManager.getImages(comic.id);

        cursor.close();
        db.close();
        return comic;
    }
    
    /**
     * getType "unread" or "fav" filters on that flag; "all" and any other string return every
     * comic. Rows come highest content_number first, and each comic costs one more image query.
     */
    public ArrayList<Comic> getComics(String getType){

        ArrayList<Comic> newArray = new ArrayList<Comic>();
    	ImageDbManager imageDbManager = new ImageDbManager(imageTableName);
        db = dbHelper.getWritableDatabase();

        String selection = null;

        if (getType.equals("all")) {
            selection = null;
        }else if (getType.equals("unread")){
            selection = "unread = 1";
        }else if (getType.equals("fav")){
            selection = "fav = 1";
        }

        Cursor cursor = db.query(
        		tableName,
        		comicColumns,
        		selection,
                null,
                null, // Columns for group by
                null, // Values for group by
                "content_number desc"
        		);	

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            Comic comic = new Comic();
            comic.setDbRow(cursor);
    		comic.images = imageDbManager.getImages(comic.id);
        	newArray.add(comic);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return newArray;
    }

    /**
     * Loads the comic first because its image list and publish date are needed once the row is
     * gone; images are deleted before the row, which is removed by primary id, and then 1 and a
     * date two days before publication go to setRefreshWithDate.
     */
    public void deleteComic(long contentId){

        PrefManager prefManager = new PrefManager();
    	Comic comic = getComicData(contentId);
    	ImageDbManager imageDbManager = new ImageDbManager(imageTableName);
    	imageDbManager.deleteImage(comic.images);

        db = dbHelper.getWritableDatabase();
        String selection = "id = " + String.valueOf(comic.id);
        db.delete(tableName, selection, null);
        db.close();

    	prefManager.setRefreshWithDate(1,comic.date_publish.minusDays(2).toDate());

    }

    /**
     * Reads contentNumber only to check it exists, printing a message if not; this method does not
     * store it. isbundle is always false.
     */
    public ContentValues addJsonToValues(String mode, ContentValues values, JSONObject json){

        boolean isBundle = false;

        try {
            int contentNumber = json.getInt("contentNumber");

        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
        }

        values.put("isbundle",isBundle);

        // Only a new comic starts unread; an update keeps what the user has read.
        if (mode.equals("insert")) values.put("unread",true);

        return values;
    }


    /**
     * Stops before writing anything when contentNumber is missing. The comic row is found by the
     * postid from json, while the id argument selects image rows by content_id.
     */
    @Override
    public void updateData(int id,JSONObject json){

        String mode ="update";

        try {
            int contentNumber = json.getInt("contentNumber");

        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            return;
        }

        ContentValues values = jsonToBaseValues(json);
        values = addJsonToValues(mode, values, json);
        long contentId = jsonToPostId(json);

        db = dbHelper.getWritableDatabase();
        db.update(tableName, values, "postid = " + String.valueOf(contentId), null);

        JSONArray imageArray;

        // A missing images array returns here, after the comic row has already been updated.
        try {
            imageArray = json.getJSONArray("images");
        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            db.close();
            return ;
        }

        // Every element updates the same rows, those whose content_id equals id, so with several
        // images the last valid one's values remain; a bad element is printed and skipped.
        for (int i=0; i < imageArray.length(); i++) {

            try {
                JSONObject imageJson = imageArray.getJSONObject(i);

                if (imageJson != null){
                    ContentValues imageValues = jsonToImageValues(imageJson, id);
                    db.update(imageTableName, imageValues, "content_id = " + String.valueOf(id), null);
                }
            } catch (JSONException e) {
                System.out.println("JSON変換エラー");
                continue;
            }
        }
        db.close();
    }


    @Override
    public void insertData(JSONObject json){
    	
        String mode ="insert";
    	ContentValues values = jsonToBaseValues(json);
    	values = addJsonToValues(mode,values,json);

        db = dbHelper.getWritableDatabase();
        // insert returns the new row id, or -1 on failure, and that value becomes the image's
        // content id.
        long contentId = db.insert(tableName, null, values);

        ContentValues imageValues;

        // Only the first element of images is stored; a missing or empty array leaves the comic
        // without an image row.
        try {
            JSONObject imageJson = json.getJSONArray("images").getJSONObject(0);

            if (imageJson != null){
                imageValues = jsonToImageValues(imageJson,contentId);
            }else{
                db.close();
                return ;
            }

        } catch (JSONException e) {
            System.out.println("JSON変換エラー");
            db.close();
            return ;
        }

        db.insert(imageTableName, null, imageValues);
        db.close();
    }

    /**
     * Writes fav on rows with that postid, then records a fav change through
     * setFavUpdateNow(null); that stored date is what the sync later compares with the server's
     * updatedAt.
     */
    public void updateLocalFav(long id, boolean favStatus){

        ContentValues values = new ContentValues();
        values.put("fav", favStatus);
        db = dbHelper.getWritableDatabase();
        db.update(tableName, values, "postid = " + String.valueOf(id), null);
        db.close();

        PrefManager prefManager = new PrefManager();
        prefManager.setFavUpdateNow(null);

    }

    /**
     * Returns the content_number, not the postid, of each favourite, highest first; this list is
     * what goes to Parse and what saveParseSideFavList matches back.
     */
    public ArrayList<Integer> getFavArray(){

        ArrayList<Integer> newArray = new ArrayList<Integer>();

        String[] columns = {"content_number"} ;

        db = dbHelper.getWritableDatabase();

        String selection = "fav = 1";

        Cursor cursor = db.query(
                tableName,
                columns,
                selection,
                null,
                null, // Columns for group by
                null, // Values for group by
                "content_number desc"
        );

        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            int favContent = cursor.getInt(0);
            newArray.add(favContent);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return newArray;

    }

    /* =============================
     *
     * FAV
     *
     * ============================= */

    public void syncFavNonBlocking(ComicDbManagerListener listener) {

        // Saving the listener comes first because every later step, including the no-user report
        // below, goes through it.
        this._managerListener = listener;

        // With no logged-in user, onFavSyncCountError gets null instead of a Parse error.
        if (ParseUser.getCurrentUser() == null){
            _managerListener.onFavSyncCountError(null);
            return;
        }

        favCountCheckNonBlocking();
    }

    /**
     * Counts the user's favs objects: zero leads to a first upload, otherwise the first object
     * found is fetched and diffed, so any further objects are ignored. Errors from the count or
     * the fetch both reach onFavSyncCountError.
     */
    private void favCountCheckNonBlocking(){

        final ParseUser user = ParseUser.getCurrentUser();

        if( user == null ) {
            return ;
        }

        // 以下のすべてをparseと同期
        ParseQuery<ParseObject> query = ParseQuery.getQuery("favs");
        query.whereEqualTo("user", user);

        // Both queries run in the background, so this method returns before any callback fires.
        query.countInBackground(new CountCallback() {

                    @Override
                    public void done(int count, ParseException e) {

                        if (e == null) {

                            if (count == 0){

                                favFirstUploadNonBlocking();

                            }else{

                                ParseQuery<ParseObject> query = ParseQuery.getQuery("favs");
                                query.whereEqualTo("user",user);

                                query.getFirstInBackground(new GetCallback<ParseObject>() {

                                    @Override
                                    public void done(ParseObject parseObject, ParseException e) {

                                        if (e == null) {

                                            diffFavProcessNonBlocking(parseObject);

                                        }else{
                                            _managerListener.onFavSyncCountError(e);
                                        }
                                    }

                                });
                            }

                        } else {
                            _managerListener.onFavSyncCountError(e);
                        }
                    }
                }
        );
    }

    /**
     * diffDate is positive when the local stamp is later. 0, or within 5000 ms either way, counts
     * as in step; above 5000 the local list is uploaded; below -5000 the server list overwrites
     * the local one. E.g. local 7000 ms after the server gives an upload, and 2000 ms before gives
     * no change.
     */
    public void diffFavProcessNonBlocking(final ParseObject parseObject){

        PrefManager prefManager = new PrefManager();
        Date localDate = prefManager.getFavUpdateDate();

        ArrayList<Integer> favsForParse = (ArrayList<Integer>) (List<?>) parseObject.getList("favs");

        // 送信ディレイを加味して、5000msまでの差異をOKとする
        long diffDate = differenceMillis(localDate,parseObject.getUpdatedAt());
        
        if (diffDate == 0){
            _managerListener.onFavSyncComplete();
            return;
        }else if (diffDate > 5000){ // ローカルが新しい
            // This branch leaves the listener call to the callback in localFavUploadNonBlocking.
            localFavUploadNonBlocking(parseObject.getObjectId());
        }else if (diffDate < -5000){ // サーバの方が新しい
            saveParseSideFavList(favsForParse, parseObject.getUpdatedAt());
            _managerListener.onFavSyncComplete();
        }else{ // 同じっぽい
            _managerListener.onFavSyncComplete();
            return;
        }
    }

    /**
     * Takes the local list before the fetch, then fetches the favs object by id, stamps a fresh
     * local fav time and stores both list and stamp as lastUpdate. Stamping just before the save
     * keeps the local time near the server's new updatedAt, inside the 5000 ms window. With no
     * user it reports completion rather than an error.
     */
    public void localFavUploadNonBlocking(String parseObjectId){

        final ArrayList<Integer> favList = getFavArray();
        ParseUser user = ParseUser.getCurrentUser();

        if(user == null){
            _managerListener.onFavSyncComplete();
            return;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("favs");
        query.getInBackground(parseObjectId, new GetCallback<ParseObject>() {

            @Override
            public void done(ParseObject parseObject, ParseException e) {

                if (e == null) {

                    PrefManager prefManager = new PrefManager();
                    prefManager.setFavUpdateNow(null);
                    Date localDate = prefManager.getFavUpdateDate();

                    parseObject.put("favs",favList);
                    parseObject.put("lastUpdate",localDate);

                    // onFavSyncComplete is called right after the save starts, without waiting for
                    // its outcome.
                    parseObject.saveInBackground();
                    _managerListener.onFavSyncComplete();
                } else {
                    _managerListener.onFavSyncError(e);
                }
            }
        }
        );
    }

    /**
     * Creates the user's first favs object from the local list and a fresh stamp; here the
     * listener hears only after the save finishes, with onFavSyncError on failure.
     */
    public void favFirstUploadNonBlocking(){

        final ParseUser user = ParseUser.getCurrentUser();
        if (user == null){
            _managerListener.onFavSyncComplete();
            return;
        }

        PrefManager prefManager = new PrefManager();
        prefManager.setFavUpdateNow(null);
        Date localDate = prefManager.getFavUpdateDate();

        ArrayList<Integer> favList = getFavArray();

        ParseObject favObj = new ParseObject("favs");

        favObj.put("favs",favList);
        favObj.put("user", user);
        favObj.put("lastUpdate", localDate);

        favObj.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {

                if (e == null) {
                    _managerListener.onFavSyncComplete();
                }else{
                    _managerListener.onFavSyncError(e);
                }

            }
        });
    }

    // サーバ側のお気に入りListでローカルを上書きする
    public void saveParseSideFavList(ArrayList<Integer> favList, Date serverDate) {

        PrefManager prefManager = new PrefManager();

    	// Clears fav on every row first, so comics missing from the server list end up
    	// unfavourited; then each listed content_number is set, and numbers with no row change
    	// nothing. Storing serverDate last lines the local stamp up with the server's time for the
    	// next comparison.
    	ContentValues values = new ContentValues();
        values.put("fav", 0);
        db = dbHelper.getWritableDatabase();

        db.update(tableName, values, null, null);

        for(int i=0; i<favList.size(); i++) {

        	Integer favContent = favList.get(i);
        	ContentValues newValues = new ContentValues();
        	newValues.put("fav", 1);

            db.update(tableName, newValues, "content_number = " + favContent.toString(), null);
        }

        db.close();
        prefManager.setFavUpdateNow(serverDate);
    }

    /**
     * Returns d1 minus d2 in milliseconds.
     */
    public static long differenceMillis(Date d1,Date d2){
        // E.g. d1 at 10000 ms and d2 at 3000 ms give 7000; a null argument throws
        // NullPointerException.
        long diff=d1.getTime()-d2.getTime();
        return diff;
    }


    /**
     * onFavSyncCountError gets null when no user is logged in, otherwise the error from the count
     * or the first-object fetch; onFavSyncError carries failures of the fetch by id or of the
     * first save.
     */
    public interface ComicDbManagerListener{
        public void onFavSyncCountError(ParseException e);
        public void onFavSyncComplete();
        public void onFavSyncError(ParseException e);

    }


}
