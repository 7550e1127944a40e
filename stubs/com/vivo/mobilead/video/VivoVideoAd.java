// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.video;

import android.app.Activity;

import com.vivo.ad.video.VideoAdListener;
import com.vivo.mobilead.PlaceholderAd;

/** Shows its video in a dialog; closing the dialog counts as watched to the end. */
public class VivoVideoAd {
    private final Activity mActivity;
    private final VideoAdListener mListener;

    public VivoVideoAd(Activity activity, VideoAdParams params, VideoAdListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void loadAd() {
        PlaceholderAd.load(mActivity, mListener::onAdLoad, mListener::onAdFailed);
    }

    public void showAd(Activity activity) {
        PlaceholderAd.show(activity, PlaceholderAd.view(activity, "Rewarded video", 0xFF212121), () -> {
            mListener.onVideoCompletion();
            mListener.onRewardVerify();
            mListener.onVideoCloseAfterComplete();
        });
        mListener.onVideoStart();
    }
}
