/*
 * Measures an ImageView so its size follows the drawable's intrinsic aspect ratio, as chosen by
 * layout attributes that the constructor reads once. onMeasure takes the space offered by the
 * parent minus padding and may cap it at a fraction of a named ancestor's size. It then derives
 * the missing dimension, or both, from the drawable and passes EXACTLY specs to ImageView's own
 * measuring. With no drawable, no match flag, or a non-positive intrinsic size, measuring falls
 * back to the unchanged specs.
 */
package com.ixdaren.taylorswiftsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean matchWidthRatio;
	private final boolean matchHeightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// bit flags: 1 = match the width ratio, 2 = match the height ratio
		final int matchRatios = styledAttrs.getInt(R.styleable.AspectRatioImageView_matchRatios, 0);
		// A value of 3 sets both flags, so the drawable is scaled to fit the available width and
		// height together.
		matchWidthRatio = (matchRatios & 1) == 1;
		matchHeightRatio = (matchRatios & 2) == 2;

		// View.NO_ID means no ancestor cap is applied.
		parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

		// Both ratios default to 1.0, and while both stay 1.0 onMeasure skips the ancestor search
		// entirely.
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1.0F);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1.0F);

		// All needed values were copied into final fields first, so the TypedArray can go back to
		// the pool here.
		styledAttrs.recycle();
	}
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthOffset = getPaddingLeft() + getPaddingRight();
		final int heightOffset = getPaddingTop() + getPaddingBottom();
		// Sizes are held as doubles so the ratio arithmetic below is not truncated until the final
		// specs are built.
		double widthSizeNew = MeasureSpec.getSize(widthMeasureSpec) - widthOffset;
		double heightSizeNew = MeasureSpec.getSize(heightMeasureSpec) - heightOffset;

		// looking for a parent View with the id given by parentViewId
		double parentWidth, parentHeight;
		if (parentViewId != View.NO_ID &&
			!(widthRatio == 1 && heightRatio == 1)) {

			// Walks up through getParent() until it finds the ancestor with the given id or runs
			// out of parents.
			for (View vRoot = (View)getParent();
				vRoot != null;
				vRoot = (View)vRoot.getParent()) {

				if (vRoot.getId() == parentViewId) {
					final ViewGroup.LayoutParams rootParams = vRoot.getLayoutParams();
					if (rootParams != null) {
						// A fixed layout size takes precedence; match_parent and wrap_content are
						// non-positive, so they fall back to the ancestor's last measured size,
						// which may still be 0.
						if (rootParams.width > 0)
							parentWidth = rootParams.width;
						else parentWidth = vRoot.getMeasuredWidth();
						if (rootParams.height > 0)
							parentHeight = rootParams.height;
						else parentHeight = vRoot.getMeasuredHeight();

						// Example: an ancestor 400 px wide with widthRatio 0.5 and 10 px of
						// horizontal padding gives a cap of 190; the cap can only lower the
						// available size, never raise it.
						parentWidth = parentWidth * widthRatio - widthOffset;
						parentHeight = parentHeight * heightRatio - heightOffset;

						if (parentWidth > 0 && widthSizeNew > parentWidth)
							widthSizeNew = parentWidth;
						if (parentHeight > 0 && heightSizeNew > parentHeight)
							heightSizeNew = parentHeight;
					}
					// Stops at the first matching ancestor, even if it had no layout params.
					break;
				}
			}
		}

		final Drawable dr = getDrawable();
		if (dr != null) {
			if (matchWidthRatio && matchHeightRatio) {
				final double drWidth = dr.getIntrinsicWidth();
				final double drHeight = dr.getIntrinsicHeight();
				if (drWidth <= 0 || drHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// scale the drawable so that it fits into the available space
				final double scale = Math.min(Math.abs(widthSizeNew / drWidth), Math.abs(heightSizeNew / drHeight));
				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) (drWidth * scale + 0.5) + widthOffset, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (drHeight * scale + 0.5) + heightOffset, MeasureSpec.EXACTLY));
			} else if (matchWidthRatio) {
				final double drWidth = dr.getIntrinsicWidth();
				if (drWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				final double drHeight = dr.getIntrinsicHeight();
				// Example: 300 px of width and a 100 x 50 drawable give 150.5, truncated to 150,
				// so the added 0.5 rounds to the nearest pixel; the width spec from the parent is
				// kept.
				heightSizeNew = 0.5 + widthSizeNew * drHeight / drWidth;
				super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) heightSizeNew + heightOffset, MeasureSpec.EXACTLY));
			} else if (matchHeightRatio) {
				final double drHeight = dr.getIntrinsicHeight();
				if (drHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				final double drWidth = dr.getIntrinsicWidth();
				// Mirrors the width case: the parent's height spec is kept and the width is
				// derived from it.
				widthSizeNew = 0.5 + heightSizeNew * drWidth / drHeight;
				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) widthSizeNew + widthOffset, MeasureSpec.EXACTLY),
					heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
