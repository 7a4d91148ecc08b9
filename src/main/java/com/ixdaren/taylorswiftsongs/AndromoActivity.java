package com.ixdaren.taylorswiftsongs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: lays out the content, sets up the toolbar and hands its colour
 * to the activity.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Answers questions about the app that do not depend on one activity.
	 */
	public static class AppHelper
	{
		/**
		 * True when the context is an activity whose parent activity the manifest names. The
		 * style names the look of the navigation and does not change the answer.
		 */
		public boolean isReachable(Context context, String style)
		{
			return context instanceof Activity && NavUtils.getParentActivityName((Activity) context) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				if (getSupportActionBar() != null)
				{
					getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * The toolbar's colour is known once the activity has built its views; -1 asks the activity
	 * to take the text colour from its toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Lays out the activity's content; called from onCreate before the toolbar is set up.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * Called once the toolbar's colours are known; -1 stands for no colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
	}

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * Called when a delayed ad may be shown.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Ends the activity's options menu set-up; the menu shows unless it is empty.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return super.onCreateOptionsMenu(menu) || menu.size() > 0;
	}
}
