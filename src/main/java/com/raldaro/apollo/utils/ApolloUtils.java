package com.raldaro.apollo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

/**
 * A set of helper methods.
 */
public final class ApolloUtils {

    /**
     * Used to determine brightness
     */
    private static final int BRIGHTNESS_THRESHOLD = 130;

    /**
     * Used to determine if we're running on Jellybean or newer
     * 
     * @return True if the device is running on Jellybean, false otherwise
     */
    public static final boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Used to determine if we're running on Ice cream sandwich or newer
     * 
     * @return True if the device is running on Ice cream sandwich, false
     *         otherwise
     */
    public static final boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Used to determine if we're running on Jellybean MR2 or newer
     * 
     * @return True if the device is running on Jellybean MR2, false otherwise
     */
    public static final boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Used to determine if we're running on Lollipop or newer.
     * 
     * @return True if the device is running on Lollipop, false otherwise.
     */
    public static final boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @param context The {@link Context} to use
     * @return True if the {@link Context} is a tablet.
     */
    public static final boolean isTablet(final Context context) {
        // screenLayout packs the size together with other layout flags, so only the masked bits
        // are compared; LARGE and XLARGE are the size values above the smaller ones.
        final int size = context.getResources().getConfiguration().screenLayout;
        // Large and extra large screen sizes count as tablets
        return (size & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @param context The {@link Context} to use
     * @return True if the screen is in landscape mode, false otherwise.
     */
    public static final boolean isLandscape(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Instantiates {@link AsyncTask} executor based on os version
     */
    @SuppressLint("NewApi")
    public static <T> void execute(boolean forceSerial, AsyncTask<T, ?, ?> asyncTask, T... args) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
            throw new UnsupportedOperationException(
                    "This class can only be used on API 4 and newer.");
        }

        // From API 11, a plain execute() runs tasks one at a time on a single shared background
        // thread, so parallel running needs the pool executor. forceSerial keeps the one-at-a-time
        // behaviour. Before API 11, execute() is the only option.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !forceSerial) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        } else {
            asyncTask.execute(args);
        }
    }

    /**
     * Checks for active network connection
     * 
     * @param context context of the current activity
     * @return true if the active network (or, failing that, the mobile or wifi
     *         network) is connected or connecting
     */
    public static final boolean isOnline(final Context context) {
        if (context == null) {
            return false;
        }
        // Each non-null NetworkInfo overwrites result. The active network decides whenever one is
        // reported; otherwise mobile wins over wifi. False is returned when none is reported.
        boolean result = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            result = networkInfo.isConnectedOrConnecting();
        }
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            result = networkInfo.isConnectedOrConnecting();
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            result = networkInfo.isConnectedOrConnecting();
        }

        return result;
    }

    /**
     * Shows toast on longpress
     * 
     * @param v the view whose content description is shown
     */
    public static void showCheatSheet(View v) {
        final int[] screenPos = new int[2]; // origin is device display
        final Rect displayFrame = new Rect(); // includes decorations (e.g.
                                              // status bar)
        v.getLocationOnScreen(screenPos);
        v.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = v.getContext();
        final int width = v.getWidth();
        final int height = v.getHeight();
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int FIXED_TOAST_HEIGHT_DP = 48;

        // Horizontal centre of the view on screen. Subtracting half the screen width turns it into
        // an offset from the centre gravity. Example: a view at x=100 that is 80 wide, on a
        // 720-pixel screen, gives 140 - 360 = -220.
        int referenceX = screenPos[0] + width / 2;

        final float density = context.getResources().getDisplayMetrics().density;
        int fixedToastHeightPixels = (int)(FIXED_TOAST_HEIGHT_DP * density);

        final Toast toast = Toast.makeText(context, v.getContentDescription(), Toast.LENGTH_SHORT);
        // When the view's top is within the toast height of the screen top, there is no room
        // above, so the toast goes under the view. At density 2.0 that limit is 96 pixels.
        boolean showBelow = screenPos[1] < fixedToastHeightPixels;
        if (showBelow) {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, referenceX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + height);
        } else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, referenceX - screenWidth
                    / 2, displayFrame.bottom - screenPos[1]);
        }

        toast.show();
    }

    /**
     * Dark when the weighted brightness is at most 130. Pure red (255, 0, 0) gives 7650 / 100 =
     * 76, so it is dark; white gives 255, so it is not.
     */
    public static final boolean isColorDark(int color) {
        // Weighted luminance on a 0..255 scale
        int brightness = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
        return brightness <= BRIGHTNESS_THRESHOLD;
    }

    @SuppressLint("NewApi")
    public static void doAfterLayout(final View view, final Runnable runnable) {
        // The listener removes itself before running the task, so the task runs once, after the
        // next layout pass only. The removal method was renamed in API 16, hence the version
        // branch.
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (hasJellyBean()) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                runnable.run();
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }
    
    public static void removeHardwareAccelerationSupport(View v){
        // Only switches when needed, so an existing software layer is left as it is.
        if ( v.getLayerType()!=View.LAYER_TYPE_SOFTWARE)
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
