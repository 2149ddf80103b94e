/*
 * Reads an AdsConfig from a JSON asset with Gson, rotates its banners through one ImageView on a
 * Handler, and opens the current banner's url on tap, sending an analytics event when a tracker
 * was given. Callers check haveCustomAds, call show to start the rotation and hide to stop it. The
 * banner position is static, so every instance reads and advances the same index, which stays -1
 * until a first banner is chosen.
 */
package com.garrorel.ads;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.garrorel.utils.DeviceUtils;
import com.garrorel.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CustomAds {

    private static final String CATEGORY = "Custom banner click";
    private final Context context;
    private final ImageView adView;
    private final Tracker tracker;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper, and all
     * posted banner work runs there.
     */
    private final Handler handler = new Handler();
    private AdsConfig adsConfig;
    private static int bannerIndex = -1;

    public CustomAds(Context context, String assetsConfigFile, ImageView adView, @Nullable Tracker tracker){
        this.context = context;
        this.adView = adView;
        this.tracker = tracker;
        // A missing asset or bad JSON leaves an empty config, so haveCustomAds returns false and
        // no click listener is attached.
        try {
            Gson gson = new Gson();
            adsConfig = gson.fromJson(FileUtils.readAssetTextFile(context, assetsConfigFile), AdsConfig.class);
            adView.setOnClickListener(adsClickListener);
        } catch (Exception e) {
            e.printStackTrace();
            adsConfig = new AdsConfig();
        }
    }

    public boolean haveCustomAds(){
        if (adsConfig.banners.length == 0) return false;

        // Matches case-insensitively: a device language ru against targetLangs [RU, en] returns
        // true, and an empty targetLangs always returns false.
        String localeLang = context.getResources().getConfiguration().locale.getLanguage();
        for (String lang: adsConfig.targetLangs)
            if (localeLang.equalsIgnoreCase(lang))
                return true;

        return false;
    }

    /**
     * A second call restarts the rotation instead of starting another one.
     */
    public void show(){
        handler.removeCallbacksAndMessages(null);
        adView.setVisibility(View.VISIBLE);
        showNextBanner();
    }

    /**
     * The delay before the next banner is the current banner's own interval in milliseconds, or
     * updateInterval when that is -1; for example, interval 8000 waits 8 s, while -1 waits the
     * default 5000.
     */
    private void showNextBanner(){
        // Advances and wraps: with three banners the index runs 0, 1, 2, 0.
        bannerIndex++;
        if (bannerIndex > adsConfig.banners.length - 1) bannerIndex = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().displayImage(adsConfig.banners[bannerIndex].image, adView);
            }
        });
        // A single banner is shown once and never rescheduled. Otherwise each call schedules the
        // next, until hide.
        if (adsConfig.banners.length > 1)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNextBanner();
                }
            }, adsConfig.banners[bannerIndex].interval != -1 ? adsConfig.banners[bannerIndex].interval : adsConfig.updateInterval);
    }

    /**
     * Also stops the rotation, so its screen calls this when it is destroyed.
     */
    public void hide(){
        handler.removeCallbacksAndMessages(null);
        adView.setVisibility(View.GONE);
    }

    View.OnClickListener adsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before the first banner, or when no ads match, do nothing; otherwise the
            // current banner's url opens and the event carries the url as action and the id as
            // label.
            if (bannerIndex != -1 && haveCustomAds()) {
                DeviceUtils.openBrowser(context, adsConfig.banners[bannerIndex].url);
                if (tracker != null)
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(CATEGORY)
                            .setAction(adsConfig.banners[bannerIndex].url)
                            .setLabel(adsConfig.banners[bannerIndex].id)
                            .build());
            }
        }
    };
}
