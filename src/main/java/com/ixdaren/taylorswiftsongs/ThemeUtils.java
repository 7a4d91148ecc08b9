package com.ixdaren.taylorswiftsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour of a theme attribute, or 0 when the theme has none.
	 */
	public static int resolveColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try
		{
			return values.getColor(0, 0);
		}
		finally
		{
			values.recycle();
		}
	}

	/**
	 * The resource id a theme attribute points at, or 0.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context wrapContext(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The primary text colour of the context's theme.
	 */
	public static int getTextColor(Context context)
	{
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour of an indicator that is off: the theme colour at half its opacity, so that it
	 * stays apart from the full colour of an indicator that is on.
	 */
	public static int getIndicatorColor(Context context, int themeColor)
	{
		int alpha = (themeColor >>> 24) / 2;
		return (alpha << 24) | (themeColor & 0x00FFFFFF);
	}
}
