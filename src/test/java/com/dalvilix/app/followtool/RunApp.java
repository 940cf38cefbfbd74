/*
 * Completes sign-in when needed: the sign-in activity's browser intent goes to authorize, and the
 * returned callback URL is fed back as a new intent. The test then waits on the main looper until
 * the account list has rows laid out. It lets pending delayed work run, then reads the screen
 * through the view tree and a software draw.
 */
package com.dalvilix.app.followtool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilix.app.followtool.twitterapi.TwitterOAuthActivity;
import com.dalvilix.app.followtool.twitterapi.TwitterUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric, against the stub server and its shipped seed:
 * launches the manifest's launcher activity, does the browser's part of sign-in when no account is
 * stored, and ends on the account list, printing its visible texts and saving target/screen.png.
 * Run with: mvn -B test -Dtest=RunApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends TwitterStubCase {

    @Test
    public void run() throws Exception {
        // The manifest's launch intent is passed in, while the activity built is MainActivity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // With no stored token, MainActivity has already started the sign-in activity, whose
        // intent is taken here.
        if (!TwitterUtils.hasAccessToken(context)) {
            ActivityController<TwitterOAuthActivity> signIn = Robolectric.buildActivity(TwitterOAuthActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
            // Sign-in starts its browser intent only after work off the main thread, so the test
            // waits for it.
            idleUntil(() -> shadowOf(signIn.get()).peekNextStartedActivity() != null);
            // authorize plays the browser's part and returns the callback URL. That URL is
            // delivered as a new intent, the way a browser redirect reaches the activity.
            String callback = authorize(shadowOf(signIn.get()).getNextStartedActivity().getDataString());
            signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
            idleUntil(() -> signIn.get().isFinishing());
            // The finished sign-in starts the account list, which is built from the intent it
            // sent.
            screen = Robolectric.buildActivity(MainActivity.class, shadowOf(signIn.get()).getNextStartedActivity()).setup().get();
        }
        ListView accounts = ((MainActivity) screen).getListView();
        // Both checks are needed, because the adapter has rows before the ListView has laid out
        // its child views.
        idleUntil(() -> accounts.getAdapter().getCount() > 0 && accounts.getChildCount() > 0);

        // Three seconds of looper time let delayed main-looper work run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        visibleTexts(root, texts);
        System.out.println("Screen shows:" + texts);
        // Native graphics mode makes the draw produce real pixels. The decor view must already be
        // laid out, or its width and height are zero and createBitmap throws.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The quality argument is ignored because PNG is lossless. The target directory must
        // already exist, as it does in a Maven build.
        try (FileOutputStream png = new FileOutputStream(new File("target", "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void visibleTexts(View view, StringBuilder texts) {
        // isShown also requires every ancestor to be visible, and empty texts are skipped. Texts
        // are collected depth-first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
