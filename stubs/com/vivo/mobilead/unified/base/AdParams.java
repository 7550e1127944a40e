// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.unified.base;

public class AdParams {
    public static class Builder {
        public Builder(String posId) {
        }

        public AdParams build() {
            return new AdParams();
        }
    }
}
