// Stand-in for the ad service's banner size (com.google.android.gms.ads.AdSize), which can't be
// had here: only the size the app asks for, a banner 50dp high.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * The library's smart banner height varies with screen height; here it is always 50dp.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
