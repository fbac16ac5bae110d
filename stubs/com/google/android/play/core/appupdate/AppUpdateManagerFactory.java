// Stand-in for Play Core's AppUpdateManagerFactory (not served by the registries this project reaches).
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
