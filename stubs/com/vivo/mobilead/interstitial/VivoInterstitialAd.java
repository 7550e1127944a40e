// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.interstitial;

import android.app.Activity;
import android.view.View;

import com.vivo.mobilead.PlaceholderAd;
import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

/** Shows in a dialog; a tap on it is a click, and closing the dialog closes the ad. */
public class VivoInterstitialAd {
    private final Activity mActivity;
    private final IAdListener mListener;

    public VivoInterstitialAd(Activity activity, InterstitialAdParams params, IAdListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void load() {
        PlaceholderAd.load(mActivity, mListener::onAdReady, message -> mListener.onAdFailed(new VivoAdError(message)));
    }

    public void showAd() {
        View view = PlaceholderAd.view(mActivity, "Ad", 0xFF2E7D32);
        view.setOnClickListener(v -> mListener.onAdClick());
        PlaceholderAd.show(mActivity, view, mListener::onAdClosed);
        mListener.onAdShow();
    }
}
