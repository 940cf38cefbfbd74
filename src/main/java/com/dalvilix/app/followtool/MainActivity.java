/*
 * Shows the stored account tokens as a list of screen names and opens a per-account menu when a
 * row is tapped; it also handles the add, delete, settings and notice buttons. On creation it
 * checks connectivity, sets the wallpaper and status bar, starts the interstitial and banner ads,
 * and fetches a remote flag that sets the API version selector. If no access token is stored it
 * opens the OAuth screen and finishes. Otherwise loadTwitterScreenName resolves each token to a
 * screen name off the main thread and fills mAdapter and accountNamesList in the order of
 * TwitterUtils.getTokenList. onListItemClick and the delete dialog use that order to map a row
 * position back to a token index.
 */
package com.dalvilix.app.followtool;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dalvilix.app.followtool.twitterapi.TwitterOAuthActivity;
import com.dalvilix.app.followtool.twitterapi.TwitterUtils;
import com.dalvilix.app.followtool.twitterapi.TwitterVersionSelector;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ListActivity {
    private AdView adView;
    private ActionBar mActionBar;

    /**
     * Rows are the "@"-prefixed screen names, kept in the same order and with the same count as
     * accountNamesList.
     */
    private AccountsAdapter mAdapter;
    /**
     * Replaced with a new instance on every background load and used only there to resolve tokens.
     */
    private TwitterUtils mTwitterUtils;
    /**
     * Stays null until the load callback succeeds and is set back to null when loading fails; the
     * delayed runnable in startAdmobInste reads it.
     */
    private InterstitialAd admobInste;

    /**
     * Mirror of the adapter rows, used to build the delete dialog items and to decide whether the
     * delete button does anything; it stays empty until a load succeeds.
     */
    private List<String> accountNamesList = new ArrayList<>();
    /**
     * Index of the row picked in the delete dialog; it is reset to 0 each time the dialog opens,
     * so pressing DELETE without tapping a row removes the first account.
     */
    private int deleteAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the user gets a long
        // toast and the task is sent to the background.
        if (networkInfo == null) {
            Toast.makeText(this, getString(R.string.no_network_alert), Toast.LENGTH_LONG).show();
            this.moveTaskToBack(true);
        }

        // 親クラス処理の呼び出し
        super.onCreate(savedInstanceState);

        //miniToolBar
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        //xmlレイアウトを設定
        setContentView(R.layout.activity_main);
        // 画像を設定時に必要なbackgroundとimage
        RelativeLayout layout = findViewById(R.id.activity_main);
        // AppInfo picks the wallpaper resource id from the application context, and it becomes the
        // background of the root layout.
        int wallpaperId = AppInfo.getWallpaperResouce(getApplicationContext());
        Drawable wp = getDrawable(wallpaperId);
        layout.setBackground(wp);

        //通知バーまでを塗り潰す
        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        //タイトル
        TextView titleView = findViewById(R.id.titleMenu);
        titleView.setText(R.string.accounts);

        //アドモブ(インタースティシャル)
        startAdmobInste();
        //バナー読み込み
        startAdmob();
        // Declared final so the anonymous completion listener below can read it.
        final FirebaseRemoteConfig mFirebaseRemoteConfig;

        //RemoteConfig
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // With a 60 second minimum interval, a fetch repeated within a minute of the last one is
        // served from the cached values instead of the network.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Defaults from the XML resource give getBoolean a value when the key was never fetched.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The listener is tied to this activity, so the Tasks API removes it when the activity
        // stops and a late result is then ignored.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // Only a successful task pushes the flag, so after a failed fetch the selector
                // keeps whatever state it already had.
                if (task.isSuccessful()) {
                    Log.d("FT4T", "Config params updated: " + task.getResult());
                    boolean updated = mFirebaseRemoteConfig.getBoolean("v2_android_enable");
                    Log.d("FT4T","Remote Config v2_enabled: " + updated);
                    TwitterVersionSelector.getInstance().updateFlagOfV2Enable(updated);
                }
            }
        });

        // Without a token the adapter is never created; the auth screen is opened and this
        // activity finishes, so going back does not return to an empty list.
        if (!TwitterUtils.hasAccessToken(this)) {
            // 端末にtokenが登録されていない場合
            openTwitterAuthActivity();
            finish();
        } else {
            mAdapter = new AccountsAdapter(this);
            setListAdapter(mAdapter);
            loadTwitterScreenName();
        }

        //レビュー依頼
        if (AppInfo.nowReviewTiming(getApplicationContext()) == true && !isFinishing()) {
            showReview();
        }

    }

    //アカウント名リストの読み込み
    private void loadTwitterScreenName() {
        // The token list is read once on the main thread, so the background loop works on a fixed
        // snapshot whose order matches the later row positions.
        final List<String> accounts = TwitterUtils.getTokenList(this);
        final Context context =getApplicationContext();

        new AsyncTask<List<String>, Void, List<String>>() {
            AlertDialog dialog;

            @Override
            protected List<String> doInBackground(List<String>... params) {
                // Gets one entry per token in token order; a failed lookup adds a marker instead
                // of skipping, so the count still matches the tokens.
                List<String> screenNames = new ArrayList<>();

                mTwitterUtils = new TwitterUtils();
                for (String token : accounts) {
                    try {
                        String screenName = mTwitterUtils.getScreenNameOfToken(context, token);
                        screenNames.add(screenName);
                    }catch(IllegalStateException e){
                        // Marker string that onPostExecute checks for to tell that at least one
                        // lookup failed.
                        screenNames.add("FT4T.X5.9VZ.ERROR");
                        e.printStackTrace();
                    }
                }

                return screenNames;
            }

            @Override
            public void onProgressUpdate(Void... progress) {
                if (dialog.isShowing() == false) {
                    dialog.show();
                }
            }

            @Override
            protected void onPostExecute(List<String> resultOfTwitter) {
                // If any token failed, the error dialog is shown and the list is not refilled, so
                // one bad token keeps every account off the screen.
                if(resultOfTwitter.contains("FT4T.X5.9VZ.ERROR")){
                    showError();
                }else if (resultOfTwitter != null) {
                    mAdapter.clear();
                    accountNamesList.clear();
                    for (String name : resultOfTwitter) {
                        mAdapter.add("@" + name);
                        accountNamesList.add("@" + name);
                    }
                    // Scrolls back to the first row after a reload.
                    getListView().setSelection(0);

                    ImageButton imageButton = findViewById(R.id.imageButton2);

                    // The add button is hidden above 15 accounts: 16 resolved names make it
                    // invisible, while 15 leave it visible.
                    if (resultOfTwitter.size() > 15) {
                        imageButton.setVisibility(View.INVISIBLE);
                    } else {
                        imageButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    showError();
                }
            }

            // Stores the dialog in the task's field as well as showing it; OK only cancels it and
            // leaves the list as it is.
            private void showError() {
                dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("ERROR")
                        .setMessage(R.string.account_list_err_msg)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }.execute();
    }


    //アカウントリストのアダプタークラス
    private class AccountsAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;

        /**
         * getView ignores the simple_list_item_1 layout passed to super and inflates list_accounts
         * for every row instead.
         */
        public AccountsAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is; only a new row is inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_accounts, null);
            }

            String account = getItem(position);
            TextView twitterUserNameView = convertView.findViewById(R.id.screen_name);
            twitterUserNameView.setText(account);

            return convertView;
        }
    }

    //レビュー依頼
    private void showReview(){

        // Later just closes the dialog; OK opens the store page for this package through a market:
        // URI, and if no app can handle that URI the ActivityNotFoundException is caught and
        // logged.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle(getString(R.string.reviewplease_title));
        dialog.setMessage(getString(R.string.reviewplease_massage));
        dialog.setNeutralButton(getString(R.string.reviewplease_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                Uri uri = Uri.parse("market://details?id=com.dalvilix.app.followtool");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    //OAuthActivityを呼び出す
    public void openTwitterAuthActivity() {
        // Only starts the auth screen without finishing this one; the onCreate caller calls finish
        // itself.
        Intent intent = new Intent(this, TwitterOAuthActivity.class);
        startActivity(intent);
    }

    //アカウント追加
    public void addButtonClicked(View v) {
        // Yes opens the help page in a browser and No goes straight to the auth screen; because
        // the dialog cannot be cancelled, the user has to pick one.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.add_account_alert_title);
        alert.setMessage(R.string.add_account_alert_message);
        alert.setPositiveButton(R.string.add_account_alert_button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        open_browser();
                    }
                });
        alert.setNegativeButton(R.string.add_account_alert_button_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openTwitterAuthActivity();
                    }
                });
        alert.setCancelable(false);
        alert.create().show();
    }

    //「はい」ボタンを押したら画面遷移
    public void open_browser() {
        // Fixed help page address, already percent-encoded.
        Uri uri = Uri.parse("https://followtool-help.example/2016/11/21/%E8%A4%87%E6%95%B0%E3%82%A2%E3%82%AB%E3%82%A6%E3%83%B3%E3%83%88%E3%81%8C%E7%99%BB%E9%8C%B2%E3%81%A7%E3%81%8D%E3%81%AA%E3%81%84%E5%A0%B4%E5%90%88%E3%81%AE%E5%AF%BE%E5%87%A6%E6%96%B9%E6%B3%95/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    //アカウントの削除
    public void deleteButtonClicked(View v) {
        // An empty list means no load has succeeded yet, so the tap is ignored.
        if (accountNamesList == null || accountNamesList.size() == 0) {
            // ログインしていない場合は無視
            return;
        } else {
            delteAccountDialog(v.getContext());
        }
    }

    public void delteAccountDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.delete_account_title);
        mAdapter.getItem(0);
        // Items are copied in display order, so the which index passed to mItemListener is also
        // the token index.
        String[] items = accountNamesList.toArray(new String[accountNamesList.size()]);

        deleteAt = 0;
        // Item 0 is preselected to match the reset of deleteAt just above.
        builder.setSingleChoiceItems(items, 0, mItemListener);
        builder.setPositiveButton("DELETE", mButtonListener);
        builder.setNeutralButton("Cancel", mButtonListener);
        builder.create().show();
    }


    // ListDialogのclickイベント処理用
    DialogInterface.OnClickListener mItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each tap only records the index and leaves the dialog open, so the last row picked
            // before DELETE wins.
            deleteAt = which;
        }
    };

    // ボタン押下処理用
    DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The neutral Cancel button also lands here but matches no branch, so it only closes
            // the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // After the token is removed the old rows are cleared and the list is reloaded, so
                // the later positions shift down and stay aligned with the tokens; a failed reload
                // leaves no row.
                TwitterUtils.deleteAccessToken(deleteAt, getApplicationContext());
                mAdapter.clear();
                accountNamesList.clear();
                loadTwitterScreenName();
            }
        }
    };

    //設定
    public void settingsButtonClicked(View v){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    //全体アラート
    public void alertButtonClicked(View v){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.followcheck_alert_title);

        // The message follows the selector's current flag, which the remote config callback may
        // already have changed.
        if(TwitterVersionSelector.getInstance().selectedV2()) {
            alert.setMessage(R.string.followcheck_alert_message_v2);
        } else {
            alert.setMessage(R.string.followcheck_alert_message);
        }

        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alert.setCancelable(false);
        alert.create().show();
    }


    //メインメニューon タップ
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(this, MenuActivity.class);
        // Passes the displayed name with its "@" and reads the token again at the same position,
        // which matches as long as the rows are in token order.
        intent.putExtra("screen_name", mAdapter.getItem(position));
        intent.putExtra("token", TwitterUtils.getTokenList(this).get(position));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu has no entries.
        return true;
    }

    //アドモブ
    private void startAdmob() {
        // Create an ad.
        adView = new AdView(this);
        // The unit id is set right after creation, before the view is attached or given a size.
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");

        LinearLayout linerLayout = findViewById(R.id.AdLayout);
        // The banner view is added to the layout before its size is set and its ad is loaded.
        linerLayout.addView(adView);

        AdSize adSize = getAdSize();
        // Set the adSize
        adView.setAdSize(adSize);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to density-independent units, the width the adaptive
     * banner size expects.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast truncates: 1080 px at density 2.75 is 392.7, which gives an ad width of 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Starts an asynchronous interstitial load whose callback stores or clears admobInste, and
     * schedules one attempt to show it two seconds later.
     */
    private void startAdmobInste() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        admobInste = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("FT4T", loadAdError.toString());
                        admobInste = null;
                    }
                });

        // 読み込み後に表示
        Handler hl = new Handler();
        // The interstitial is shown only if it finished loading within 2000 ms and the screen is
        // not finishing; an ad that loads later is stored but not shown by this call.
        hl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (admobInste != null && !isFinishing()) {
                    // show needs the activity to present the full-screen ad on top of it.
                    admobInste.show(MainActivity.this);
                }
            }
        }, 2000);

    }

}
