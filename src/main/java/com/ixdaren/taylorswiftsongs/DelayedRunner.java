package com.ixdaren.taylorswiftsongs;

import android.os.Handler;

/**
 * Runs a task again and again, delayMillis apart, while scheduled holds. The owner posts
 * runnable on handler and sets scheduled; removing the callbacks and clearing scheduled stops it.
 */
public class DelayedRunner
{
	public final Handler handler = new Handler();

	public final long delayMillis;

	public boolean scheduled;

	public final Runnable runnable;

	public DelayedRunner(final Runnable task)
	{
		this(task, 500);
	}

	public DelayedRunner(final Runnable task, long delayMillis)
	{
		this.delayMillis = delayMillis;
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if (scheduled)
				{
					handler.postDelayed(this, DelayedRunner.this.delayMillis);
				}
			}
		};
	}
}
