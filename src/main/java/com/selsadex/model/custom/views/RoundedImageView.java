package com.selsadex.model.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to the largest circle that fits the view (profile photos).
 * The image is first drawn as a plain ImageView would, with its scale type, and then painted
 * through a circle.
 */
public class RoundedImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/** Off-screen copy of the plain image, the size of the view. */
	private Bitmap frame;
	private Canvas frameCanvas;

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (getDrawable() == null || width == 0 || height == 0) {
			super.onDraw(canvas);
			return;
		}
		if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(frame);
			paint.setShader(new BitmapShader(frame, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		frame.eraseColor(0);
		super.onDraw(frameCanvas);
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
	}
}
