// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;
import android.view.View;

import com.vivo.mobilead.PlaceholderAd;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

/**
 * Shows its video in a dialog; a tap on it is a click, and closing the dialog plays it to the end
 * and closes the ad.
 */
public class UnifiedVivoInterstitialAd {
    private final Activity mActivity;
    private final UnifiedVivoInterstitialAdListener mListener;
    private MediaListener mMediaListener;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams params, UnifiedVivoInterstitialAdListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void setMediaListener(MediaListener listener) {
        mMediaListener = listener;
    }

    public void loadVideoAd() {
        PlaceholderAd.load(mActivity, () -> mListener.onAdReady(true), message -> mListener.onAdFailed(new VivoAdError(message)));
    }

    public void showVideoAd(Activity activity) {
        View view = PlaceholderAd.view(activity, "Video ad", 0xFF6A1B9A);
        view.setOnClickListener(v -> mListener.onAdClick());
        PlaceholderAd.show(activity, view, () -> {
            mMediaListener.onVideoCompletion();
            mListener.onAdClose();
        });
        mListener.onAdShow();
        mMediaListener.onVideoStart();
    }
}
