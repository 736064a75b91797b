/*
 * Converts between density-independent units and physical pixels using the display metrics of a
 * Context. It also picks drawable scale arguments by screen density bucket, and turns a fraction
 * of the default display's width or height into pixels. Each method reads the metrics afresh on
 * every call, so nothing is cached between calls.
 */
package com.elvalio.kit.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

public class DensityTool {

	
	private static final String TAG = "DensityTool";
	
	
	// adjustToDensity
	public static int adjustToDensity(Context ctx, float original) {
		
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		
		// Math.round rounds to the nearest integer: 10 at density 1.5 gives 15.
		int result = (int) Math.round(original * metrics.density);
		
		return result;
	}
	
	/**
	 * Adding 0.5 and then truncating rounds to nearest for non-negative input: 15 px at density
	 * 1.5 gives 10.5, then 10.
	 */
	public static int pixelsToDip(Context ctx, float pixels) {
	    
	    // Get the screen's density scale
	    final float scale = ctx.getResources().getDisplayMetrics().density;
	    // Convert the pixels to dps, based on density scale
	    return (int) (pixels / scale + 0.5f);
	}
	
	/**
	 * Same rounding in the other direction: 10 dip at density 2.0 gives 20.5, then 20.
	 */
	public static int dipToPixels(Context ctx, float dip) {
	    
		// Get the screen's density scale
		final float scale = ctx.getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (dip * scale + 0.5f);
	}
	
	public static Drawable scaleDrawable(Context ctx, Drawable original) {
		
		Drawable returnDrawable;
		
		int density = ctx.getResources().getDisplayMetrics().densityDpi;
		
		// Only the high and low buckets get their own scale arguments; medium, xhigh and every
		// other density fall to 100.
		switch (density) {
		
			case DisplayMetrics.DENSITY_HIGH:
				returnDrawable = new ScaleDrawable(original, Gravity.NO_GRAVITY, 125, 125);
				break;
			case DisplayMetrics.DENSITY_LOW:
				returnDrawable = new ScaleDrawable(original, Gravity.NO_GRAVITY, 50, 50);
				break;
			default:
				returnDrawable = new ScaleDrawable(original, Gravity.NO_GRAVITY, 100, 100);
				break;
		}
		
		return returnDrawable;
	}
	

    /**
     * percent is a fraction, not a number from 0 to 100: 0.5 on a display 1080 pixels wide gives
     * 540, and the product is truncated.
     */
    public static int pixelsForPercentWidthOfScreen(Context context, float percent) {

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return (int) (size.x * percent);
	}

	public static int pixelsForPercentHeightOfScreen(Context context, float percent) {

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return (int) (size.y * percent);
    }
	
}
