/*
 * Runs the OAuth sign-in of one account in two network steps, each on an AsyncTask so the network
 * calls stay off the main thread. startAuthorize fetches a request token and opens its
 * authorization URL. The browser's redirect back to the callback URL reaches onNewIntent, which
 * exchanges the request token and verifier for an access token. Both steps share mTwitter and
 * mRequestToken, so the exchange only works after the first step has set the token.
 */
package com.dalvilix.app.followtool.twitterapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dalvilix.app.followtool.MainActivity;
import com.dalvilix.app.followtool.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in one account: gets a request token, opens the authorization page in the browser, and
 * on the callback (singleTask, so it arrives in onNewIntent) trades the verifier for the access
 * token, stores it and returns to MainActivity.
 */
public class TwitterOAuthActivity extends Activity {

    private String mCallbackURL;
    private Twitter mTwitter;
    /**
     * Set by the first step and needed by the exchange, which must use the same request token.
     */
    private RequestToken mRequestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackURL = getString(R.string.twitter_callback_url);
        mTwitter = TwitterUtils.getTwitterInstance(this);
        startAuthorize();
    }

    private void startAuthorize() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
                    return mRequestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String url) {
                if (url != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    showFailure();
                }
            }
        }.execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // Intents that are not the callback are ignored, and the activity keeps waiting.
        if (uri == null || !uri.toString().startsWith(mCallbackURL)) {
            return;
        }
        final String verifier = uri.getQueryParameter("oauth_verifier");
        // Without a verifier there is nothing to exchange, so sign-in ends as failed.
        if (verifier == null) {
            showFailure();
            return;
        }
        new AsyncTask<Void, Void, AccessToken>() {
            @Override
            protected AccessToken doInBackground(Void... params) {
                try {
                    return mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                if (accessToken != null) {
                    TwitterUtils.storeAccessToken(TwitterOAuthActivity.this, accessToken);
                    // CLEAR_TOP brings back an existing MainActivity and removes the activities
                    // above it, this one included.
                    startActivity(new Intent(TwitterOAuthActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                } else {
                    showFailure();
                }
            }
        }.execute();
    }

    private void showFailure() {
        // Each of the three failure paths ends here, showing the toast and closing this screen.
        Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
        finish();
    }
}
