/*
 * Receives the alarm broadcast that the expansion-file downloader schedules and asks the
 * downloader library to start DLService if a download is still needed; DLService names this class
 * as its alarm receiver.
 */
package com.miveza.android003;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    DLService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry is only logged, so the broadcast ends without starting the
            // service.
            e.printStackTrace();
        }
    }
}
