/*
 * Fetches an ad's JSON over HTTP on a background thread and checks its ad type against the
 * requested one. It then caches every image the ad references before handing the result to a
 * ResponseInterface. onPostExecute either reports a failure at once or calls cacheImage, which
 * starts one AdCache per image plus one for the app icon. Each completion calls onImageCached,
 * which rewrites the ad HTML or the icon URL and fires the response once the count reaches the
 * total. The counters and mAdResult hold state for a single request.
 */
package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * This class extends Asynctask and handle the messages between onload and show ads
 */

class AdRequest extends AsyncTask<String, Void, AdResult> {
    private static final String TAG = "[TorviTo]AdRequest";
    private Context mContext;
    private ResponseInterface mResponse;
    /**
     * Compared with the response's ad_type. AdResult.getAdsType also returns -1 when that field is
     * missing or not numeric.
     */
    private int mRequestType = -1;
    private AdResult mAdResult = null;
    /**
     * mTotalImageCount is fixed before any completion is handled. mCurrentImageCount rises by one
     * per finished download, and the response goes out when the two are equal.
     */
    private int mTotalImageCount = 0;
    private int mCurrentImageCount = 0;

    public AdRequest(Context context, ResponseInterface resp, int requestType) {
        mContext = context;
        mResponse = resp;
        mRequestType = requestType;
    }

    /*
     * abort a async task
     */
    public void abort() {
        Log.d(TAG, "abort Ad");
        // cancel(true) may interrupt the worker thread. A cancelled AsyncTask skips onPostExecute,
        // so no response is delivered.
        cancel(true);
    }

    /*
     * run a async task here
     */
    @Override
    protected AdResult doInBackground(String... sUrl) {
        Log.d(TAG, "load Ad");
        AdResult adResponse = new AdResult();
        adResponse.location = sUrl[0];

        // initiate
        HttpURLConnection http = null;
        try {
            URL url = new URL(adResponse.location);
            http = (HttpURLConnection) url.openConnection();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                http.setUseCaches(false);
            }

            //10 seconds timeout
            http.setConnectTimeout(10 * 1000);

            //retrieve ad
            http.connect();

            // If connect or this call throws, status keeps AdResult's default of -1, which later
            // code treats as failure.
            adResponse.status = http.getResponseCode();
            adResponse.message = http.getResponseMessage();

            BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) http.getContent()));

            String line = "";
            // The first pass appends the empty starting value. The loop joins all lines with no
            // separator, so newlines are dropped.
            do {
                adResponse.content += line;
                line = reader.readLine();
            } while (line != null);

            // When the body is not valid JSON, init clears the JSON and replaces message with the
            // exception text.
            adResponse.init();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            if (http != null)
                http.disconnect();
        }

        return adResponse;
    }

    /*
     * run after doInBackground
     */
    @Override
    protected void onPostExecute(AdResult response) {
        // Example: a request for type 2 with status 200 and ad_type "1" becomes a failure. A
        // result already at -1 is left alone, so its original message survives.
        if (response.getAdsType() != mRequestType && response.status != -1) {
            //if a requesttype is not fit in a responsetype, the result is marked as failed.
            response.status = -1;
            response.message = "Fail to load ads. Check if space id is valid.";
            response.content = "";
            Log.d(TAG, "ads loaded is not valid, check space id");
        }
        // Only a 200 result goes on to image caching. Every other status, including -1, is
        // delivered immediately.
        if (response.status == HttpURLConnection.HTTP_OK) {
            //cache ads resources
            Log.d(TAG, "Ad Received and loading content now...");
            cacheImage(response);
        } else {
            mResponse.onResponse(response);
        }
    }

    /*
     * grab url and cache content
     */
    private void cacheImage(AdResult response) {
        ArrayList<String> imgLink = pullLinks(response.getAds());

        mAdResult = response;
        // The icon increment below also happens before any completion can run, because AdCache's
        // onPostExecute runs on the UI thread after this method returns.
        mTotalImageCount = imgLink.size();

        //load ad icon
        if (response.getAppIconURL() != null) {
            ++mTotalImageCount;
            // Anonymous subclasses let each download report back with its own id and the URL it
            // fetched.
            AdCache adcache = new AdCache(mContext) {
                @Override
                protected void onPostExecute(String result) {
                    //store ad icon ready to bind in ad panel or adengine
                    onImageCached("appicon", getLocation(), result);
                }
            };
            Log.d(TAG, "Ad Icon is loading, url: " + response.getAppIconURL());
            adcache.execute(response.getAppIconURL());
        }

        //load images in ads
        for (int i = 0; i < imgLink.size(); ++i) {
            AdCache adcache = new AdCache(mContext) {
                @Override
                protected void onPostExecute(String result) {
                    //store ad images ready to bind in adwebview
                    onImageCached("ads", getLocation(), result);
                }
            };
            // Duplicate URLs in the HTML are each fetched and counted. The first replace swaps
            // every occurrence, and later ones find nothing to replace.
            adcache.execute(imgLink.get(i));
        }

        //nothing to cache
        if (mTotalImageCount == 0) {
            // With no images and no icon, onImageCached is never called, so the response is sent
            // here.
            mResponse.onResponse(response);
        }
    }

    /*
     * callback when caching image completes.
     * and if completed image count is equal to total images amount then the result is passed to the response listener
     */
    private void onImageCached(final String id, final String loc, final String result) {
        mCurrentImageCount += 1;
        if (id.equals("appicon")) {
            mAdResult.setAppIconUrl(result);
        } else if (id.equals("ads")) {
            mAdResult.replace(loc, result);
        }

        // Example: an icon plus two images gives a total of 3, and the third completion in any
        // order fires onResponse.
        if (mCurrentImageCount == mTotalImageCount) {
            mResponse.onResponse(mAdResult);
        } else {
            Log.d(TAG, (mTotalImageCount - mCurrentImageCount) + " image pending...");
        }
    }

    /*
     * pull out all images path from html
     */
    private ArrayList<String> pullLinks(String text) {
        ArrayList<String> links = new ArrayList<String>();

        String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|](.(?:gif|jpg|jpeg|png|GIF|JPG|JPEG|PNG))";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find()) {
            String urlStr = m.group();
            if (urlStr != null) {
                if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                    urlStr = urlStr.substring(1, urlStr.length() - 1);
                }
                links.add(urlStr);
            }
        }
        return links;
    }
}
