/*
 * Stand-in for com.xtrimgcropper's crop overlay, part of an unpublished image-cropping library. It keeps
 * the crop rectangle in bitmap pixels, draws it over the image with the outside dimmed, and lets the
 * user move it (drag inside) or resize it (drag a corner), keeping the aspect ratio when it is fixed.
 */
package com.xtrimgcropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropOverlayView extends View {

	private static final int MOVE = 1;
	private static final int LEFT_TOP = 2;
	private static final int RIGHT_TOP = 3;
	private static final int LEFT_BOTTOM = 4;
	private static final int RIGHT_BOTTOM = 5;

	private final CropImageView owner;
	private final Rect crop = new Rect();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dimPaint = new Paint();
	private final float touchRadius;
	private int aspectRatioX = 1;
	private int aspectRatioY = 1;
	private boolean fixedAspectRatio;
	private int dragging;
	private float lastX;
	private float lastY;

	CropOverlayView(Context context, CropImageView owner) {
		super(context);
		this.owner = owner;
		float density = context.getResources().getDisplayMetrics().density;
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * density);
		framePaint.setColor(0xFFFFFFFF);
		dimPaint.setColor(0x99000000);
		touchRadius = 24 * density;
	}

	public void setAspectRatioX(int aspectRatioX) {
		if (aspectRatioX <= 0) {
			throw new IllegalArgumentException("aspectRatioX must be positive");
		}
		this.aspectRatioX = aspectRatioX;
		if (fixedAspectRatio) {
			resetCropRect();
		}
	}

	public void setAspectRatioY(int aspectRatioY) {
		if (aspectRatioY <= 0) {
			throw new IllegalArgumentException("aspectRatioY must be positive");
		}
		this.aspectRatioY = aspectRatioY;
		if (fixedAspectRatio) {
			resetCropRect();
		}
	}

	void setFixedAspectRatio(boolean fixed) {
		fixedAspectRatio = fixed;
		resetCropRect();
	}

	/** The crop rectangle in bitmap pixels. */
	Rect getCropRect() {
		return new Rect(crop);
	}

	/** The whole bitmap, or with a fixed ratio the largest centred rectangle of that ratio. */
	void resetCropRect() {
		Bitmap bitmap = owner.getImageBitmap();
		if (bitmap == null) {
			crop.setEmpty();
		} else {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (fixedAspectRatio) {
				if ((long) width * aspectRatioY > (long) height * aspectRatioX) {
					width = Math.max(1, height * aspectRatioX / aspectRatioY);
				} else {
					height = Math.max(1, width * aspectRatioY / aspectRatioX);
				}
			}
			int left = (bitmap.getWidth() - width) / 2;
			int top = (bitmap.getHeight() - height) / 2;
			crop.set(left, top, left + width, top + height);
		}
		invalidate();
	}

	/** The crop rectangle in view coordinates, given the image's bounds in the view. */
	private RectF onScreen(RectF image, float scale) {
		return new RectF(image.left + crop.left * scale, image.top + crop.top * scale,
				image.left + crop.right * scale, image.top + crop.bottom * scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF image = owner.imageBounds();
		if (image.isEmpty() || crop.isEmpty()) {
			return;
		}
		RectF frame = onScreen(image, image.width() / owner.getImageBitmap().getWidth());
		canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
		canvas.drawRect(frame, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RectF image = owner.imageBounds();
		if (image.isEmpty() || crop.isEmpty()) {
			return false;
		}
		float scale = image.width() / owner.getImageBitmap().getWidth();
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			RectF frame = onScreen(image, scale);
			dragging = near(x, y, frame.left, frame.top) ? LEFT_TOP
					: near(x, y, frame.right, frame.top) ? RIGHT_TOP
					: near(x, y, frame.left, frame.bottom) ? LEFT_BOTTOM
					: near(x, y, frame.right, frame.bottom) ? RIGHT_BOTTOM
					: frame.contains(x, y) ? MOVE : 0;
			lastX = x;
			lastY = y;
			if (dragging != 0) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return dragging != 0;
		case MotionEvent.ACTION_MOVE:
			if (dragging == 0) {
				return false;
			}
			int dx = Math.round((x - lastX) / scale);
			int dy = Math.round((y - lastY) / scale);
			if (dx != 0 || dy != 0) {
				drag(dx, dy);
				lastX = x;
				lastY = y;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = 0;
			return true;
		default:
			return dragging != 0;
		}
	}

	private boolean near(float x, float y, float cornerX, float cornerY) {
		return Math.abs(x - cornerX) <= touchRadius && Math.abs(y - cornerY) <= touchRadius;
	}

	/** Moves the rectangle, or the dragged corner, by dx/dy bitmap pixels within the bitmap. */
	private void drag(int dx, int dy) {
		Bitmap bitmap = owner.getImageBitmap();
		int maxX = bitmap.getWidth();
		int maxY = bitmap.getHeight();
		if (dragging == MOVE) {
			dx = Math.max(-crop.left, Math.min(dx, maxX - crop.right));
			dy = Math.max(-crop.top, Math.min(dy, maxY - crop.bottom));
			crop.offset(dx, dy);
			return;
		}
		int minSide = Math.max(1, Math.min(maxX, maxY) / 10);
		Rect next = new Rect(crop);
		if (dragging == LEFT_TOP || dragging == LEFT_BOTTOM) {
			next.left = Math.max(0, Math.min(next.left + dx, next.right - minSide));
		} else {
			next.right = Math.min(maxX, Math.max(next.right + dx, next.left + minSide));
		}
		if (dragging == LEFT_TOP || dragging == RIGHT_TOP) {
			next.top = Math.max(0, Math.min(next.top + dy, next.bottom - minSide));
		} else {
			next.bottom = Math.min(maxY, Math.max(next.bottom + dy, next.top + minSide));
		}
		if (fixedAspectRatio) {
			int height = next.width() * aspectRatioY / aspectRatioX;
			if (dragging == LEFT_TOP || dragging == RIGHT_TOP) {
				next.top = next.bottom - height;
			} else {
				next.bottom = next.top + height;
			}
			if (next.top < 0 || next.bottom > maxY || height < 1) {
				return;
			}
		}
		crop.set(next);
	}
}
