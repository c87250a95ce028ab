package com.selsadex.model.custom.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsadex.Logger;

import java.util.ArrayList;

/**
 * Swipe-to-delete with undo for the rows of a ListView. A row dragged sideways past half the list
 * width (or flung) slides out; the callback then removes it and returns an UndoAction. An undo bar
 * with the message and an Undo button shows at the bottom of the screen. Undo calls undo() on the
 * newest pending action; when the bar times out, or on commitPending(), every pending action is
 * committed.
 */
public class SwipeDeleteHelper implements View.OnTouchListener {

	private static final String TAG = SwipeDeleteHelper.class.getName();
	/** How long the undo bar stays before the pending deletes are committed. */
	private static final long UNDO_TIMEOUT_MILLIS = 5000;

	/**
	 * How swiped rows wait for undo.
	 */
	public enum SwipeMode {
		/** One delete waits at a time: a new swipe commits the one before. */
		DEFAULT,
		/** Deletes stack up; Undo restores the newest, and all commit together. */
		UNDO
	}

	/**
	 * Told when a row has been swiped away.
	 */
	public interface SwipeCallback {
		/**
		 * Removes the row at position (an adapter position) from the list and returns what undoes
		 * or completes the removal, or null when there is nothing to undo.
		 */
		UndoAction onSwipe(int position);
	}

	/**
	 * A removal that waits: undo() puts the row back, commit() makes the delete final.
	 */
	public abstract static class UndoAction {
		public abstract void undo();

		public abstract void commit();
	}

	/**
	 * While true, swipes are ignored: callers set it while a new, unsaved row is open in the list
	 * and clear it once the list holds only saved rows again.
	 */
	public boolean busy;

	private final ListView listView;
	private final SwipeCallback callback;
	private final SwipeMode mode;
	private final String undoMessage;
	private final ArrayList<UndoAction> pending = new ArrayList<UndoAction>();
	private final Handler handler = new Handler();
	private final Runnable undoTimeout = new Runnable() {
		@Override
		public void run() {
			commitPending();
		}
	};

	private final int slop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final long animationTime;

	private PopupWindow undoPopup;
	private float downX;
	private float downY;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping;
	private boolean animating;
	private VelocityTracker velocityTracker;

	/**
	 * On a clickable row: hands its touches to onTouch in the list's coordinates. What onTouch
	 * leaves (a tap) goes on to the row.
	 */
	private final View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View row, MotionEvent event) {
			MotionEvent listEvent = MotionEvent.obtain(event);
			listEvent.offsetLocation(row.getX() - listView.getScrollX(), row.getY() - listView.getScrollY());
			boolean handled = SwipeDeleteHelper.this.onTouch(listView, listEvent);
			listEvent.recycle();
			return handled;
		}
	};

	public SwipeDeleteHelper(ListView listView, SwipeCallback callback, SwipeMode mode, String undoMessage) {
		this.listView = listView;
		this.callback = callback;
		this.mode = mode;
		this.undoMessage = undoMessage;
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		slop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
		listView.setOnTouchListener(this);
		// A row that is clickable (an expandable row toggles on a tap) takes the touch before the
		// list's own listener sees it, so such a row hands its touches on to the helper as well.
		listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child.isClickable()) {
					child.setOnTouchListener(rowTouchListener);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	/**
	 * Commits every pending delete at once and hides the undo bar; used when the screen is left
	 * or the list is about to change.
	 */
	public void commitPending() {
		handler.removeCallbacks(undoTimeout);
		ArrayList<UndoAction> actions = new ArrayList<UndoAction>(pending);
		pending.clear();
		for (UndoAction action : actions) {
			action.commit();
		}
		hideUndoBar();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			resetTouch();
			if (busy || animating || listView.getAdapter() == null) {
				return false;
			}
			int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
			int first = listView.getHeaderViewsCount();
			int last = listView.getCount() - listView.getFooterViewsCount() - 1;
			if (position == ListView.INVALID_POSITION || position < first || position > last) {
				return false;
			}
			downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
			downPosition = position;
			downX = event.getRawX();
			downY = event.getRawY();
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(event);
			return false;

		case MotionEvent.ACTION_MOVE:
			if (downView == null || velocityTracker == null) {
				return false;
			}
			velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - downX;
			float deltaY = event.getRawY() - downY;
			if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				// Cancels the list's own press and long-press on the row, and the row's own.
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancelEvent);
				downView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / listView.getWidth())));
				return true;
			}
			return false;

		case MotionEvent.ACTION_UP:
			if (!swiping || velocityTracker == null) {
				resetTouch();
				return false;
			}
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float totalX = event.getRawX() - downX;
			float velocityX = velocityTracker.getXVelocity();
			float velocityY = Math.abs(velocityTracker.getYVelocity());
			boolean dismiss = Math.abs(totalX) > listView.getWidth() / 2;
			if (!dismiss && Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity
					&& velocityY < Math.abs(velocityX) && (velocityX < 0) == (totalX < 0)) {
				dismiss = true;
			}
			if (dismiss) {
				slideOut(downView, downPosition - listView.getHeaderViewsCount(), totalX < 0);
			} else {
				slideBack(downView);
			}
			resetTouch();
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (swiping && downView != null) {
				slideBack(downView);
			}
			resetTouch();
			return false;

		default:
			return false;
		}
	}

	private void resetTouch() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}

	private void slideBack(View row) {
		row.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
	}

	private void slideOut(final View row, final int position, boolean toLeft) {
		animating = true;
		row.animate().translationX(toLeft ? -listView.getWidth() : listView.getWidth()).alpha(0)
				.setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						row.animate().setListener(null);
						// The list reuses row views, so the row is put back before it is removed.
						row.setTranslationX(0);
						row.setAlpha(1);
						animating = false;
						onRowSwiped(position);
					}
				});
	}

	/**
	 * Hands the swiped row to the callback and keeps its undo action pending.
	 */
	private void onRowSwiped(int position) {
		if (mode == SwipeMode.DEFAULT) {
			commitPending();
		}
		Logger.debug(TAG, "Row swiped away at position " + position);
		UndoAction action = callback.onSwipe(position);
		if (action != null) {
			pending.add(action);
			showUndoBar();
		}
	}

	private void undoLast() {
		if (pending.isEmpty()) {
			return;
		}
		UndoAction action = pending.remove(pending.size() - 1);
		action.undo();
		if (pending.isEmpty()) {
			handler.removeCallbacks(undoTimeout);
			hideUndoBar();
		} else {
			showUndoBar();
		}
	}

	private void showUndoBar() {
		handler.removeCallbacks(undoTimeout);
		handler.postDelayed(undoTimeout, UNDO_TIMEOUT_MILLIS);
		if (listView.getWindowToken() == null) {
			return;
		}
		if (undoPopup == null) {
			undoPopup = createUndoBar(listView.getContext());
		}
		if (!undoPopup.isShowing()) {
			int bottomMargin = (int) (24 * listView.getResources().getDisplayMetrics().density);
			undoPopup.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomMargin);
		}
	}

	private void hideUndoBar() {
		if (undoPopup != null && undoPopup.isShowing()) {
			undoPopup.dismiss();
		}
	}

	private PopupWindow createUndoBar(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.argb(230, 51, 51, 51));
		bar.setPadding(padding, padding / 2, padding / 2, padding / 2);

		TextView message = new TextView(context);
		message.setText(undoMessage);
		message.setTextColor(Color.WHITE);
		message.setPadding(0, 0, padding, 0);
		bar.addView(message);

		Button undoButton = new Button(context);
		undoButton.setText("Undo");
		undoButton.setTextColor(Color.WHITE);
		undoButton.setBackgroundColor(Color.TRANSPARENT);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undoLast();
			}
		});
		bar.addView(undoButton);

		return new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
