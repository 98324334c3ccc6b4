// Stand-in for the Bukkit API: the base of a plug-in's main class, given its folder and logger by the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
	private File dataFolder;
	private Logger logger;

	/**
	 * Called by the server once, before onEnable.
	 */
	public final void init(File dataFolder, Logger logger)
	{
		this.dataFolder = dataFolder;
		this.logger = logger;
	}

	public File getDataFolder()
	{
		return dataFolder;
	}

	public ClassLoader getClassLoader()
	{
		return getClass().getClassLoader();
	}

	public Logger getLogger()
	{
		return logger;
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
}
