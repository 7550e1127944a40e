// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.banner;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.vivo.mobilead.PlaceholderAd;
import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;

/** Loads on construction; once ready it is shown. A tap on its view is a click. */
public class VivoBannerAd {
    private final LinearLayout mView;
    private boolean mDestroyed;

    public VivoBannerAd(Activity activity, BannerAdParams params, IAdListener listener) {
        mView = new LinearLayout(activity);
        mView.addView(PlaceholderAd.view(activity, "Ad", 0xFF1565C0));
        Button close = new Button(activity);
        close.setText("Close");
        mView.addView(close);
        mView.setOnClickListener(v -> {
            if (!mDestroyed) {
                listener.onAdClick();
            }
        });
        close.setOnClickListener(v -> {
            if (!mDestroyed) {
                listener.onAdClosed();
            }
        });
        PlaceholderAd.load(activity, () -> {
            if (!mDestroyed) {
                listener.onAdReady();
                listener.onAdShow();
            }
        }, message -> {
            if (!mDestroyed) {
                listener.onAdFailed(new VivoAdError(message));
            }
        });
    }

    public View getAdView() {
        return mView;
    }

    public void destroy() {
        mDestroyed = true;
    }
}
