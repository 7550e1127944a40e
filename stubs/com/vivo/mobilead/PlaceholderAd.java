// Stand-in for vivo's ad SDK: fetches nothing, answers with plain placeholder ads.
// What its ad classes share.
package com.vivo.mobilead;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.function.Consumer;

public class PlaceholderAd {
    /**
     * Answers a load later on the main looper: failed when the device has no connected network,
     * else ready.
     */
    public static void load(Context context, Runnable ready, Consumer<String> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                ready.run();
            } else {
                failed.accept("no network connection");
            }
        });
    }

    /** A solid shape in colour with a word on it in white. */
    public static TextView view(Context context, String word, int colour) {
        TextView view = new TextView(context);
        view.setText(word);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(colour);
        view.setGravity(Gravity.CENTER);
        view.setPadding(48, 24, 48, 24);
        return view;
    }

    /** Shows view in a dialog; closing the dialog runs close. */
    public static void show(Activity activity, View view, Runnable close) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> close.run());
        dialog.show();
    }
}
