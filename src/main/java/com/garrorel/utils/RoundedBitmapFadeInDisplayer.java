/*
 * Image loader displayer that draws a bitmap with rounded corners through RoundedBitmapDisplayer,
 * then fades the wrapped view in over durationMillis milliseconds.
 */
package com.garrorel.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class RoundedBitmapFadeInDisplayer extends RoundedBitmapDisplayer {

	private final int durationMillis;

	public RoundedBitmapFadeInDisplayer(int cornerRadiusPixels, int durationMillis) {
		super(cornerRadiusPixels);
		this.durationMillis = durationMillis;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom)
	{
		// Shows the rounded image first, so the fade animates the finished picture.
		super.display(bitmap, imageAware, loadedFrom);
		FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), durationMillis);
    }
}
