/*
 * Sets up the application process and keeps the object as a static instance, which other classes
 * reach through get(). The constructor publishes the instance before onCreate runs. onCreate then
 * preloads AsyncTask, creates the analytics tracker, builds the image display options and
 * initializes the image loader, connects in-app billing with a checkout for three donation
 * products, and initializes AppBrain. The billing configuration reads its public key from
 * AppSetup, so that singleton's XML load can be triggered from here. Screens fetch the shared
 * Checkout through getCheckout().
 */
package com.cydavel.animeradio;

import android.app.Application;
import android.graphics.Bitmap;

import com.cydavel.animeradio.base.R;
import com.appbrain.AppBrain;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garrorel.utils.CircleImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.RobotmediaDatabase;
import org.solovyev.android.checkout.RobotmediaInventory;

public final class MyApp extends Application {

    public DisplayImageOptions defaultDisplayOptions;
    public DisplayImageOptions circleDisplayOptions;
    public DisplayImageOptions circleSelectedDisplayOptions;
    public static DisplayImageOptions blurredImageOptions;
    @Nonnull private Billing	billing;
    @Nonnull private Checkout checkout;
    Tracker tracker=null;
    
    /**
     * Creates the tracker lazily on first call from the tracker XML resource. It is synchronized
     * so that concurrent callers get a single tracker.
     */
    synchronized Tracker getTracker() {
        if (tracker == null) {
          GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
          tracker = analytics.newTracker(R.xml.tracker);
        }
        return tracker;
      }
    /*
     * Current instance of custom Application
     */
    private static MyApp instance;
    private static ImageLoader imageLoader;

    /**
     * The platform constructs the Application before any other component, so from here on get()
     * returns a non-null object. AppSetup's static constants rely on this.
     */
    public MyApp() {
            instance = this;
    }

    /**
     * Get custom Application instance
     * 
     * @return Application object
     */
    public static MyApp get() {
            return instance;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
	@Override
    public void onCreate() {
        super.onCreate();

        // Load the AsyncTask class early, on the main thread
        try {
            // Any failure is swallowed so that startup continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {}
        getTracker();
        initImageLoader();
        initBilling();
        initAppBrain();
    }

    private void initAppBrain() {
        AppBrain.init(this);
    }

    private void initImageLoader() {

        imageLoader = ImageLoader.getInstance();

        /*
         * defaultOptions: default options for all images.
         */
        defaultDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .resetViewBeforeLoading(true).build();

        // Clones every default setting (memory and disk cache, RGB_565, reset before loading) and
        // replaces only the displayer. The selected variant below differs only in the stroke
        // color.
        circleDisplayOptions = new DisplayImageOptions.Builder()
                .cloneFrom(defaultDisplayOptions)
                .displayer(
                        new CircleImageDisplayer(
                                getResources().getColor(R.color.hi_blue),
                                getResources().getDimension(R.dimen.image_stroke_size)))
                .build();
        circleSelectedDisplayOptions = new DisplayImageOptions.Builder()
                .cloneFrom(defaultDisplayOptions)
                .displayer(
                        new CircleImageDisplayer(
                                getResources().getColor(R.color.main),
                                getResources().getDimension(R.dimen.image_stroke_size)))
                .build();

        /*
         * Universal Image Loader: init with the default options.
         */
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(defaultDisplayOptions).build();
        // The loader must be initialized before any image display call. Afterwards, calls that
        // pass no options use defaultDisplayOptions.
        imageLoader.init(config);
    }

    private void initBilling() {
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                // The key is read from AppSetup at the moment billing asks for it. It is null if
                // the billing element or its key attribute was missing.
                return AppSetup.get().billingPublicKey;
            }

            @Nullable
            @Override
            public Inventory getFallbackInventory(@Nonnull Checkout checkout, @Nonnull Executor onLoadExecutor) {
                // A fallback inventory is offered only when the older purchase database exists on
                // the device. Otherwise null means no fallback.
                return RobotmediaDatabase.exists(billing.getContext()) ? new RobotmediaInventory(checkout, onLoadExecutor) : null;
            }
        });
        // Registers three product ids under the inapp type. These are the only products this
        // checkout will query.
        final Products products = Products.create().add("inapp", Arrays.asList("donate_1", "donate_4", "donate_ad"));
        checkout = Checkout.forApplication(billing, products);
        // Connects after the checkout has been created, so the checkout is in place before any
        // connection result arrives.
        billing.connect();
    }

    @Nonnull
    public Checkout getCheckout() {
        return checkout;
    }

}
