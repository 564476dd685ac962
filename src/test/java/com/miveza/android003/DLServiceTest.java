/*
 * Checks what starting MainActivity does to the download service. With a network, DLService is
 * started once, the licence check is refused and no retry alarm is set. Without a network, the
 * retry alarm is expected to start DLService again each time it fires, until the expansion file
 * exists.
 */
package com.miveza.android003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DLServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Takes the service start that Robolectric recorded, checks that it targets DLService and runs
     * its intent handling synchronously on this thread.
     */
    private void runStartedDLService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DLService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(DLService.class, started).create().handleIntent();
    }

    @Test
    public void startRunsTheLicenceCheckWhichIsRefused() {
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("com.miveza.android003", app.getPackageName());
        runStartedDLService();
        // The first DownloaderService log line has to come from the licence branch, which proves
        // the network check passed.
        assertTrue(ShadowLog.getLogsForTag("DownloaderService").get(0).msg.contains("licence refused"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void withoutNetworkTheAlarmRestartsDLServiceWhileTheObbIsMissing() throws Exception {
        // With no active network, the service takes the no-network branch and schedules the retry
        // alarm.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.setupActivity(MainActivity.class);
        runStartedDLService();
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;

        // Sending the alarm's broadcast and idling the looper delivers it; the next line expects a
        // fresh DLService start from that.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedDLService();

        // An external storage dir is added so that getObbDir resolves and the file can be created.
        ShadowEnvironment.addExternalDir("storage");
        assertTrue(new File(app.getObbDir(), "main.1.com.miveza.android003.obb").createNewFile());
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
