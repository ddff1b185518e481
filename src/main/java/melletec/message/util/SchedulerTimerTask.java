/*
 * Wraps a Runnable as a TimerTask so a java.util.Timer can schedule it; run simply delegates.
 */
package melletec.message.util;

import java.util.TimerTask;

public class SchedulerTimerTask extends TimerTask
{
	private final Runnable task;

	public SchedulerTimerTask(Runnable commandTask)
	{
		this.task = commandTask;
	}

	@Override
	public void run()
	{
		task.run();
	}
}
