/*
 * Passes lifecycle events to a GoogleLaunchAd. Only ON_START reaches it, as a call to
 * onMoveToForeground; the catch-all onAny pass is ignored.
 */
package com.dalvilix.app.followtool;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class GoogleLaunchAd_LifecycleAdapter implements GeneratedAdapter {

    final GoogleLaunchAd mReceiver;

    GoogleLaunchAd_LifecycleAdapter(GoogleLaunchAd receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // When a logger is given, its approveCall decides whether the call goes through.
            // Without a logger, the method is always called.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }

        }
    }
}
