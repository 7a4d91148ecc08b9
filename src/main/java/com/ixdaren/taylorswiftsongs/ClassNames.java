package com.ixdaren.taylorswiftsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the activities that activity_000_classes lists, by their package-relative names.
 */
public final class ClassNames
{
	private ClassNames()
	{
	}

	/**
	 * The label of the activity listed at the index, or "" for an index or name not found.
	 */
	public static String getActivityName(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length)
		{
			return "";
		}
		ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classNames[index]);
		try
		{
			PackageManager packageManager = context.getPackageManager();
			return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
