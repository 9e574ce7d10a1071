// Stand-in for the Tenjin attribution SDK (not served here): one instance that takes the calls and sends nothing.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {
    public enum AppStoreType { googleplay }

    private static TenjinSDK instance;

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null) instance = new TenjinSDK();
        return instance;
    }

    public void setAppStore(AppStoreType type) {
        Log.i("TenjinSDK", "app store " + type);
    }
}
