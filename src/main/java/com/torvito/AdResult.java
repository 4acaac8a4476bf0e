/*
 * Holds one ad server reply. The public fields carry the request URL, HTTP status, message and raw
 * body, and init parses the body into the JSONObject that the getters read. Getters return null,
 * or -1 for numbers, when the JSON is missing or lacks the key, and they log the exception.
 * AdRequest fills the fields in the background, then rewrites the ads HTML and the app_icon_view
 * entry as images are cached. After that the getters return local file paths.
 */
package com.torvito;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This is a simple handle for jsonobject
 */

class AdResult {
    private static final String TAG = "[TorviTo]AdResult";
    private JSONObject mJson = null;
    public String location = "";
    public String message = "";
    public String content = "";
    public String icon = "";
    /**
     * -1 means no reply was read. AdRequest also sets it to mark a rejected ad.
     */
    public int status = -1;

    /*
     * Convert a json string to jsonobject
     */
    public void init() {
        try {
            // On failure mJson becomes null, and every getter falls back to its null or -1
            // default.
            mJson = new JSONObject(content);
        } catch (Exception ex) {
            message = ex.toString();
            mJson = null;
        }
    }

    /*
     * Return a JSONObject
     */
    public JSONObject getJSON() {
        return mJson;
    }

    /*
     * Set ad icon
     */
    public void setAppIconUrl(String url) {
        if (mJson != null) {
            try {
                // Overwrites the server's icon URL in place, so getAppIconURL and getAppIcon then
                // see the cached path.
                mJson.put("app_icon_view", url);
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
            }
        }
    }

    /*
     * Return ad icon image
     */
    public Bitmap getAppIcon() {
        if (mJson != null) {
            String filename;
            try {
                //Remove jsbridge string
                filename = mJson.getString("app_icon_view").replaceAll("file://", "");
                File f = new File(filename);
                if (!f.isFile()) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                // The cached file is deleted after decoding, so a second call returns null. A
                // later AdCache run for the same URL downloads the image again.
                f.delete();
                return bitmap;
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return null;
            }

        }

        return null;
    }

    /*
     * Return the url where ad icon is stored
     */
    public String getAppIconURL() {
        if (mJson != null) {
            try {
                //Remove escape backslashes
                return mJson.getString("app_icon_view").replaceAll("\\\\", "");
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return null;
            }
        }

        return null;
    }

    /*
     * Return the ad name
     */
    public String getAppname() {
        if (mJson != null) {
            try {
                return mJson.getString("app_name").replaceAll("\\\\", "");
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return null;
            }
        }

        return null;
    }

    /*
     * Return the html code for ad information
     */
    public String getAds() {
        if (mJson != null) {
            try {
                String result = mJson.getString("ads");
                result = result.replaceAll("\\\\", "");
                result = result.replaceAll("javascript:void\\(0\\)", "close://now");
                return result;
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return null;
            }
        }

        return null;
    }

    /*
     * Store html code to jsonobject
     */
    private void setAds(String html) {
        try {
            // Reached only through replace, after getAds has read the HTML from the same JSON.
            mJson.put("ads", html);
        } catch (JSONException ex) {
            Log.d(TAG, ex.toString());
        }
    }

    /*
     * A simple replace for html code
     */
    protected void replace(String origchar, String newchar) {
        // Requires parsed JSON with an ads entry. String.replace swaps every literal occurrence,
        // with no regex meaning, and the stored HTML keeps getAds' rewrites.
        String html = getAds();
        html = html.replace(origchar, newchar);
        setAds(html);
    }

    /*
     * Return the css code for formating this layout
     */
    public String getCss() {
        if (mJson != null) {
            try {
                return mJson.getString("ads_css");
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return null;
            }
        }

        return null;
    }

    /*
     * Return the tracking link
     */
    public String getTrackerLink() {
        if (mJson != null) {
            try {
                return mJson.getString("tracking_link");
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return null;
            }
        }

        return null;
    }

    /*
     * Return the ad type.
     */
    public int getAdsType() {
        if (mJson != null) {
            try {
                // ad_type is read as a string and parsed, so "2" and 2 both yield 2. A non-numeric
                // value yields -1.
                return Integer.parseInt(mJson.getString("ad_type"));
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return -1;
            }
        }

        return -1;
    }

    /*
     * Return the adspace id of torvito.
     */
    public int getAdsID() {
        if (mJson != null) {
            try {
                return mJson.getInt("sid");
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                return -1;
            }
        }

        return -1;
    }
}
