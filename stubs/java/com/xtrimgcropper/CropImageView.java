/*
 * Stand-in for com.xtrimgcropper.CropImageView, an image-cropping view from an unpublished library.
 * It holds a bitmap, shows it fitted in the view with a CropOverlayView above it, and crops the bitmap
 * to the overlay's rectangle. The rectangle is kept in bitmap pixels, so cropping works before layout.
 */
package com.xtrimgcropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {

	/** Width part of the crop ratio, used when the ratio is fixed. */
	public int aspectRatioX = 1;
	/** Height part of the crop ratio, used when the ratio is fixed. */
	public int aspectRatioY = 1;
	/** The crop frame drawn over the image. */
	public final CropOverlayView cropOverlayView;

	private final ImageView imageView;
	private Bitmap bitmap;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		cropOverlayView = new CropOverlayView(context, this);
		addView(cropOverlayView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Shows the bitmap and resets the crop rectangle to the largest one that fits it. */
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);
		cropOverlayView.resetCropRect();
	}

	public Bitmap getImageBitmap() {
		return bitmap;
	}

	/** Whether the crop rectangle keeps the overlay's aspect ratio. */
	public void setFixedAspectRatio(boolean fixed) {
		cropOverlayView.setFixedAspectRatio(fixed);
	}

	/** The part of the bitmap inside the crop rectangle, or null without a bitmap. */
	public Bitmap getCroppedImage() {
		if (bitmap == null) {
			return null;
		}
		android.graphics.Rect crop = cropOverlayView.getCropRect();
		if (crop.isEmpty()) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
	}

	/**
	 * The largest centred square of the cropped image, with the pixels outside its inscribed circle
	 * made transparent; null without a bitmap.
	 */
	public Bitmap getCroppedCircleImage() {
		Bitmap cropped = getCroppedImage();
		if (cropped == null) {
			return null;
		}
		int side = Math.min(cropped.getWidth(), cropped.getHeight());
		Bitmap square = Bitmap.createBitmap(cropped, (cropped.getWidth() - side) / 2, (cropped.getHeight() - side) / 2,
				side, side).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[side * side];
		square.getPixels(pixels, 0, side, 0, 0, side, side);
		float radius = side / 2f;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				float dx = x + 0.5f - radius;
				float dy = y + 0.5f - radius;
				if (dx * dx + dy * dy > radius * radius) {
					pixels[y * side + x] = Color.TRANSPARENT;
				}
			}
		}
		square.setPixels(pixels, 0, side, 0, 0, side, side);
		return square;
	}

	/** Where the bitmap is drawn in this view (fitted and centred), or an empty rectangle. */
	RectF imageBounds() {
		RectF bounds = new RectF();
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return bounds;
		}
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		float width = bitmap.getWidth() * scale;
		float height = bitmap.getHeight() * scale;
		bounds.set((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f,
				(getHeight() + height) / 2f);
		return bounds;
	}
}
