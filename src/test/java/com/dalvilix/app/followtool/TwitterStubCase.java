package com.dalvilix.app.followtool;

import android.content.Context;

import com.dalvilix.app.followtool.twitterapi.TwitterUtils;
import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import twitter4j.auth.AccessToken;
import twitterstub.TwitterStubServer;

/** Each test gets the stub server freshly loaded from the shipped seed, twitter4j pointed at it, and API v1.1 selected. */
@RunWith(AppTestRunner.class)
public abstract class TwitterStubCase {
    static final long ME = 1001;
    static final String TOKEN = ME + "-token";

    protected final Context context = RuntimeEnvironment.getApplication();
    protected static TwitterStubServer server;

    @Before
    public void seedServer() throws IOException {
        try (FileInputStream seed = new FileInputStream("stubs/twitterstub/seed.json")) {
            if (server == null) {
                server = TwitterStubServer.start(seed);
            } else {
                server.reseed(seed);
            }
        }
        server.pointTwitter4jHere();
        TwitterVersionSelector.getInstance().updateFlagOfV2Enable(false);
    }

    /** Stores an access token as sign-in does; ids before the '-' name the user, as Twitter's do. */
    protected String signIn(long userId) {
        String token = userId + "-token";
        TwitterUtils.storeAccessToken(context, new AccessToken(token, "secret"));
        return token;
    }

    /** The browser's part of sign-in: follows the authorization page's redirect to the callback URL. */
    static String authorize(String authorizationUrl) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        page.setInstanceFollowRedirects(false);
        return page.getHeaderField("Location");
    }
}
