/*
 * Runs each incoming intent on the IntentService worker thread. When a stored access token exists,
 * it sets up a Twitter instance for the first token and loads a string list through
 * TwitterFollowerAnalyzer into countList. It then posts a notification whose text ends with the
 * fifth entry of that list. sendNotification reads countList, so it must run only after the load
 * has assigned it.
 */
package com.dalvilix.app.followtool;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.dalvilix.app.followtool.twitterapi.TwitterFollowerAnalyzer;
import com.dalvilix.app.followtool.twitterapi.TwitterUtils;

import java.util.List;

public class TimerCheckService extends IntentService {
    /**
     * Holds the result of the latest load; sendNotification reads it and does not check for null.
     */
    List<String> countList;

    public TimerCheckService() {
        super("TimerCheckService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("FT4T", "TimerCheckService start");
        // アクセストークンあり
        if (TwitterUtils.hasAccessToken(this)) {
            List<String> tokenList = TwitterUtils.getTokenList(this);
            // Only the first stored token is used, for both the Twitter instance and the analyzer.
            String currentToken = tokenList.get(0);

            // Twitterインスタンス初期化
            TwitterUtils mTwitterUtils = new TwitterUtils();
            mTwitterUtils.getTwitterInstanceOfToken(getApplicationContext(), currentToken);

            TwitterFollowerAnalyzer tfa;
            // データ読み込み
            synchronized (this) {
                try {
                    tfa = new TwitterFollowerAnalyzer(getApplicationContext(), currentToken);

                    // If the load or anything before it throws, the catch below logs it and ends
                    // the run, and no notification is posted.
                    countList = tfa.loadInBackground();
                    Log.d("FT4T", "tfa.loadInBackground() done");
                    // Called only after countList is assigned, because the notification text is
                    // built from it.
                    sendNotification();

                } catch (Exception e) {
                    Log.e("FT4T", "TimerCheckService failed", e);
                }
            }

        }
    }

    private void sendNotification() {
        // 通知先の作成
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = getString(R.string.notification_msg1);
        // Tapping the notification opens MainActivity.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // 通知する
        String main_msg  = getString(R.string.notification_msg1);
        String sub_msg  = getString(R.string.notification_msg2);
        // Index 4 is the fifth entry. A list with fewer entries throws here, and onHandleIntent's
        // catch logs it, so nothing is posted.
        String disp_msg = countList.get(4);
        // The builder replaces the first Notification object, which only carried the icon and
        // ticker text into it.
        notification = new Notification.Builder(this.getApplicationContext()).setSmallIcon(notification.icon).setTicker(notification.tickerText).setContentTitle(main_msg).setContentText(sub_msg + disp_msg).setContentIntent(pendingIntent).build();

        // デフォルト通知方法（ライト）を設定
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Notificationの通知を実行
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 makes each run replace the previous notification instead of adding
        // another.
        manager.notify(1, notification);
    }

}
