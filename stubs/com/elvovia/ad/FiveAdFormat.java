// Stand-in for the Five ad SDK, which no registry here serves: the ad formats an app asks for.
package com.elvovia.ad;

public enum FiveAdFormat {
    CUSTOM_LAYOUT,
    VIDEO_REWARD
}
