// Stand-in for the Bukkit API: runs tasks on a clock of 20 ticks a second, advanced by the stand-in server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler
{
	private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
	private long currentTick;

	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay)
	{
		BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay));

		tasks.add(scheduled);

		return scheduled;
	}

	/**
	 * Moves the clock on tick by tick, running each task that falls due and is not cancelled.
	 */
	public void advance(long ticks)
	{
		for (long i = 0; i < ticks; i++)
		{
			currentTick++;

			for (BukkitTask task : new ArrayList<BukkitTask>(tasks))
			{
				if (task.dueTick <= currentTick)
				{
					tasks.remove(task);

					if (!task.isCancelled())
					{
						task.task.run();
					}
				}
			}
		}
	}
}
