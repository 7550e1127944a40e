// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.interstitial;

public class InterstitialAdParams {
    public static class Builder {
        public Builder(String posId) {
        }

        public InterstitialAdParams build() {
            return new InterstitialAdParams();
        }
    }
}
