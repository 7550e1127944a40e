// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.banner;

public class BannerAdParams {
    public static class Builder {
        public Builder(String posId) {
        }

        public Builder setRefreshIntervalSeconds(int seconds) {
            return this;
        }

        public BannerAdParams build() {
            return new BannerAdParams();
        }
    }
}
