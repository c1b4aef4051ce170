/*
 * Defers Runnables while no Activity is attached: run queues them after pause, and resume attaches
 * the activity and runs the queue in insertion order on the calling thread.
 */
package ru.zaltevio.mydss.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StateHandler
{

	private final List<Runnable> queueBuffer = Collections.synchronizedList(new ArrayList<>());

	private Activity activity;

	public final synchronized void resume(Activity activity)
	{
		this.activity = activity;
		// Actions that call run while the queue drains execute at once, because activity is
		// already set.
		while (queueBuffer.size() > 0)
		{
			Runnable action = queueBuffer.get(0);
			queueBuffer.remove(0);
			action.run();
		}
	}

	public void clear()
	{
		queueBuffer.clear();
	}

	public final synchronized void pause()
	{
		activity = null;
	}

	public final synchronized void run(Runnable action)
	{
		if (activity == null) {
			queueBuffer.add(action);
		} else {
			action.run();
		}
	}

}
