/*
 * Sizes an image view so its content keeps the drawable's intrinsic aspect ratio, deriving one or
 * both dimensions from the space offered to onMeasure. The constructor reads XML attributes once;
 * they choose which dimension is derived and can cap the available space at a fraction of a named
 * ancestor's size. onMeasure takes the content box from the measure specs minus padding, shrinks
 * it by that ancestor bound, then hands exact specs to ImageView's own measuring.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("unused") public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

		// adjust is a flag set: bit 1 sizes height from width, bit 2 sizes width from height
		this.heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		// A value of 3 sets both flags, which makes onMeasure fit the image inside both bounds.
		this.widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// -1 means no ancestor bound, and onMeasure then skips the ancestor search.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and the ancestor bound applies only when at least one ratio
		// differs from 1.0, so a parentId alone has no effect.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);

		int padding_h = getPaddingLeft() + getPaddingRight();
		int padding_v = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_h;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_v;

		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			// Walks up the ancestors until one's id equals parentId and stops at the first match.
			while (parent != null) {
				if (parent.getId() == parentId) {

					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {

						// A positive layout width is used; MATCH_PARENT and WRAP_CONTENT are
						// negative, so for those the ancestor's last measured width is used
						// instead. For example, a 1000 px ancestor with widthRatio 0.5 and 40 px
						// of horizontal padding gives 460.
						double boundWidth = ((layoutParams.width > 0) ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio - padding_h;
						double boundHeight = ((layoutParams.height > 0) ? layoutParams.height : parent.getMeasuredHeight()) * heightRatio - padding_v;

						// The bound only ever shrinks the space and is ignored when it is not
						// positive.
						if (boundWidth > 0 && maxWidth > boundWidth) maxWidth = boundWidth;
						if (boundHeight > 0 && maxHeight > boundHeight) maxHeight = boundHeight;
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {

			if (heightFromWidth && widthFromHeight) {

				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {

					// The smaller scale fits the drawable within both bounds: a 200x100 drawable
					// in 300x300 gives min(1.5, 3.0) = 1.5, so the content is 300x150 plus
					// padding.
					double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					int width = (int) ((intrinsicWidth * ratio) + 0.5) + padding_h;
					int height = (int) ((intrinsicHeight * ratio) + 0.5) + padding_v;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

				} else {
					// not ready
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (heightFromWidth) {

				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Height follows the available width: 400 px of width and a 200x100 drawable
					// give 200 plus vertical padding. The width spec is passed through unchanged.
					int height = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + padding_v;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					// not ready
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (widthFromHeight) {

				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirror of the height case: 300 px of height and a 200x100 drawable give 600
					// plus horizontal padding.
					int width = (int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + padding_h;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// not ready
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				// neither
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			// drawable not ready
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
  }
}
