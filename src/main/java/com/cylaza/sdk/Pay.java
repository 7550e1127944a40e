package com.cylaza.sdk;

public class Pay {
    private static boolean isPaying;

    /**
     * True while a payment is in progress; Ads shows no interstitial then.
     */
    public static boolean isIsPaying() {
        return isPaying;
    }
}
