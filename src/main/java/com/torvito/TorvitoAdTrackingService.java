/*
 * Background service that reports an app install once. onStartCommand calls AdUtils.request and
 * continues in its onload callback with onInstall. onInstall checks a flag in the TorvitoAdFile
 * shared preferences and either stops at once or POSTs device info from an AsyncTask. Only a 200
 * reply sets the flag, so a failed attempt is repeated on a later start. In every case
 * onPostExecute stops the service with the start id saved in onStartCommand.
 */
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service only needed for tracking the app
 */

public class TorvitoAdTrackingService extends Service {
    private static final String TAG = "Torvito"; //tag
    /**
     * Preference key whose true value records that an install report has already been accepted.
     */
    private static final String TRACK_KEY = "TORVITO_INSTALLED"; //install key
    private static String mTrackUrl = "https://www.adnetwork.example/track_install/?os=android"; //install url
    private static final boolean IS_TEST = false;
    private StringBuilder logger;
    /**
     * Saved so close stops the service only for the latest start. stopSelf(int) does nothing if a
     * newer start has arrived since.
     */
    private int mStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        AdUtils adutils = new AdUtils() {
            @Override
            public void onload() {
                onInstall();
            }
        };

        // onInstall runs only when AdUtils calls onload.
        adutils.request(this);

        //this service stops itself once the install tracking has been sent.
        return START_REDELIVER_INTENT;
    }

    private void onInstall() {

        final SharedPreferences sharedPref = getSharedPreferences("TorvitoAdFile", MODE_PRIVATE);
        // Defaults to false, so the first run with no saved flag sends the report.
        boolean alreadyTrack = sharedPref.getBoolean(TRACK_KEY, false);
        if (alreadyTrack) {
            close(); //nothing to send, stop the service
            return;
        }

        AsyncTask<String, String, String> trackTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(final String... sUrl) {
                HttpURLConnection http = null;
                try {
                    URL url = new URL(mTrackUrl);
                    http = (HttpURLConnection) url.openConnection();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        http.setUseCaches(false);
                    }

                    //10 seconds timeout
                    http.setConnectTimeout(10 * 1000);
                    // Setting doOutput and POST lets the device info go in the request body.
                    http.setDoOutput(true);
                    http.setRequestMethod("POST");

                    OutputStream os = http.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));

                    DeviceInfo deviceinfo = AdUtils.getDeviceInfo();
                    StringBuilder sb = new StringBuilder();
                    int run = 0;
                    // Entries are joined with &, so ["a=1","b=2"] becomes a=1&b=2. A null array
                    // sends an empty body.
                    String[] data = deviceinfo.toArray("track");
                    if (data != null) {
                        for (String info : data) {
                            if (run++ > 0)
                                sb.append("&");
                            sb.append(info);
                        }
                    }
                    // The body is written and closed before connect(). getOutputStream has already
                    // opened the connection, so the later connect() does not open a second one.
                    writer.write(sb.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    //send tracking request
                    http.connect();

                    int status = http.getResponseCode();
                    // Only a 200 reply marks the install as tracked. commit writes synchronously
                    // on this worker thread.
                    if (status == HttpURLConnection.HTTP_OK) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean(TRACK_KEY, true);
                        editor.commit();
                    }

                } catch (Exception ex) {
                    // Any failure leaves the flag unset, so the report is sent again on a later
                    // start.
                    ex.printStackTrace();
                } finally {
                    if (http != null)
                        http.disconnect();
                }
                return null;

            }

            @Override
            public void onPostExecute(String result) {
                // Runs whether or not the POST succeeded.
                close(); //stop the service
            }
        };

        trackTask.execute();
    }

    public void close() {
        stopSelf(this.mStartId);
    }
}
