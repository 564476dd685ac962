/*
 * Tests TwitterUtil's sign-in and posting through AppRun's helpers and the local server. The tests
 * cover a full sign-in, callbacks with a missing or wrong verifier, and a cancel before the
 * browser opens. They also cover reusing a saved sign-in after a restart. These tests share the
 * server's static state and the app's shared preferences, so tokens and posted statuses from
 * earlier sign-ins stay around.
 */
package com.miveza.android003;

import static com.miveza.android003.AppRun.await;
import static com.miveza.android003.AppRun.signIn;
import static com.miveza.android003.AppRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import twitter.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterUtilTest {
    @Test
    public void signInConnects() throws Exception {
        ActivityController<MainActivity> app = start();
        signIn(app, null);
        assertTrue(app.get().mTwitterUtil.isTokenEnable());
    }

    @Test
    public void callbackWithoutVerifierOrRefusedLeavesItNotConnected() throws Exception {
        ActivityController<MainActivity> app = start();
        // An empty replacement strips the verifier, so the access-token request matches no
        // verifier and gets 401.
        signIn(app, "");
        assertFalse(app.get().mTwitterUtil.isTokenEnable());
        // The server consumes a verifier only when token and value both match, so "forged" fails
        // as well.
        signIn(app, "&oauth_verifier=forged");
        assertFalse(app.get().mTwitterUtil.isTokenEnable());
    }

    @Test
    public void cancelOpensNoBrowserAndTheNextResumeEndsTheAttempt() throws Exception {
        ActivityController<MainActivity> app = start();
        TwitterUtil twitter = app.get().mTwitterUtil;
        twitter.startAuthorize();
        // Cancelling right after starting means no browser intent is sent. The attempt stays
        // connecting until the next onResume, where verifyCheck sees no callback and ends it.
        twitter.connectionChancel();
        await(() -> !twitter.isConnectingWait());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertTrue(twitter.isConnecting());
        app.pause().resume();
        assertFalse(twitter.isConnecting());
    }

    @Test
    public void savedSignInPostsAtNextStartButNotMidSignInOrWithoutItsSecret() throws Exception {
        // The first activity signs in and stores its token. The second start reuses the running
        // server, and the new activity reads the stored token.
        signIn(start(), null);
        MainActivity restarted = start().get();
        TwitterUtil twitter = restarted.mTwitterUtil;
        twitter.initTweet();
        twitter.tweet("a line");
        await(() -> twitter.tweetProcessStatus() != 0);
        assertEquals(1, twitter.tweetProcessStatus());
        assertEquals("a line", TwitterServer.statuses.get(TwitterServer.statuses.size() - 1));
        // An empty status gets 403 from the server, which the util reports as -1.
        twitter.tweet("");
        await(() -> twitter.tweetProcessStatus() != 0);
        assertEquals(-1, twitter.tweetProcessStatus());
        twitter.initAuthorize();
        twitter.tweet("mid sign-in");
        // The sleep and looper idle give any background post time to finish, so the check shows
        // that nothing changed the status to success while a sign-in was in progress.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, twitter.tweetProcessStatus());

        // Removing only the secret from the token preferences is enough for the next instance to
        // treat the saved sign-in as unusable.
        restarted.getSharedPreferences("msd_twitter_axs_token", Context.MODE_PRIVATE).edit().remove("msd_axsSecret")
                .commit();
        assertFalse(start().get().mTwitterUtil.isTokenEnable());
    }
}
