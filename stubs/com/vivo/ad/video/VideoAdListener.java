// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.ad.video;

public interface VideoAdListener {
    void onAdLoad();

    void onAdFailed(String errMsg);

    void onVideoStart();

    void onVideoCompletion();

    void onVideoClose(int type);

    void onVideoCloseAfterComplete();

    void onVideoError(String errMsg);

    void onFrequency();

    void onNetError(String errMsg);

    void onRequestLimit();

    void onVideoCached();

    void onRewardVerify();
}
