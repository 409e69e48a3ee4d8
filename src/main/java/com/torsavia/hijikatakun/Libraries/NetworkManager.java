/*
 * Reports whether the device has a connected active network, and can tell the user with an OK-only
 * error dialog when it does not.
 */
package com.torsavia.hijikatakun.Libraries;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {

    /**
     * Returns true only when there is an active network and it reports itself connected. Both
     * failing cases show the same dialog when isAlert is true and return false: no active network
     * at all, or one that exists but is not connected. The context is also used to build the
     * dialog.
     */
    public static boolean check(Context con, boolean isAlert) {
        ConnectivityManager cm = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means the system has no default network to report.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean ret = false;
        if (netInfo != null) {
            if (netInfo.isConnected()) {
                ret = true;
            } else {
                if (isAlert) {
                    new AlertDialog.Builder(con)
                            .setTitle("通信エラー")
                            .setMessage("ネットワークに繋がっていません。\n通信できる環境でお使いください。")
                            .setPositiveButton("OK", null)
                            .show();
                }
                ret = false;
            }
        } else {
            if (isAlert) {
                new AlertDialog.Builder(con)
                        .setTitle("通信エラー")
                        .setMessage("ネットワークに繋がっていません。\n通信できる環境でお使いください。")
                        .setPositiveButton("OK", null)
                        .show();
            }
            ret = false;
        }
        return ret;
    }

}
