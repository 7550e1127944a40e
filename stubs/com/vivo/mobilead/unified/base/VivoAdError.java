// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
package com.vivo.mobilead.unified.base;

public class VivoAdError {
    private final String mMessage;

    public VivoAdError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
