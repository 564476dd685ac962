package com.miveza.android003;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The app's start. It holds the TwitterUtil for the game side, starts the expansion download, and
 * receives the browser's return from the Twitter sign-in (singleTask, so it comes to onNewIntent).
 */
public class MainActivity extends Activity {
    public TwitterUtil mTwitterUtil = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTwitterUtil = new TwitterUtil(this);
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(),
                    DLService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    // Ends a sign-in: with the callback it exchanges the token, without it the attempt is dropped.
    @Override
    protected void onResume() {
        super.onResume();
        mTwitterUtil.verifyCheck(getIntent());
    }
}
