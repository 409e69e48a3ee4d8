/*
 * Process-wide setup that runs in Application.onCreate before any activity starts. It stores this
 * object as the static instance and initialises Parse with the application id, client key and
 * server read from string resources. It then initialises Parse's Twitter login and the Universal
 * Image Loader with its default configuration, and creates a FileManager for the books folder. The
 * Google Analytics tracker is built only on first request and is then reused.
 */
package com.torsavia.hijikatakun;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseTwitterUtils;
import com.torsavia.hijikatakun.Libraries.FileManager;

/**
 * Sets up Parse, Twitter, the image loader and the books folder before any screen starts.
 */
public class HijikatakunApplication extends Application {
    private static HijikatakunApplication instance;
    private Tracker tracker;

    public static HijikatakunApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        new FileManager(this);
    }

    public synchronized Tracker getTracker() {
        // Because the method is synchronized, two threads asking at once get the same tracker
        // rather than two.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    public static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
