package com.ixdaren.taylorswiftsongs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: the view takes its drawable's aspect ratio on the axes its match flags choose, capped by
 * a share of an ancestor's size.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView measured(String match, String parentWidthRatio, int widthSpec, int heightSpec)
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.matchRatios, match);
		if (parentWidthRatio != null)
		{
			attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.parentWidthRatio, parentWidthRatio);
		}
		AttributeSet set = attrs.build();
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(context, set);
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		ancestor.addView(view);
		view.measure(widthSpec, heightSpec);
		return view;
	}

	private static String size(View view)
	{
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresToTheDrawableRatioUnderEachFlagAndTheAncestorCap()
	{
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		// Width kept, height follows 100x50: 300 gives 150.
		assertEquals("300x150", size(measured("width", null, exactly300, atMost1000)));
		// Height kept, width follows: 80 gives 160.
		assertEquals("160x80", size(measured("height", null, atMost1000, MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY))));
		// Both: scaled to fit 300x100, the height decides.
		assertEquals("200x100", size(measured("width|height", null, exactly300, MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST))));
		// An ancestor 400 wide with ratio 0.5 caps the width at 200, and the height follows.
		assertEquals("200x100", size(measured("width|height", "0.5", atMost1000, atMost1000)));
	}
}
