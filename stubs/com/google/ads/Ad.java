// Stand-in for the AdMob SDK 6 (not served): an ad, banner or interstitial.
package com.google.ads;

public interface Ad {
}
