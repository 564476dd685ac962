/*
 * Runs the app under Robolectric against a local Twitter-like HTTP server. run starts the server
 * and MainActivity, signs in by doing the browser's part, posts one status and prints the
 * resulting state. The static helpers start, signIn and await are shared with TwitterUtilTest.
 * await drives the main looper so that callbacks from the background work can run.
 */
package com.miveza.android003;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import twitter.TwitterServer;
import twitter4j.conf.ConfigurationContext;

/** The README's start command; its helpers serve the tests too. */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        // Sends the app's Log output to the console, so the sign-in and posting steps show up
        // while it runs.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = start();
        TwitterUtil twitter = app.get().mTwitterUtil;
        signIn(app, null);
        twitter.initTweet();
        twitter.tweet(System.getProperty("tweet", "Hello"));
        // A tweet status of 0 means the post has not finished; TwitterUtilTest reads 1 as posted
        // and -1 as failed.
        await(() -> twitter.tweetProcessStatus() != 0);
        System.out.println("connected: " + twitter.isTokenEnable() + ", connecting: " + twitter.isConnecting()
                + ", tweet status: " + twitter.tweetProcessStatus() + ", the service holds: " + TwitterServer.statuses);
    }

    /** Starts the Twitter stand-in where twitter4j's settings point, then MainActivity. */
    static ActivityController<MainActivity> start() throws Exception {
        // Takes the port from twitter4j's REST base URL so the server listens where the library
        // sends its requests. Calling start again in the same JVM reuses the running server.
        TwitterServer.start(URI.create(ConfigurationContext.getInstance().getRestBaseURL()).getPort());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Signs in doing the browser's part; a verifier that isn't null replaces the callback's. */
    static void signIn(ActivityController<MainActivity> app, String verifier) throws Exception {
        TwitterUtil twitter = app.get().mTwitterUtil;
        twitter.initAuthorize();
        twitter.startAuthorize();
        // Waits until the request token has come back and the browser intent with the authorize
        // URL has been started.
        await(() -> !twitter.isConnectingWait());
        Intent browser = shadowOf(app.get()).getNextStartedActivity();
        // Pauses and stops the activity, as happens when the browser comes to the foreground.
        app.pause().stop();
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the callback URL carrying the verifier can be read from
        // Location.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        if (verifier != null) {
            // The regex drops everything from the verifier on. For example, "" leaves no verifier
            // and "&oauth_verifier=forged" puts in a wrong one.
            callback = callback.replaceFirst("&oauth_verifier=.*", verifier);
        }
        // Delivers the callback through onNewIntent and then resumes the activity, where onResume
        // hands it to verifyCheck.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).restart().resume();
        await(() -> !twitter.isConnecting());
    }

    /** Runs the main looper until done holds, while AsyncTask's background work goes on. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of at least 10 ms, so about five seconds; the assert then
        // fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
