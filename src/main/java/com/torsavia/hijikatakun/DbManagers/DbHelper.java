/*
 * Opens the app's SQLite file and, when that file did not exist yet, replaces the freshly created
 * empty database with a prebuilt copy from the app's assets. onCreate only marks the database as
 * new. The overridden getWritableDatabase sees that flag after the first open, closes the
 * connection, overwrites the file and reopens it. The helper also holds a table-creation routine
 * for the book table and a whole-file copy utility.
 */
package com.torsavia.hijikatakun.DbManagers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torsavia.hijikatakun.Libraries.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class DbHelper extends SQLiteOpenHelper {
    static final String DB_File = "data.sqlite";
    static final int DB_VERSION = 5;

    /**
     * Starts true and is set false only by onCreate, so the asset copy runs once per helper, or
     * again on a later call if a copy fails.
     */
    private boolean databaseExist = true;
    private Context context;
    private File dbPath;

    public DbHelper(Context context) {
        super(context, DB_File, null, DB_VERSION);
        this.context = context;
        // Resolved once so that copyDatabaseFromAssets writes to the same file the helper opens.
        this.dbPath = context.getDatabasePath(DB_File);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No tables are created here; the empty file is replaced from assets right after
        // super.getWritableDatabase returns in the override below.
        super.onOpen(db);
        this.databaseExist = false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the version change; no table is altered here.
        Logger.d("Updating userstations database from " + oldVersion + " to " + newVersion + ".");

        String path = dbPath.getAbsolutePath();
        final File dbFile = new File(path);
        dbFile.exists();

    }



    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        // The connection is closed before the copy so the file is not overwritten while open. If
        // the copy throws, the flag stays false and the next call tries again.
        if(!this.databaseExist) {
            try {
                db.close();
                db = this.copyDatabaseFromAssets();
                this.databaseExist = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return db;
    }

    private SQLiteDatabase copyDatabaseFromAssets() throws IOException{
        InputStream assetDB = this.context.getAssets().open(DB_File);
        OutputStream newDB = new FileOutputStream(this.dbPath);
        byte[] buf = new byte[1024];
        int size = 0;
        // Streams the asset in 1024-byte chunks; read returns -1 at the end, which ends the loop.
        while ((size = assetDB.read(buf)) > 0) {
            newDB.write(buf, 0, size);
        }
        newDB.flush();
        newDB.close();
        assetDB.close();
        // Reopening through super skips this class's copy check, so the method does not re-enter
        // itself.
        return super.getWritableDatabase();
    }

    //前バージョンからアップする関数 テーブル変更時に対応

    void migrateV3toV5(SQLiteDatabase db){
        try {
            // If the book table already exists, the CREATE fails with SQLException, which is only
            // logged.
            db.execSQL("CREATE TABLE 'book' ('id' INTEGER PRIMARY KEY ASC," +
                    "'postid' INTEGER," +
                    "'d_order' INTEGER," +
                    "'title' TEXT," +
                    "'isbundle' INTEGER," +
                    "'content_number' INTEGER," +
                    "'date_modified' REAL," +
                    "'date_publish' REAL," +
                    "'publish_status' TEXT," +
                    "'max_pagenum' INTEGER," +
                    "'outline' TEXT," +
                    "'sku_itunes' TEXT," +
                    "'sku_googleplay' TEXT," +
                    "'book_url' TEXT," +
                    "'cover_image_url' TEXT," +
                    "'sample_image_url_1' TEXT," +
                    "'sample_image_url_2' TEXT," +
                    "'sample_image_url_3' TEXT," +
                    "'local_status' INTEGER," +
                    "'filepath' TEXT," +
                    "'reading_page' INTEGER," +
                    "'fav' INTEGER" +
                    ");");

        } catch (SQLException e) {
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * Copies the whole file in one transferTo call. Each channel is closed in its own try, so a
     * failure closing the input still closes the output. Errors are printed, not thrown.
     */
    public static void copy(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) inChannel.close();
            } catch (IOException ignored) {
            }
            try {
                if (outChannel != null) outChannel.close();
            } catch (IOException ignored) {
            }
        }
    }
}
