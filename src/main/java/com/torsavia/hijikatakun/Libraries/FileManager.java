/*
 * Prepares the app's private files directory paths and makes sure a "books" subdirectory exists
 * there for stored comic books. The constructor fills the static dirPathBooks, so the static
 * helpers need a FileManager to have been constructed first.
 */
package com.torsavia.hijikatakun.Libraries;

import android.content.Context;

import java.io.File;

public class FileManager {

    // コンストラクタ ---------------------------
    public FileManager(Context _con)
    {
        con = _con; // context
        // ファイル系のパスを準備
        dirPathFiles = con.getApplicationContext().getFilesDir().getAbsolutePath() + "/"; // dirとして取得するので、パスとして/区切りが必要

        // Built with string concatenation, so each path ends in "/" and file names can be appended
        // directly.
        dirPathBooks = dirPathFiles + "books/"; // 漫画本保存用
        // books用ディレクトリが無ければいったん作成
        File dir = new File(dirPathBooks);

        boolean isExist = dir.exists();
        if(!isExist)
        {
            Logger.d("ディレクトリは存在しません");
            // File.mkdir creates one level only and its boolean result is ignored here, so a
            // failed creation goes unnoticed.
            mkdir(dirPathBooks);
            // ディレクトリを作成
        }
    }

    // 準備 -------------------------------
    Context con;

    // 漫画本設置ディレクトリパス
    static String dirPathBooks;
    /**
     * Returns null until a FileManager has been constructed.
     */
    public static String getBooksDir()
    {
        return dirPathBooks;
    }

    // booksディレクトリ内のファイル存在チェック
    public static boolean bookFileExists(String filename)
    {
        // Before any construction dirPathBooks is null, and Java concatenation then gives a path
        // starting with "null".
        String fullPath = dirPathBooks + filename;
        return fileExists(fullPath);
    }

    public static boolean fileExists(String path)
    {
        File file = new File(path);
        boolean isExist = file.exists();
        if(isExist){
            return true;
        }
        else
        {
            return false;
        }
    }


    String dirPathFiles; // ファイルの設置ディレクトリパス


    public boolean mkdir(String mkdirPath)
    {
        // ディレクトリ作成
        File dir = new File(mkdirPath);
        // Returns false when the directory already exists, its parent is missing or creation
        // fails.
        boolean result = dir.mkdir();

        return result;

    }
}
