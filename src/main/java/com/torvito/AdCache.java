package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * This is a class extends Asynctask used as an image loader
 * for the ads images.
 */

class AdCache extends AsyncTask<String, Void, String> {
    private static final String TAG = "[TorviTo]AdCache";
    private Context mContext;
    /**
     * Set from the first execute argument in doInBackground and null before that. Callers read it
     * in onPostExecute to learn which URL the result belongs to.
     */
    private String mLocation;

    public AdCache(Context context) {
        mContext = context;
    }

    public String getLocation() {
        return mLocation;
    }

    /*
     * convert a http path to filepath
     */
    private String generateTempFileName(String url) {
        String tempFileName = url.replaceAll("\\(?\\b(http[s]://)[-A-Za-z0-9+&@#%?=~_()|!:,.;]*", "");
        // substring(1) drops the leading slash. On an empty string it throws, and the catch in
        // doInBackground handles that.
        tempFileName = tempFileName.substring(1).replaceAll("/", ".");
        return tempFileName;
    }

    /*
     * convert a filepath to android jsbridge path
     */
    private String generateNativePath(String path) {
        // AdResult.getAppIcon strips this prefix again to get a plain filesystem path.
        return "file://" + path;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        mLocation = sUrl[0];
        InputStream input = null;
        OutputStream output = null;
        // Starts as the remote URL, so any failure or non-200 reply hands the caller the original
        // URL unchanged.
        String filePath = mLocation;
        HttpURLConnection http = null;
        File file = null;
        try {
            String fileName = generateTempFileName(mLocation);
            file = new File(mContext.getCacheDir(), fileName);

            //return from cache
            if (file.length() > 0) {
                // A non-empty file from an earlier download counts as a cache hit and no request
                // is made. A missing file has length 0 and is fetched.
                return generateNativePath(file.getAbsolutePath());
            }

            //fetch image
            URL url = new URL(mLocation);
            http = (HttpURLConnection) url.openConnection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                http.setUseCaches(false);
            }

            //10 seconds timeout
            http.setConnectTimeout(10 * 1000);

            //retrieve image
            http.connect();
            // Only a 200 reply is written to disk. Other codes write no file, and filePath stays
            // the remote URL.
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int count;
                input = http.getInputStream();
                output = new FileOutputStream(file.getAbsolutePath());

                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[4096];
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                filePath = generateNativePath(file.getAbsolutePath());
            }
        } catch (Exception ex) {
            // Bad URLs, timeouts and write errors all end here, and the remote URL is returned.
            Log.d(TAG, ex.toString());
            //a broken download leaves no partial image in the cache
            if (file != null)
                file.delete();
        } finally {
            // A failed close is swallowed, so disconnect still runs.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (Exception ignored) {
            }
            if (http != null)
                http.disconnect();
        }

        return filePath;
    }
}
