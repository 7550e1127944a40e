// Stand-in for the game's SDK proxy layer (com.myapp.sdkproxy), which calls this library. The game
// implements this listener to hear what its ads do.
package com.myapp.sdkproxy;

public interface OnAdListener {
    void onAdLoaded();

    void onAdFailed(String error);

    void onAdOpening();

    void onAdOpened();

    void onAdStarted();

    void onAdClosed();

    void onAdRewarded(String name, float amount);
}
