/*
 * Holds one process-wide flag in an eagerly created singleton that tells callers whether to use
 * the v2 API. The flag starts false until updateFlagOfV2Enable changes it.
 */
package com.dalvilix.app.followtool.twitterapi;

public class TwitterVersionSelector {
    private static TwitterVersionSelector tvs = new TwitterVersionSelector();
    boolean mEnableV2 = false;

    private TwitterVersionSelector() {
    }

    public static TwitterVersionSelector getInstance() {
        return tvs;
    }

    public boolean selectedV2() {
        return this.mEnableV2;
    }

    public void updateFlagOfV2Enable(boolean v2_enable_flag) {
        this.mEnableV2 = v2_enable_flag;
    }
}
