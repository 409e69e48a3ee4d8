/*
 * Volley HTTP stack that puts a User-Agent header, read from PrefManager, on every connection
 * HurlStack opens.
 */
package com.torsavia.hijikatakun.Libraries;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;
import com.torsavia.hijikatakun.PrefManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley stack that sends the app's User-Agent with every request.
 */
public class MyHurlStack extends HurlStack {

    public MyHurlStack(Context con) {
        super();
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // The header is read again for each connection, so a change in PrefManager applies from
        // the next request on.
        HttpURLConnection connection = super.createConnection(url);
        connection.setRequestProperty("User-Agent", new PrefManager().getUserAgent());
        return connection;
    }
}
