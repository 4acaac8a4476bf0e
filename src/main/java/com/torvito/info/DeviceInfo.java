/*
 * Takes a snapshot of package name, model, OS release, language and Android ID at construction. It
 * turns them into URL-encoded key=value strings. The constructor is package-private, so instances
 * come from AdUtils.request. The "track" type adds android_id to the four common entries, which
 * the tracking test sees in the install POST.
 */
package com.torvito.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/*
 * The device info sent with each ad request ("ad") and with the install tracking ("track").
 */

public class DeviceInfo {
    private final String mPackageName;
    private final String mModel;
    private final String mOsVersion;
    private final String mLanguage;
    private final String mAndroidId;

    DeviceInfo(Context context) {
        mPackageName = context.getPackageName();
        mModel = Build.MODEL;
        mOsVersion = Build.VERSION.RELEASE;
        // Read once here, so a locale change after construction is not reflected.
        mLanguage = Locale.getDefault().getLanguage();
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /*
     * return the url encoded key=value entries of the given type
     */
    public String[] toArray(String type) {
        ArrayList<String> entries = new ArrayList<String>();
        add(entries, "package", mPackageName);
        add(entries, "model", mModel);
        add(entries, "os_version", mOsVersion);
        add(entries, "lang", mLanguage);
        // Any type other than "track", "ad" included, gets only the four common entries. A null
        // type throws NullPointerException here.
        if (type.equals("track")) {
            add(entries, "android_id", mAndroidId);
        }
        return entries.toArray(new String[0]);
    }

    private void add(ArrayList<String> entries, String key, String value) {
        // A null value still yields the key with an empty value, for example android_id=.
        // URLEncoder turns a space into +, so a model "A B" becomes model=A+B.
        entries.add(key + "=" + (value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8)));
    }
}
