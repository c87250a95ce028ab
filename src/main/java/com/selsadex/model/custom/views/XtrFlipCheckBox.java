/*
 * A check box drawn as a ViewFlipper. Child 0 is the front face and child 1 the rear face carrying
 * an accept image; checked shows the rear and unchecked the front. init inflates the layout into
 * this view, then applies XML attributes through the public setters. The order of those setters
 * matters, because animations are installed only while showAnimations is true. The in and out
 * animations are reloaded from their resource ids whenever an id, the duration or the show flag
 * changes. SavedState writes the checked flag and animation settings to a Parcel and restores them
 * through the same setters.
 */
package com.selsadex.model.custom.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.selsadex.Logger;
import com.selsadex.R;

public class XtrFlipCheckBox extends ViewFlipper {


	/**
	 * This default keeps the listener field non-null, and the setter falls back to it when given
	 * null.
	 */
	private static final FlipCheckedChangeListener NO_OP_LISTENER = new FlipCheckedChangeListener() {
	};
	private boolean checked;


	public interface FlipCheckedChangeListener {
	}


	private int inAnimationResId;
	private int outAnimationResId;
	private long flipAnimationDuration;
	private boolean showAnimations;
	private boolean showAcceptImage;

	private ViewFlipper flipper;
	private ImageView acceptImage;
	private View frontView;
	private ImageView frontImage;
	private FlipCheckedChangeListener onFlipCheckedChangeListener = NO_OP_LISTENER;
	/**
	 * Field initializers run after the superclass constructor, so getContext() is available here.
	 * The animation plays on the accept image each time setChecked(true) is called.
	 */
	private Animation scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.flip_chkbox_scale);



	public XtrFlipCheckBox(Context context) {
		super(context);
		init(context, null);
	}


	public XtrFlipCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}


	public ImageView getAcceptImage() {
		return acceptImage;
	}


	public long getFlipAnimationDuration() {
		return flipAnimationDuration;
	}


	/**
	 * Index 0 is the front face and index 1 the rear face, matching the child that setChecked
	 * displays.
	 */
	public View getFrontView() {
		return flipper.getChildAt(0);
	}


	public int getInAnimationResId() {
		return inAnimationResId;
	}


	public FlipCheckedChangeListener getOnFlipCheckedChangeListener() {
		return onFlipCheckedChangeListener;
	}


	public int getOutAnimationResId() {
		return outAnimationResId;
	}


	public View getRearView() {
		return flipper.getChildAt(1);
	}


	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The checked state is restored through setCheckedInmediate, so no flip animation plays
		// while state is restored.
		SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());
		setCheckedInmediate(ss.checked);
		setInAnimation(ss.inAnimationResId);
		setOutAnimation(ss.outAnimationResId);
		setShowAnimations(ss.showAnimations);
		setFlipAnimationDuration(ss.flipAnimationDuration);
		setShowAcceptImage(ss.showAcceptImage);

		requestLayout();
	}


	@Override
	public Parcelable onSaveInstanceState() {
		// Force our ancestor class to save its state
		Parcelable superState = super.onSaveInstanceState();
		// Wrapping the parent's state lets onRestoreInstanceState hand it back to the superclass.
		SavedState ss = new SavedState(superState);

		ss.checked = this.checked;
		ss.showAnimations = this.showAnimations;
		ss.inAnimationResId = this.getInAnimationResId();
		ss.outAnimationResId = this.getOutAnimationResId();
		ss.flipAnimationDuration = this.getFlipAnimationDuration();
		ss.showAcceptImage = showAcceptImage;

		return ss;
	}


	public void setAcceptImageResource(int resId) {
		// An id of 0 or less falls back to the default checked drawable.
		resId = resId > 0 ? resId : R.drawable.ic_check_checked;
		acceptImage.setImageResource(resId);
	}


	/**
	 * Whatever in and out animations are installed on the flipper play during the switch; the
	 * scale animation runs only when the box becomes checked.
	 */
	public void setChecked(boolean isChecked) {
		this.checked = isChecked;
		flipper.setDisplayedChild(this.checked ? 1 : 0);

		if (this.checked) {
			acceptImage.startAnimation(scaleAnimation);
		}
	}


	/**
	 * Sets the provided checked state ignoring any animation set
	 */
	public void setCheckedInmediate(boolean isChecked) {
		// The animations are cleared so the switch happens at once, then reinstalled through the
		// apply methods, which act only while showAnimations is true.
		this.checked = isChecked;
		if (flipper.getInAnimation() != null) {
			flipper.setInAnimation(null);
		}
		if (flipper.getOutAnimation() != null) {
			flipper.setOutAnimation(null);
		}

		flipper.setDisplayedChild(this.checked ? 1 : 0);

		applyInAnimation();
		applyOutAnimation();
	}


	/**
	 * Set the duration of the flip animation.
	 * 
	 * @param duration
	 *            animation in milliseconds
	 */
	public void setFlipAnimationDuration(long duration) {
		// The apply methods are called because the duration is set on the loaded Animation
		// instances, which must be reloaded to pick up the new value.
		this.flipAnimationDuration = duration;
		applyInAnimation();
		applyOutAnimation();
	}


	public void setFrontImage(int resourceId) {
		// An id of 0 or less falls back to the default unchecked drawable; frontView is then
		// re-inserted at index 0 through setFrontView.
		resourceId = resourceId > 0 ? resourceId : R.drawable.ic_check_unchecked;
		frontImage.setImageResource(resourceId);
		setFrontView(frontView);
	}


	public void setFrontView(View view) {
		if (view == null) {
			throw new IllegalArgumentException("The provided view must not be null");
		}

		// Child 0 is removed and the new view takes its place, so the front face is replaced while
		// the rear stays at index 1.
		flipper.removeViewAt(0);

		flipper.addView(view, 0);
	}


	/**
	 * @param inAnimationResId
	 *            The resource id of the animation to use for in. If the
	 *            resource id is 0 then the default animation will be used
	 */
	public void setInAnimation(int inAnimationResId) {
		// An id of 0 or less selects the default grow animation.
		this.inAnimationResId = inAnimationResId > 0 ? inAnimationResId : R.anim.flip_chkbox_grow_from_middle;

		applyInAnimation();
	}


	public void setOnFlipCheckedChangeListener(FlipCheckedChangeListener onFlipCheckedChangeListener) {
		this.onFlipCheckedChangeListener = onFlipCheckedChangeListener != null ? onFlipCheckedChangeListener : NO_OP_LISTENER;
	}


	/**
	 * @param outAnimationResId
	 *            The resource id of the animation to use for out. If the
	 *            resource id is 0 then the default animation will be used
	 */
	public void setOutAnimation(int outAnimationResId) {
		// An id of 0 or less selects the default shrink animation.
		this.outAnimationResId = outAnimationResId > 0 ? outAnimationResId : R.anim.flip_chkbox_shrink_to_middle;

		applyOutAnimation();
	}


	public void setRearColor(int color) {
		// The rear background is found by its id inside the flipper; setRearColorResource does the
		// same with a transparent default.
		View rearBackground = flipper.findViewById(R.id.include_back);
		rearBackground.setBackgroundColor(color);
	}


	public void setRearColorResource(int resourceId) {
		resourceId = resourceId > 0 ? resourceId : R.color.Transparent;

		View rearBackground = flipper.findViewById(R.id.include_back);
		rearBackground.setBackgroundResource(resourceId);
	}


	public void setShowAcceptImage(boolean showAcceptImage) {
		this.showAcceptImage = showAcceptImage;

		acceptImage.setVisibility(showAcceptImage ? View.VISIBLE : View.GONE);
	}


	/**
	 * Sets whether the flip animations are applied to the flipper.
	 */
	public void setShowAnimations(boolean showAnimation) {
		this.showAnimations = showAnimation;
		applyInAnimation();
		applyOutAnimation();
	}


	/**
	 * setInAnimation(context, id) loads a new Animation on each call, and the duration is set on
	 * that instance.
	 */
	private void applyInAnimation() {
		if (showAnimations) {
			flipper.setInAnimation(getContext(), getInAnimationResId());
			flipper.getInAnimation().setDuration(flipAnimationDuration);
		}
	}


	private void applyOutAnimation() {
		if (showAnimations) {
			flipper.setOutAnimation(getContext(), getOutAnimationResId());
			flipper.getOutAnimation().setDuration(flipAnimationDuration);
		}
	}


	/**
	 * In the XML path, showAnimations is still false through the checked, in and out setters, so
	 * their apply calls do nothing. setShowAnimations(true) then installs both animations with a
	 * duration of 0, and setFlipAnimationDuration(150) reloads them at 150 ms.
	 */
	private void init(Context context, AttributeSet attrs) {
		// Inflate the view
		LayoutInflater.from(getContext()).inflate(R.layout.flipcheckbox_view, this, true);

		// The layout was inflated with attachToRoot true into this view, so the flipper is this
		// view and the faces are its own children.
		flipper = (ViewFlipper) this;
		acceptImage = (ImageView) flipper.findViewById(R.id.include_back).findViewById(R.id.iv__card_back__accept);

		frontView = flipper.findViewById(R.id.include_front);
		frontImage = (ImageView) frontView.findViewById(R.id.iv__card_front);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.XtrFlipCheckBox, 0, 0);
		try {
			setFrontImage(a.getResourceId(R.styleable.XtrFlipCheckBox_frontImage, 0));
			setRearColorResource(a.getResourceId(R.styleable.XtrFlipCheckBox_rearColor, 0));
			setAcceptImageResource(a.getResourceId(R.styleable.XtrFlipCheckBox_rearAcceptImage, 0));
			setCheckedInmediate(a.getBoolean(R.styleable.XtrFlipCheckBox_checked, false));
			setInAnimation(a.getResourceId(R.styleable.XtrFlipCheckBox_inAnimation, 0));
			setOutAnimation(a.getResourceId(R.styleable.XtrFlipCheckBox_outAnimation, 0));
			setShowAnimations(a.getBoolean(R.styleable.XtrFlipCheckBox_showAnimations, true));
			setFlipAnimationDuration(a.getInteger(R.styleable.XtrFlipCheckBox_flipAnimationDuration, 150));
			setShowAcceptImage(a.getBoolean(R.styleable.XtrFlipCheckBox_showAcceptImage, true));
		} catch (Exception e) {
			// Any exception from reading the attributes or from the setters is logged and rethrown
			// as a RuntimeException, and the finally block still recycles the TypedArray.
			Logger.error(XtrFlipCheckBox.class.getSimpleName(), "Error applying provided attributes");
			throw new RuntimeException(e);
		} finally {
			a.recycle();
		}
	}


	/**
	 * The fields copy the view's checked flag and animation settings so they can be written to a
	 * Parcel.
	 */
	static class SavedState extends BaseSavedState {
		boolean checked;
		boolean showAnimations;
		int inAnimationResId;
		int outAnimationResId;
		long flipAnimationDuration;
		boolean showAcceptImage;

		/**
		 * Constructor called from {@link XtrFlipCheckBox#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}


		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in) {
			super(in);
			// Reads must follow the exact order used by writeToParcel; booleans are stored as 1 or
			// 0 ints.
			checked = (in.readInt() == 1);
			showAnimations = (in.readInt() == 1);
			inAnimationResId = in.readInt();
			outAnimationResId = in.readInt();
			flipAnimationDuration = in.readLong();
			showAcceptImage = in.readInt() == 1;
		}


		@Override
		public String toString() {
			return "CompoundButton.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " checked="
					+ checked + " showAnimations=" + showAnimations + " inAnimationResId=" + inAnimationResId
					+ " outAnimationResId=" + outAnimationResId + " flipAnimationDuration=" + flipAnimationDuration
					+ " showAcceptImage=" + showAcceptImage + "}";

		}


		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// This write order must match the Parcel constructor.
			out.writeInt((checked ? 1 : 0));
			out.writeInt((showAnimations ? 1 : 0));
			out.writeInt(inAnimationResId);
			out.writeInt(outAnimationResId);
			out.writeLong(flipAnimationDuration);
			out.writeInt(showAcceptImage ? 1 : 0);
		}


		/**
		 * Android uses this creator to rebuild a SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<XtrFlipCheckBox.SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				 return new SavedState(in);
			}


			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
