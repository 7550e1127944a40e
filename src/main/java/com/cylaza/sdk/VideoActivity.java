package com.cylaza.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Holds its running instance in me, which Ads finishes when a rewarded video closes after
 * completion.
 */
public class VideoActivity extends Activity {
    public static VideoActivity me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        me = null;
    }
}
