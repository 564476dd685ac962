/*
 * Configures the downloader library's service for this app by supplying the licensing public key,
 * the salt the library uses, and the receiver class its alarms target so an interrupted download
 * can resume.
 */
package com.miveza.android003;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DLService extends DownloaderService {

    private static final String BASE64_PUBLIC_KEY =
            "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library schedules its alarms against this class name, which leads back to
        // AlarmReceiver.
        return AlarmReceiver.class.getName();
    }
}
