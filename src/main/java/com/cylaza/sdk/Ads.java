/*
 * Drives banner, interstitial and rewarded video ads through VivoBannerAd, VivoInterstitialAd or
 * UnifiedVivoInterstitialAd, and VivoVideoAd, keeping all state in static fields shared by every
 * caller. onCreate must run first: it builds the main-looper Handler that most steps are posted
 * to, asks for missing runtime permissions, and reads the three position ids from the JSON that
 * SdkProxy.getAppInfo returns. Each load method sets a loaded flag that the matching is...Loaded
 * and show methods read, and it reports ad events to the caller's OnAdListener. After a failure or
 * a close, the callbacks post the same load call again after a delay, so ads reload on their own.
 * isAdShow is shared by all three kinds and keeps showInterstitialAd from showing while an ad is
 * marked as showing.
 */
package com.cylaza.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.myapp.sdkproxy.AdPosition;
import com.myapp.sdkproxy.OnAdListener;
import com.myapp.sdkproxy.SdkProxy;
import com.vivo.ad.video.VideoAdListener;
import com.vivo.mobilead.banner.BannerAdParams;
import com.vivo.mobilead.banner.VivoBannerAd;
import com.vivo.mobilead.interstitial.InterstitialAdParams;
import com.vivo.mobilead.interstitial.VivoInterstitialAd;
import com.vivo.mobilead.listener.IAdListener;
import com.vivo.mobilead.model.VivoAdError;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;
import com.vivo.mobilead.video.VideoAdParams;
import com.vivo.mobilead.video.VivoVideoAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Ads {
    private static String TAG = "Ads";

    /**
     * The activity passed to the latest onCreate; only the no-argument onDestroy reads it.
     */
    private static Activity _activity;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread in post order,
     * which serializes all changes to the static state below.
     */
    private static Handler _handler;

    /**
     * Inner view of the inflated vivo_ad_banner layout that holds the banner's ad view; it is
     * built in loadBannerAd and nulled in onDestroy. showBannerAd and hideBannerAd touch it only
     * after checking mIsBannerAdLoaded.
     */
    private static RelativeLayout mBannerContainer;

    private static String vivo_openid = "";

    /**
     * Loaded flags read by the is...Loaded methods and the show methods; each load step clears its
     * flag before it requests anything.
     */
    private static boolean mIsBannerAdLoaded;
    private static boolean mIsInterstitialAdLoaded;
    private static boolean mIsRewardVideoAdLoaded;

    /**
     * Filled in by onCreate from the config. A null or empty id makes the matching load method
     * return at once without posting anything.
     */
    private static String mBannerAd_PosId;
    private static String mInterstitialAd_PosId;
    private static String mRewardVideoAd_PosId;
    /**
     * True only when the config's video_interstitialad string is exactly "true". Both
     * loadInterstitialAd and showInterstitialAd branch on it, so they use the same kind of object
     * unless onCreate re-reads the config between them.
     */
    private static boolean mIsVideoInterstitialAd;

    /**
     * Set when an interstitial or rewarded video is shown or a banner is clicked, and cleared on
     * closes, on video completion and on banner onAdShow; showInterstitialAd returns while it is
     * true.
     */
    private static boolean isAdShow;

    private static final int REQUEST_PERMISSIONS_CODE = 100;
    /**
     * Collects the permissions that checkAndRequestPermissions finds missing, so they can be
     * requested together in one call.
     */
    private static List<String> mNeedRequestPMSList = new ArrayList<String>();

    /**
     * mBannerAd is built lazily in showBannerAd, the two interstitial objects are rebuilt on every
     * load, and mRewardVideoAd is built only when it is null at load time.
     */
    private static VivoBannerAd mBannerAd;
    private static VivoInterstitialAd mInterstitialAd;
    private static VivoVideoAd mRewardVideoAd;
    private static UnifiedVivoInterstitialAd mUnifiedInterstitialAd;

    /**
     * One listener is shared by every VivoBannerAd that showBannerAd builds, so a banner rebuilt
     * after a close still reports to the same OnAdListener.
     */
    private static IAdListener mBannerListener;

    /**
     * Does nothing; all setup happens in onCreate.
     */
    public static void init(Activity activity) {

    }

    /**
     * Must be called before any load method, because those post to _handler and read the position
     * ids set here. A later call replaces both the stored activity and the handler.
     */
    public static void onCreate(Activity activity) {
        _activity = activity;

        // handleMessage adds nothing. The handler is used only through post and postDelayed, so
        // that queued work runs on the main thread.
        _handler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        // Runtime permissions exist only from API 23 (M) on; below that, they are granted at
        // install. An exception here is printed and does not stop the config read below.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermissions(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // getJSONObject throws when the "vivo" key is absent. The catch then swallows the
            // error and the ids keep their old values, null on a first run, so every load method
            // skips. Missing keys inside "vivo" give "" through optString, with the same effect.
            String jsonStr = SdkProxy.getAppInfo(".", "config.ability.fee");
            JSONObject root = new JSONObject(jsonStr);
            if (root.getJSONObject("vivo") != null) {
                mInterstitialAd_PosId = root.getJSONObject("vivo").optString("interstitialad_posid", "");
                mRewardVideoAd_PosId = root.getJSONObject("vivo").optString("rewardvideoad_posid", "");
                mBannerAd_PosId = root.getJSONObject("vivo").optString("bannerad_posid", "");
                mIsVideoInterstitialAd = "true".equals(root.getJSONObject("vivo").optString("video_interstitialad", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    /**
     * Ignores its argument and works on the static state. The banner is destroyed directly, not
     * through the posted destroyBannerAd, so it is released before this returns. Interstitial
     * state is left as it is.
     */
    public static void onDestroy(Activity activity) {
        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
        // These belong to this activity, so the next activity's loadBannerAd and
        // loadRewardVideoAd build them again in it, with its own listener.
        mBannerContainer = null;
        mBannerListener = null;
        mIsBannerAdLoaded = false;
        mRewardVideoAd = null;
        mIsRewardVideoAdLoaded = false;
    }

    /**
     * Forwards the activity saved by onCreate, although onDestroy(Activity) does not read its
     * argument.
     */
    public static void onDestroy() {
        onDestroy(_activity);
    }

    /**
     * Checks four permissions and, if any are missing, asks for all of them in one request with
     * code 100. The user's answer is delivered to the activity's onRequestPermissionsResult.
     */
    private static void checkAndRequestPermissions(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.WRITE_CALENDAR);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        //结束所有的权限校验后，允许请求权限的集合不为空时去请求权限
        if (mNeedRequestPMSList.size() != 0) {
            // toArray fills the presized array in list order, so the permissions are requested in
            // the order they were checked.
            String[] pmsStrArr = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(pmsStrArr);
            ActivityCompat.requestPermissions(activity, pmsStrArr, REQUEST_PERMISSIONS_CODE);
        }
    }

    /**
     * True only when both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are granted; the calendar
     * and location permissions do not count here.
     */
    private static boolean hasNecessaryPMSGranted(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Makes no ad request itself. It builds the container and the shared listener, then marks the
     * banner as loaded, and showBannerAd constructs the VivoBannerAd with mBannerListener. The
     * retry runnables inside the listener call this method again with the first call's arguments.
     */
    public static void loadBannerAd(Activity activity, AdPosition adPosition, OnAdListener listener) {
        // The id check runs on the caller's thread before posting, so an empty id returns without
        // touching any state.
        if (TextUtils.isEmpty(mBannerAd_PosId)) {
            SdkProxy.debug(TAG, "banner pos id is null");
            return;
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                mIsBannerAdLoaded = false;

                SdkProxy.debug(TAG, "loadBannerAd");
                // The container is built once an activity, and its position comes from the first
                // call after onCreate. TOP gives CENTER_HORIZONTAL|TOP and any other value gives
                // CENTER_HORIZONTAL|BOTTOM. Later calls with another position do not move it.
                if (mBannerContainer == null) {
                    // The layout and the container id are looked up by name at run time, so the
                    // app must ship a layout vivo_ad_banner holding a view with id
                    // banner_ad_container; getIdentifier returns 0 when a name is not found.
                    int identifier = activity.getResources().getIdentifier("vivo_ad_banner", "layout", activity.getPackageName());
                    View bannerLayout = LayoutInflater.from(activity).inflate(identifier, null);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = 0;
                    int gravity = Gravity.CENTER_HORIZONTAL;
                    gravity |= adPosition == AdPosition.TOP ? Gravity.TOP : Gravity.BOTTOM;
                    layoutParams.gravity = gravity;
                    activity.addContentView(bannerLayout, layoutParams);
                    mBannerContainer = bannerLayout.findViewById(activity.getResources().getIdentifier("banner_ad_container", "id", activity.getPackageName()));
                    // INVISIBLE keeps the container's space in the layout but shows nothing until
                    // showBannerAd makes it VISIBLE.
                    mBannerContainer.setVisibility(View.INVISIBLE);
                }
                // The listener is also built once an activity, so it keeps the activity, position
                // and OnAdListener of the first call. The retries below pass those same values
                // back in.
                if (mBannerListener == null) {
                    mBannerListener = new IAdListener() {
                        @Override
                        public void onAdShow() {
                            SdkProxy.debug(TAG, "banner onAdShow");
                            // A banner appearing clears isAdShow, so a visible banner does not
                            // block showInterstitialAd.
                            isAdShow = false;
                            if (listener != null) {
                                listener.onAdOpened();
                            }
                        }

                        @Override
                        public void onAdFailed(VivoAdError vivoAdError) {
                            SdkProxy.debug(TAG, "banner onAdFailed:errMsg=" + (vivoAdError != null ? vivoAdError.toString() : ""));
                            if (listener != null) {
                                listener.onAdFailed(vivoAdError != null ? vivoAdError.toString() : "");
                            }
                            // Each banner failure schedules loadBannerAd again after 30 s. The
                            // container and listener already exist by then, so the retry only
                            // clears and re-sets the loaded flag.
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadBannerAd(activity, adPosition, listener);
                                }
                            }, 30000);
                        }

                        @Override
                        public void onAdReady() {
                            SdkProxy.debug(TAG, "banner onAdReady");
                            mIsBannerAdLoaded = true;
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }

                        @Override
                        public void onAdClick() {
                            SdkProxy.debug(TAG, "banner onAdClick");
                            // A click marks an ad as showing, which blocks showInterstitialAd
                            // until this banner's onAdShow or onAdClosed clears the flag.
                            isAdShow = true;

                            if (listener != null) {
                                listener.onAdOpening();
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            SdkProxy.debug(TAG, "banner onAdClosed");
                            isAdShow = false;

                            // Closing tears the banner down. The flag is cleared first so that
                            // show and hide calls return, the old ad view is removed, and
                            // destroyBannerAd is posted so mBannerAd is null well before the
                            // reload 30 s later. The next showBannerAd then builds a fresh
                            // VivoBannerAd.
                            mIsBannerAdLoaded = false;
                            mBannerContainer.setVisibility(View.GONE);
                            mBannerContainer.removeAllViews();
                            Ads.destroyBannerAd(activity);
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadBannerAd(activity, adPosition, listener);
                                }
                            }, 30000);
                        }
                    };
                }
                // Set without waiting for any SDK callback, so that showBannerAd can build the ad
                // right after this step; onAdReady later sets it true again.
                mIsBannerAdLoaded = true;
            }
        });
    }

    /**
     * Reads the shared flag; the activity argument is not used.
     */
    public static boolean isBannerAdLoaded(Activity activity) {
        return mIsBannerAdLoaded;
    }

    /**
     * Returns if the banner is not marked loaded or if the container is already VISIBLE, so
     * repeated calls never add a second ad view.
     */
    public static void showBannerAd(Activity activity) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy.debug(TAG, "showBannerAd");
                if (!mIsBannerAdLoaded) {
                    return;
                }
                if (mBannerContainer.getVisibility() == View.VISIBLE) {
                    return;
                }
                // The ad is built only on the first show after a load or a close. Shows that
                // follow hideBannerAd take the else branch and only make the container visible
                // again.
                if (mBannerAd == null) {
                    BannerAdParams.Builder builder = new BannerAdParams.Builder(mBannerAd_PosId);
                    // Asks the SDK to replace the banner content every 30 seconds while it is
                    // shown.
                    builder.setRefreshIntervalSeconds(30);
                    mBannerAd = new VivoBannerAd(activity, builder.build(), mBannerListener);
                    View adView = mBannerAd.getAdView();
                    // If getAdView returns null, the container stays hidden but mBannerAd is kept.
                    // The next call then takes the else branch and makes the empty container
                    // visible.
                    if (adView != null) {
                        SdkProxy.debug(TAG, "add BannerAd view");
                        mBannerContainer.setVisibility(View.VISIBLE);
                        mBannerContainer.addView(adView);
                    }
                } else {
                    mBannerContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public static void hideBannerAd(Activity activity) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy.debug(TAG, "hideBannerAd");
                if (!mIsBannerAdLoaded) {
                    return;
                }

                // INVISIBLE rather than GONE keeps the layout space. Because the container is not
                // VISIBLE, the next showBannerAd passes its check and reuses the existing ad.
                mBannerContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Releases only the VivoBannerAd. The container, its child view and the loaded flag stay as
     * they are, so callers that want the view gone must clear the container too, as onAdClosed
     * does.
     */
    public static void destroyBannerAd(Activity activity) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy.debug(TAG, "destroyBannerAd");
                if (mBannerAd != null) {
                    mBannerAd.destroy();
                    mBannerAd = null;
                }
            }
        });
    }

    /**
     * Each call builds a new interstitial object of the kind mIsVideoInterstitialAd selects and
     * starts its load; readiness arrives through onAdReady. Failures retry after 30 s and closes
     * reload after 3 s, both with the same activity and listener.
     */
    public static void loadInterstitialAd(Activity activity, OnAdListener listener) {
        if (TextUtils.isEmpty(mInterstitialAd_PosId)) {
            SdkProxy.debug(TAG, "interstitial pos id is null");
            return;
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy.debug(TAG, "loadInterstitialAd");
                mIsInterstitialAdLoaded = false;
                if (mIsVideoInterstitialAd) {
                    AdParams.Builder builder = new AdParams.Builder(mInterstitialAd_PosId);
                    // The boolean passed to onAdReady is only logged; any ready callback marks the
                    // ad as loaded.
                    mUnifiedInterstitialAd = new UnifiedVivoInterstitialAd(activity, builder.build(), new UnifiedVivoInterstitialAdListener() {
                        @Override
                        public void onAdReady(boolean b) {
                            SdkProxy.debug(TAG, "interstitial onAdReady " + b);
                            mIsInterstitialAdLoaded = true;
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }

                        @Override
                        public void onAdFailed(com.vivo.mobilead.unified.base.VivoAdError vivoAdError) {
                            SdkProxy.debug(TAG, "interstitial onAdFailed:errMsg=" + (vivoAdError != null ? vivoAdError.toString() : ""));
                            if (listener != null) {
                                listener.onAdFailed(vivoAdError != null ? vivoAdError.toString() : "");
                            }
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadInterstitialAd(activity, listener);
                                }
                            }, 30000);
                        }

                        @Override
                        public void onAdClick() {
                            SdkProxy.debug(TAG, "interstitial onAdClick");
                            if (listener != null) {
                                listener.onAdOpening();
                            }
                        }

                        @Override
                        public void onAdShow() {
                            SdkProxy.debug(TAG, "interstitial onAdShow");
                            isAdShow = true;
                            if (listener != null) {
                                listener.onAdOpened();
                            }
                        }

                        @Override
                        public void onAdClose() {
                            SdkProxy.debug(TAG, "interstitial onAdClose");
                            isAdShow = false;
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                            // Clearing the flag makes showInterstitialAd return until the reload
                            // scheduled 3 s later reports onAdReady for a new object.
                            mIsInterstitialAdLoaded = false;
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadInterstitialAd(activity, listener);
                                }
                            }, 3000);
                        }
                    });
                    // These video callbacks only log playback events and change no state.
                    mUnifiedInterstitialAd.setMediaListener(new MediaListener() {
                        @Override
                        public void onVideoStart() {
                            SdkProxy.debug(TAG, "视频开始播放");
                        }

                        @Override
                        public void onVideoPause() {
                            SdkProxy.debug(TAG, "视频暂停播放");
                        }

                        @Override
                        public void onVideoPlay() {
                            Log.i(TAG, "视频播放");
                        }

                        @Override
                        public void onVideoError(com.vivo.mobilead.unified.base.VivoAdError vivoAdError) {
                            SdkProxy.debug(TAG, "视频播放错误, " + (vivoAdError != null ? vivoAdError.toString() : ""));
                        }

                        @Override
                        public void onVideoCompletion() {
                            SdkProxy.debug(TAG, "视频播放完成");
                        }

                        @Override
                        public void onVideoCached() {
                            SdkProxy.debug(TAG, "onVideoCached");
                        }
                    });
                    // The unified video object loads with loadVideoAd and is later shown with
                    // showVideoAd(activity); the plain object in the else branch uses load and
                    // showAd.
                    mUnifiedInterstitialAd.loadVideoAd();
                } else {
                    InterstitialAdParams.Builder builder = new InterstitialAdParams.Builder(mInterstitialAd_PosId);
                    mInterstitialAd = new VivoInterstitialAd(activity, builder.build(), new IAdListener() {
                        @Override
                        public void onAdShow() {
                            SdkProxy.debug(TAG, "interstitial onAdShow");
                            isAdShow = true;
                            if (listener != null) {
                                listener.onAdOpened();
                            }
                        }

                        @Override
                        public void onAdFailed(VivoAdError vivoAdError) {
                            SdkProxy.debug(TAG, "interstitial onAdFailed:errMsg=" + (vivoAdError != null ? vivoAdError.toString() : ""));
                            if (listener != null) {
                                listener.onAdFailed(vivoAdError != null ? vivoAdError.toString() : "");
                            }
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadInterstitialAd(activity, listener);
                                }
                            }, 30000);
                        }

                        @Override
                        public void onAdReady() {
                            SdkProxy.debug(TAG, "interstitial onAdReady");
                            mIsInterstitialAdLoaded = true;
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }

                        @Override
                        public void onAdClick() {
                            SdkProxy.debug(TAG, "interstitial onAdClick");
                            if (listener != null) {
                                listener.onAdOpening();
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            SdkProxy.debug(TAG, "interstitial onAdClose");
                            isAdShow = false;
                            if (listener != null) {
                                listener.onAdClosed();
                            }
                            mIsInterstitialAdLoaded = false;
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadInterstitialAd(activity, listener);
                                }
                            }, 3000);
                        }
                    });
                    // Replacing mInterstitialAd drops the earlier object without any release call
                    // on it.
                    mInterstitialAd.load();
                }

            }
        });
    }

    public static boolean isInterstitialAdLoaded(Activity activity) {
        return mIsInterstitialAdLoaded;
    }

    /**
     * Uses runOnUiThread rather than _handler; on the UI thread this runs at once, ahead of steps
     * still queued on _handler. It returns while Pay.isIsPaying() is true, while isAdShow is set,
     * or while no interstitial is loaded.
     */
    public static void showInterstitialAd(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkProxy.debug(TAG, "showInterstitialAd");
                if (Pay.isIsPaying()) {
                    return;
                }

                if (isAdShow) {
                    return;
                }

                if (!Ads.isInterstitialAdLoaded(activity)) {
                    return;
                }

                if (mIsVideoInterstitialAd) {
                    mUnifiedInterstitialAd.showVideoAd(activity);
                } else {
                    mInterstitialAd.showAd();
                }
            }
        });
    }

    /**
     * Drops both references without any SDK release call and clears the flag, so
     * showInterstitialAd returns until a new load reports ready.
     */
    public static void destroyInterstitialAd(Activity activity) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy.debug(TAG, "destroyInterstitialAd");
                mIsInterstitialAdLoaded = false;
                if (mInterstitialAd != null) {
                    mInterstitialAd = null;
                }
                if (mUnifiedInterstitialAd != null) {
                    mUnifiedInterstitialAd = null;
                }
            }
        });
    }

    /**
     * Time of the last reward onAdLoad in milliseconds. It stays 0 until the first load, which
     * makes getLoadRewardVideoAdDelay return 3000.
     */
    private static long lastLoadRewardVideoAd = 0L;

    /**
     * Posts a step that reuses mRewardVideoAd if it exists or builds a new one, then calls loadAd.
     * Failures retry after 30 s, and closes release the object and reload after
     * getLoadRewardVideoAdDelay.
     */
    public static void loadRewardVideoAd(Activity activity, OnAdListener listener) {
        if (TextUtils.isEmpty(mRewardVideoAd_PosId)) {
            SdkProxy.debug(TAG, "reward video pos id is null");
            return;
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                SdkProxy.debug(TAG, "loadRewardVideoAd");
                mIsRewardVideoAdLoaded = false;

                // A new VivoVideoAd and listener are made only after the previous one was
                // released, which happens after each close and in onDestroy. Otherwise the
                // existing object is loaded again.
                if (mRewardVideoAd == null) {
                    VideoAdParams.Builder builder = new VideoAdParams.Builder(mRewardVideoAd_PosId);
                    mRewardVideoAd = new VivoVideoAd(activity, builder.build(), new VideoAdListener() {
                        @Override
                        public void onAdLoad() {
                            SdkProxy.debug(TAG, "reward video onAdLoad");
                            mIsRewardVideoAdLoaded = true;
                            // Recorded so that the reload delay after the next close can be
                            // computed from it.
                            lastLoadRewardVideoAd = System.currentTimeMillis();
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }

                        @Override
                        public void onAdFailed(String errMsg) {
                            SdkProxy.debug(TAG, "reward video onAdFailed " + errMsg);
                            if (listener != null) {
                                listener.onAdFailed(errMsg);
                            }

                            // A failed load retries the whole method after 30 s; the existing
                            // object is reused because it is not released here.
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadRewardVideoAd(activity, listener);
                                }
                            }, 30000);
                        }

                        @Override
                        public void onVideoStart() {
                            SdkProxy.debug(TAG, "reward video onVideoStart");
                            if (listener != null) {
                                listener.onAdStarted();
                            }
                        }

                        @Override
                        public void onVideoCompletion() {
                            SdkProxy.debug(TAG, "reward video onVideoCompletion");

                            // Completion only clears isAdShow; the reward itself is reported in
                            // onRewardVerify and the close is handled separately.
                            isAdShow = false;
                        }

                        @Override
                        public void onVideoClose(int type) {
                            //退出视频
                            SdkProxy.debug(TAG, "reward video onVideoClose " + type);

                            isAdShow = false;

                            if (listener != null) {
                                listener.onAdClosed();
                            }
                            mIsRewardVideoAdLoaded = false;
                            // destroyRewardVideoAd is posted before the delayed reload, so
                            // mRewardVideoAd is already null when loadRewardVideoAd runs, and that
                            // call builds a new VivoVideoAd.
                            Ads.destroyRewardVideoAd(activity);
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadRewardVideoAd(activity, listener);
                                }
                            }, getLoadRewardVideoAdDelay());
                        }

                        @Override
                        public void onVideoCloseAfterComplete() {
                            SdkProxy.debug(TAG, "reward video onVideoCloseAfterComplete");

                            // 视频完整播放
                            isAdShow = false;

                            // VideoActivity.me is finished before the listener's onAdClosed runs.
                            if (VideoActivity.me != null) {
                                VideoActivity.me.finish();
                            }

                            if (listener != null) {
                                listener.onAdClosed();
                            }
                            mIsRewardVideoAdLoaded = false;
                            Ads.destroyRewardVideoAd(activity);
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadRewardVideoAd(activity, listener);
                                }
                            }, getLoadRewardVideoAdDelay());
                        }

                        @Override
                        public void onVideoError(String errMsg) {
                            SdkProxy.debug(TAG, "reward video onVideoError" + errMsg);
                        }

                        @Override
                        public void onFrequency() {
                            SdkProxy.debug(TAG, "reward video onFrequency");
                            // Keeps the same object and calls loadAd on it again after the
                            // computed delay. The null check skips the call if onDestroy or a
                            // close released the object in the meantime.
                            _handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mRewardVideoAd != null) {
                                        mRewardVideoAd.loadAd();
                                    }
                                }
                            }, getLoadRewardVideoAdDelay());
                        }

                        @Override
                        public void onNetError(String errMsg) {
                            SdkProxy.debug(TAG, "reward video onNetError " + errMsg);
                        }

                        @Override
                        public void onRequestLimit() {
                            SdkProxy.debug(TAG, "reward video onRequestLimit");
                        }

                        @Override
                        public void onVideoCached() {
                            SdkProxy.debug(TAG, "reward video onVideoCached");
                        }

                        @Override
                        public void onRewardVerify() {
                            // The reward is reported with an empty name and an amount of 0.0, so
                            // the listener can only tell that a reward was granted.
                            SdkProxy.debug(TAG, "reward video onRewardVerify");
                            if (listener != null) {
                                listener.onAdRewarded("", 0.0f);
                            }
                        }
                    });
                }
                // Runs on both paths, so a repeat call with an existing object simply loads it
                // again.
                mRewardVideoAd.loadAd();
            }
        });
    }

    /**
     * Returns the milliseconds since the last reward load, capped by a switch to 3000 once that
     * reaches a minute. Loaded 20 000 ms ago gives 20000; loaded 90 000 ms ago, or never (last =
     * 0), gives 3000.
     */
    private static long getLoadRewardVideoAdDelay() {
        long delay = System.currentTimeMillis() - lastLoadRewardVideoAd;
        if (delay >= 60000) {
            delay = 3000;
        }
        return delay;
    }

    public static boolean isRewardVideoAdLoaded(Activity activity) {
        return mIsRewardVideoAdLoaded;
    }

    /**
     * Shows only when the flag is set and the object exists. isAdShow is set before showAd so that
     * showInterstitialAd is blocked while the video plays.
     */
    public static void showRewardVideoAd(Activity activity) {
        SdkProxy.debug(TAG, "showRewardVideoAd");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsRewardVideoAdLoaded && mRewardVideoAd != null) {
                    isAdShow = true;
                    mRewardVideoAd.showAd(activity);
                }
            }
        });
    }

    /**
     * Posted, so the reference is cleared only after the current callback returns and before any
     * later-posted reload runs. It makes no SDK release call.
     */
    public static void destroyRewardVideoAd(Activity activity) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardVideoAd != null) {
                    mRewardVideoAd = null;
                }

            }
        });
    }

}
