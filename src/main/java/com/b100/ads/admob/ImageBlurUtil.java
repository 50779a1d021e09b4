package com.b100.ads.admob;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Helpers that turn a native ad image into a bitmap, blur it and build a dark overlay. Failures
 * are logged and give null, except blurBitmap, which gives back its input.
 */
public class ImageBlurUtil {
	/** Default blur radius - maximum value is 25 */
	private static final int BLUR_RADIUS = 25;
	
	/** Default overlay alpha - 30% black */
	private static final int OVERLAY_ALPHA = 80; // Value from 0-255, 80 is roughly 30%
	
	/**
	 * Extract Bitmap from NativeAd
	 * @param context Context
	 * @param nativeAd NativeAd object
	 * @return Extracted Bitmap
	 */
	public static Bitmap getNativeAdBitmap(Context context, NativeAd nativeAd) {
		// The main image wins over the icon. Returns null when neither has a drawable, or on any
		// exception.
		try {
			Drawable drawable = null;
			
			// Prefer the main image, fall back to the icon
			if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().getMainImage() != null) {
				drawable = nativeAd.getMediaContent().getMainImage();
			}
			else if (nativeAd.getIcon() != null) {
				drawable = nativeAd.getIcon().getDrawable();
			}
			
			if (drawable == null) {
				LogUtil.e("No drawable found in native ad", null);
				return null;
			}
			
			return drawableToBitmap(drawable);
		}
		catch (Exception e) {
			LogUtil.e("Error getting native ad bitmap: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Convert Drawable to Bitmap
	 * @param drawable Drawable object
	 * @return Converted Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		
		try {
			// Drawables with no intrinsic size report a width or height of zero or less. Those
			// sides get 1 pixel, because createBitmap rejects sizes below 1.
			Bitmap bitmap = Bitmap.createBitmap(
				(drawable.getIntrinsicWidth() > 0) ? drawable.getIntrinsicWidth() : 1,
				(drawable.getIntrinsicHeight() > 0) ? drawable.getIntrinsicHeight() : 1,
				Bitmap.Config.ARGB_8888
			);
			
			Canvas canvas = new Canvas(bitmap);
			// Bounds must cover the whole canvas, or the drawable draws at its old bounds.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}
		catch (Exception e) {
			LogUtil.e("Error converting drawable to bitmap: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Apply blur effect to Bitmap
	 * @param context Context
	 * @param sourceBitmap Original image
	 * @return Blurred image
	 */
	public static Bitmap blurBitmap(Context context, Bitmap sourceBitmap) {
		if (sourceBitmap == null) {
			return null;
		}
		
		try {
			// The blur is written into a mutable copy, so sourceBitmap keeps its pixels and stays
			// owned by the caller.
			Bitmap outputBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
			
			RenderScript renderScript = RenderScript.create(context);
			Allocation tmpIn = Allocation.createFromBitmap(renderScript, outputBitmap);
			Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());
			
			// U8_4 expects four 8-bit channels per pixel, as in the ARGB_8888 bitmaps made by
			// drawableToBitmap.
			ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
			// ScriptIntrinsicBlur accepts radii above 0 up to 25.
			theIntrinsic.setRadius(BLUR_RADIUS);
			theIntrinsic.setInput(tmpIn);
			theIntrinsic.forEach(tmpOut);
			
			tmpOut.copyTo(outputBitmap);
			
			// Clean up resources
			tmpIn.destroy();
			tmpOut.destroy();
			theIntrinsic.destroy();
			renderScript.destroy();
			
			return outputBitmap;
		}
		catch (Exception e) {
			// The result here is the same object as sourceBitmap. Recycling the source then also
			// recycles the returned bitmap.
			LogUtil.e("Error applying blur effect: " + e.getMessage(), e);
			// Return original bitmap if there's an error
			return sourceBitmap;
		}
	}
	
	/**
	 * Recycle bitmap to free memory
	 * @param bitmap Bitmap to recycle
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		// Null and already-recycled bitmaps are ignored, so calling this twice does nothing extra.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	public static ColorDrawable createSemiTransparentOverlay() {
		try {
			// Alpha 80 of 255 gives black at about 31% opacity.
			int color = Color.argb(OVERLAY_ALPHA, 0, 0, 0);
			return new ColorDrawable(color);
		}
		catch (Exception e) {
			LogUtil.e("Error creating semi-transparent overlay: " + e.getMessage(), e);
			return null;
		}
	}
}
