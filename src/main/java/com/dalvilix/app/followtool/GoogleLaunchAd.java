/*
 * Keeps one preloaded app-open ad and shows it when the whole process returns to the foreground.
 * Activity callbacks record which activity is on screen, and the process-lifecycle observer reacts
 * to ON_START. The shared appOpenAd field links the load callback to the show, and each show
 * consumes the ad and starts loading the next one.
 */
package com.dalvilix.app.followtool;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * The application: loads an app-open ad and shows it over the current activity each time the app
 * comes to the foreground. GoogleLaunchAd_LifecycleAdapter routes ON_START to onMoveToForeground.
 */
public class GoogleLaunchAd extends Application implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * The ad ready to show, or null while none has loaded, after the last one was shown, or after
     * a failed load.
     */
    AppOpenAd appOpenAd;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // The process lifecycle sends ON_START when the app as a whole comes to the foreground,
        // not on every switch between its own activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Loading starts at launch so an ad may be ready by the first foreground event; if it is
        // not, that event shows nothing.
        loadAd();
    }

    private void loadAd() {
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/APP_OPEN_AD_UNIT_ID", request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                appOpenAd = null;
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        if (appOpenAd != null && currentActivity != null) {
            appOpenAd.show(currentActivity);
            // An app-open ad shows only once, so the field is cleared and a fresh ad requested for
            // the next foreground.
            appOpenAd = null;
            loadAd();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when it is the recorded activity, so destroying an older activity behind
        // the current one keeps the current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
