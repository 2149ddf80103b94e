// Stand-in for the AppBrain ad SDK (not served by any registry here): init does nothing, no ads
// are shown.
package com.appbrain;

import android.content.Context;

public class AppBrain {

    public static void init(Context context) {
    }
}
