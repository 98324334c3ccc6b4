// Stand-in for the Bukkit API: the server's static entry point, filled in by the stand-in server.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit
{
	private static BukkitScheduler scheduler;
	private static PluginManager pluginManager;
	private static final Map<String, World> worlds = new HashMap<String, World>();

	private Bukkit()
	{
	}

	/**
	 * Called by the stand-in server as it starts, so every start has its own clock, listeners and
	 * worlds.
	 */
	public static void setServer(BukkitScheduler newScheduler, PluginManager newPluginManager, World... newWorlds)
	{
		scheduler = newScheduler;
		pluginManager = newPluginManager;
		worlds.clear();

		for (World world : newWorlds)
		{
			worlds.put(world.getName(), world);
		}
	}

	public static BukkitScheduler getScheduler()
	{
		return scheduler;
	}

	public static PluginManager getPluginManager()
	{
		return pluginManager;
	}

	/**
	 * Null for a world that is not loaded.
	 */
	public static World getWorld(String name)
	{
		return worlds.get(name);
	}
}
