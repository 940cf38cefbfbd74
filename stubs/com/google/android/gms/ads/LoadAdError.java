// Stand-in for the Google Mobile Ads SDK: why an ad did not load. The stand-in ads always load,
// so none is ever made.
package com.google.android.gms.ads;

public class LoadAdError {
}
