/*
 * Shared base for the app's activities. While an activity is between onResume and onPause it is
 * registered on the default EventBus. Posted EventBusMessage objects named toast.message or
 * dialog.GenericDialogButton1 are then shown on the main thread, as a toast or as a one-button
 * alert. It also keeps at most one progress spinner on screen and wraps the network check and the
 * Volley error text that subclasses call.
 */
package com.torsavia.hijikatakun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.torsavia.hijikatakun.Libraries.NetworkManager;
import com.torsavia.hijikatakun.Libraries.RequestManager;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens: receives EventBus events while resumed and shows toasts, dialogs
 * and progress.
 */
public class BaseActivity extends Activity {
    /**
     * The spinner now shown, or null. startProgress replaces it and dismissProgress clears it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so each resume registers once.
        // Messages posted while the screen is paused are not shown by it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Other names are ignored. Data values go through String.valueOf, so a missing key shows the
     * text "null".
     */
    public void onEventMainThread(EventBusMessage message) {
        if (message.name.equals("toast.message")) {
            showToast(String.valueOf(message.data.get("title")), Toast.LENGTH_SHORT, this);
        } else if (message.name.equals("dialog.GenericDialogButton1")) {
            new AlertDialog.Builder(this)
                    .setTitle(String.valueOf(message.data.get("title")))
                    .setMessage(String.valueOf(message.data.get("message")))
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    public void startProgress(String message, Context con) {
        // Closing any earlier spinner first means a second call never leaves a spinner on screen
        // that nothing refers to any more.
        dismissProgress();
        progressDialog = new ProgressDialog(con);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showToast(String message, int length, Context con) {
        Toast.makeText(con, message, length).show();
    }

    public String volleyRequestErrorMessage(VolleyError error) {
        return new RequestManager().volleyRequestErrorMessage(error);
    }

    public boolean checkReachableWithToast() {
        return isReacheable(this, true);
    }

    /**
     * Runs NetworkManager.check with false. If isToast is true and the check fails, a short toast
     * is shown on the given context. The check's result is returned in both cases.
     */
    public boolean isReacheable(Context con, boolean isToast) {
        boolean reachable = NetworkManager.check(con, false);
        if (!reachable && isToast) {
            showToast("ネットワークに繋がっていません", Toast.LENGTH_SHORT, con);
        }
        return reachable;
    }
}
