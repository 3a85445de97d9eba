// Stand-in for the ad service's mediation adapter (com.google.ads.mediation.admob.AdMobAdapter),
// which can't be had here: the app only names its class.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
