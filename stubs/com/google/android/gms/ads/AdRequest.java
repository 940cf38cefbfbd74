// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad request with no
// options. Ads are not served here; the stand-in ads load at once and show nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
