/*
 * Drives the account list screen against the stub Twitter server from TwitterStubCase. It covers
 * sign-in when no account is stored, the list and deletion from it, the add button's limit, the
 * error and network notices, the add and alert dialogs, and the review prompt. Accounts load off
 * the main thread, so most checks wait with idleUntil until the adapter or a dialog reaches the
 * expected state. Helpers read the latest dialog through Robolectric shadows and click its
 * buttons.
 */
package com.dalvilix.app.followtool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvilix.app.followtool.twitterapi.TwitterOAuthActivity;
import com.dalvilix.app.followtool.twitterapi.TwitterUtils;
import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends TwitterStubCase {

    @After
    public void noRemoteConfigServer() {
        // The remote-config file that theAlertFollowsTheRemoteV2Flag sets is cleared after every
        // test, so later tests do not read it.
        System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListView listedAccounts(MainActivity activity, int count) {
        ListView list = activity.getListView();
        // It waits for the exact count, because the adapter can keep showing the old list until
        // the background reload finishes.
        idleUntil(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted to the main looper before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withNoAccountItOpensSignInAndFinishes() {
        MainActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertEquals(TwitterOAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps each listed row and checks that the menu opens for that row's own account. */
    private void assertEachRowOpensItsOwnAccount(MainActivity activity) {
        // Maps each signed-in token to its account's screen name. A row opens the right account
        // only if the menu's screen_name matches the token it was sent.
        Map<String, String> names = Map.of("1003-token", "@mika_tanaka", TOKEN, "@hana_sato", "1004-token", "@lucas_rossi");
        ListView list = activity.getListView();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // The view argument is null and the id equals the position.
            list.performItemClick(null, row, row);
            Intent menu = shadowOf(activity).getNextStartedActivity();
            assertEquals(names.get(menu.getStringExtra("token")), menu.getStringExtra("screen_name"));
        }
    }

    private void delete(MainActivity activity, int row) {
        activity.deleteButtonClicked(activity.getListView());
        AlertDialog dialog = latestDialog();
        // Choosing the item only selects it; the positive button's listener, called directly
        // below, does the deletion.
        shadowOf(dialog).clickOnItem(row);
        activity.mButtonListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE); // the list reloads from here
    }

    @Test
    public void listsAccountsInTokenOrderAndDeletesTheChosenOne() {
        // Accounts 1003, ME and 1004 are signed in in that order, and rows 0 and 1 must follow the
        // same order.
        signIn(1003);
        signIn(ME);
        signIn(1004);
        MainActivity activity = launch();
        ListView list = listedAccounts(activity, 3);
        assertEquals("@mika_tanaka", list.getAdapter().getItem(0));
        assertEquals("@hana_sato", list.getAdapter().getItem(1));
        // With three accounts the add button stays visible, and the ad banner is the first child
        // of AdLayout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton2).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdView);

        // Row 0 is 1003's account.
        delete(activity, 0);
        assertEachRowOpensItsOwnAccount(activity); // before the reload ends
        listedAccounts(activity, 2);
        // After the reload, both the first row and the first stored token belong to ME, which
        // shows 1003's token was removed.
        assertEquals("@hana_sato", list.getAdapter().getItem(0));
        assertEquals(TOKEN, TwitterUtils.getTokenList(context).get(0));

        // The reload after the next delete fails: 1004's credentials are gone.
        context.getSharedPreferences("1004-token", Context.MODE_PRIVATE).edit().clear().commit();
        // Row 0 is now ME's account, which leaves only 1004, whose preferences were just cleared.
        delete(activity, 0);
        idleUntil(() -> latestDialog().isShowing() && context.getString(R.string.account_list_err_msg).equals(message(latestDialog())));
        // Even after the failed reload, every remaining row must still open its own account.
        assertEachRowOpensItsOwnAccount(activity);
    }

    @Test
    public void theAddButtonHidesAboveFifteenAccounts() {
        // Signing in ME 16 times gives 16 listed accounts, the first count above fifteen. Only
        // that count is checked.
        for (int i = 0; i < 16; i++) {
            signIn(ME);
        }
        MainActivity activity = launch();
        listedAccounts(activity, 16);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton2).getVisibility());
    }

    @Test
    public void aTokenWithoutCredentialsShowsTheErrorDialog() {
        signIn(ME);
        // Clearing the token's preferences leaves the token stored but without its credentials.
        context.getSharedPreferences(TOKEN, Context.MODE_PRIVATE).edit().clear().commit();
        launch();
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(context.getString(R.string.account_list_err_msg), message(latestDialog()));
    }

    @Test
    public void withoutNetworkItSaysSo() {
        signIn(ME);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        // The toast is expected as soon as setup returns, with no further wait.
        assertEquals(context.getString(R.string.no_network_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAddDialogOpensHelpOrSignIn() {
        signIn(ME);
        MainActivity activity = launch();
        activity.addButtonClicked(null);
        // The positive button opens the help page in a browser, and the negative button opens
        // sign-in.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://followtool-help.example/"));
        activity.addButtonClicked(null);
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(TwitterOAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAlertFollowsTheRemoteV2Flag() throws Exception {
        signIn(ME);
        File config = File.createTempFile("remote", ".properties");
        // Each launch reads the flag from this file. The loop writes true and then false, so the
        // switch is checked in both directions.
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, config.getPath());
        for (boolean v2 : new boolean[] {true, false}) {
            Files.writeString(config.toPath(), "v2_android_enable=" + v2 + "\n");
            MainActivity activity = launch();
            // The flag arrives asynchronously, so the alert is opened only after the selector
            // reflects it.
            idleUntil(() -> TwitterVersionSelector.getInstance().selectedV2() == v2);
            activity.alertButtonClicked(null);
            assertEquals(context.getString(v2 ? R.string.followcheck_alert_message_v2 : R.string.followcheck_alert_message), message(latestDialog()));
        }
    }

    @Test
    public void theThirtiethLaunchAsksForAReviewThatOpensTheStore() {
        signIn(ME);
        // A stored count of 29 makes this launch the 30th, which AppInfoTest shows is a review
        // launch.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lanchCount", 29).commit();
        MainActivity activity = launch();
        AlertDialog review = latestDialog();
        assertEquals(context.getString(R.string.reviewplease_massage), message(review));
        click(review, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dalvilix.app.followtool", store.getDataString());
        // Opening the store leaves the list screen running.
        assertFalse(activity.isFinishing());
    }
}
