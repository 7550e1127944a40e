// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.video;

public class VideoAdParams {
    public static class Builder {
        public Builder(String posId) {
        }

        public VideoAdParams build() {
            return new VideoAdParams();
        }
    }
}
