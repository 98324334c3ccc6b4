// Stand-in for the Bukkit API: a task waiting on the scheduler's clock.
package org.bukkit.scheduler;

public class BukkitTask
{
	final Runnable task;
	final long dueTick;
	private boolean cancelled;

	BukkitTask(Runnable task, long dueTick)
	{
		this.task = task;
		this.dueTick = dueTick;
	}

	/**
	 * Keeps the task from running.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
}
