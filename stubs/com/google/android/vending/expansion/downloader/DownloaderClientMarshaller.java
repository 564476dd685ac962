/*
 * Stand-in for the Play downloader library's DownloaderClientMarshaller, which no registry
 * serves: only the member the app calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Starts serviceClass unless the main expansion file of this version is already in the obb
     * folder.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationIntent,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String name = "main." + info.versionCode + "." + context.getPackageName() + ".obb";
        if (new File(context.getObbDir(), name).isFile()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }
}
