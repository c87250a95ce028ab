/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), which is not on Maven Central. A layout
 * with a menu pane behind and a content pane above: opening the menu slides the content right until only
 * the behind offset of it shows, fading in the menu and passing the open fraction to the
 * CanvasTransformer that draws it. A swipe right on the content opens the menu (from the left margin
 * or anywhere, as the touch mode says); a tap on the content that still shows closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** A swipe starting at the content's left margin opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Swipes do not open the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int MARGIN_DP = 48;
	private static final long ANIMATION_MS = 250;

	/** Changes the canvas the menu is drawn on, given how far the menu is open (0 to 1). */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	/** Told when the menu has closed. */
	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private final int margin;
	private CanvasTransformer transformer;
	private OnClosedListener closedListener;
	private Drawable shadow;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private float percentOpen;
	private boolean menuShowing;
	private ValueAnimator animator;
	private float downX;
	private float downY;
	private boolean swipeAllowed;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context) {
			@Override
			protected void dispatchDraw(Canvas canvas) {
				if (transformer != null) {
					canvas.save();
					transformer.transformCanvas(canvas, percentOpen);
					super.dispatchDraw(canvas);
					canvas.restore();
				} else {
					super.dispatchDraw(canvas);
				}
			}
		};
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		margin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	/** Puts view in the menu pane, replacing what was there. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Puts view in the content pane, replacing what was there. */
	public void setContent(View view, ViewGroup.LayoutParams params) {
		above.removeAllViews();
		above.addView(view, params);
	}

	public void setShadowWidthRes(int dimenRes) {
		shadowWidth = getResources().getDimensionPixelSize(dimenRes);
		invalidate();
	}

	public void setShadowDrawable(int drawableRes) {
		shadow = getContext().getDrawable(drawableRes);
		invalidate();
	}

	/** The width of content that stays in view while the menu is open. */
	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
		applyPercent();
	}

	/** How much the menu is faded while closed (0 none, 1 fully). */
	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		applyPercent();
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		this.transformer = transformer;
		behind.invalidate();
	}

	/** TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE. */
	public void setTouchModeAbove(int touchMode) {
		if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN && touchMode != TOUCHMODE_NONE) {
			throw new IllegalArgumentException("Unknown touch mode " + touchMode);
		}
		touchModeAbove = touchMode;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/** Opens the menu. */
	public void showMenu(boolean animate) {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		moveTo(1f, animate);
	}

	/** Closes the menu and shows the content; the OnClosedListener is told when it has closed. */
	public void showContent(boolean animate) {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		moveTo(0f, animate);
	}

	private void moveTo(final float target, boolean animate) {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		if (!animate) {
			settle(target);
			return;
		}
		animator = ValueAnimator.ofFloat(percentOpen, target);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				percentOpen = (Float) animation.getAnimatedValue();
				applyPercent();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					animator = null;
					settle(target);
				}
			}
		});
		animator.start();
	}

	private void settle(float target) {
		percentOpen = target;
		applyPercent();
		if (target == 0f) {
			behind.setVisibility(View.INVISIBLE);
			if (closedListener != null) {
				closedListener.onClosed();
			}
		}
	}

	private void applyPercent() {
		above.setTranslationX(percentOpen * Math.max(0, getWidth() - behindOffset));
		behind.setAlpha(1f - fadeDegree * (1f - percentOpen));
		behind.invalidate();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyPercent();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && shadowWidth > 0 && percentOpen > 0f) {
			int edge = (int) above.getTranslationX();
			shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			// While the menu is open, a touch on the content that shows is for closing it.
			if (menuShowing) {
				return x >= above.getTranslationX();
			}
			swipeAllowed = touchModeAbove == TOUCHMODE_FULLSCREEN
					|| (touchModeAbove == TOUCHMODE_MARGIN && x <= margin);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!menuShowing && swipeAllowed && x - downX > touchSlop && Math.abs(x - downX) > Math.abs(y - downY)) {
				swipeAllowed = false;
				showMenu(true);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && menuShowing && event.getX() >= above.getTranslationX()) {
			showContent(true);
		}
		return true;
	}
}
