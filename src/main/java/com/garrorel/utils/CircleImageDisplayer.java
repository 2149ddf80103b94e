package com.garrorel.utils;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * Shows the image as a circle with a stroke of the given colour and width.
 */
public class CircleImageDisplayer extends CircleBitmapDisplayer {

    public CircleImageDisplayer(int strokeColor, float strokeWidth) {
        super(strokeColor, strokeWidth);
    }
}
