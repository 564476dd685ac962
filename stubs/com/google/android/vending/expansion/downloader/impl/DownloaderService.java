/*
 * Stand-in for the Play downloader library's DownloaderService, which no registry serves: it
 * sets the retry alarm when there is no network, and otherwise asks the licence server's
 * stand-in, which always refuses, so nothing is ever downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.vending.licensing.LicenseServer;

public abstract class DownloaderService extends IntentService {
    private static final long RETRY_DELAY_MS = 60 * 1000;

    public DownloaderService() {
        super("DownloaderService");
    }

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    protected void onHandleIntent(Intent intent) {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + RETRY_DELAY_MS,
                    PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE));
            Log.i("DownloaderService", "no network: retry alarm set");
            return;
        }
        if (!LicenseServer.allows(getPackageName(), getPublicKey(), getSALT())) {
            Log.w("DownloaderService", "licence refused: nothing is downloaded");
        }
    }
}
