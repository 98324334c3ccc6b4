/*
 * Connects server commands to the shared Homes store and turns its integer result codes into
 * configurable chat messages. On enable it copies the bundled defaultConfig.yml to config.yml if
 * that file is absent, loads the settings into Homes, reads homes.bin, gives Homes this plugin and
 * registers three listeners. On disable it writes homes.bin back. onCommand handles sethome,
 * delhome and home for players only, and every reply passes through fillPlaceholders.
 * onPlayerBreakTeleport cancels a pending delayed teleport and tells the player.
 */
package com.github.lanlaro.homesplus;

import com.github.lanlaro.homesplus.listeners.EntityDamageListener;
import com.github.lanlaro.homesplus.listeners.PlayerDeathListener;
import com.github.lanlaro.homesplus.listeners.PlayerMoveListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class HomesPlusPlugin extends JavaPlugin
{
	private File pluginConfigFile;
	/**
	 * Source of every message and of default_home_name; after a failed load it holds the bundled
	 * defaults instead.
	 */
	private FileConfiguration pluginConfig;
	private File homesFile;
	
	public void onEnable()
	{
		// Basic setup.
		pluginConfigFile = new File(this.getDataFolder(), "config.yml");
		pluginConfig = new YamlConfiguration();
		homesFile = new File(this.getDataFolder(), "homes.bin");
		
		// Save default config.
		if (!pluginConfigFile.exists())
		{
			try
			{
				// FileOutputStream cannot create a missing data folder, so the folder is made
				// first.
				pluginConfigFile.getParentFile().mkdirs();
				
				FileOutputStream out = new FileOutputStream(pluginConfigFile);
				InputStream in = getClassLoader().getResourceAsStream("defaultConfig.yml");
				byte[] buffer = new byte[32];
				int read = 0;
				
				// read gives -1 at end of stream, and only the bytes actually read into each
				// 32-byte chunk are written, so a short last chunk copies exactly.
				while ((read = in.read(buffer, 0, buffer.length)) > -1)
				{
					out.write(buffer, 0, read);
				}
				
				in.close();
				out.close();
			}
			catch (Exception e)
			{
				getLogger().info("An error occured trying to save 'config.yml': " + e.getClass().getSimpleName() + ": '" + e.getMessage() + "'");
			}
		}
		
		// Load config.
		try
		{
			// A missing key reads as false. If loading throws, the remaining Homes settings keep
			// their constructor defaults and the messages come from the bundled defaultConfig.yml.
			pluginConfig.load(pluginConfigFile);
			
			Homes.getInstance().setFixPositions(pluginConfig.getBoolean("fix_home_positions"));
			Homes.getInstance().setFixDirections(pluginConfig.getBoolean("fix_home_directions"));
			Homes.getInstance().setUseEightCardinalDirections(pluginConfig.getBoolean("use_eight_cardinal_directions"));
			Homes.getInstance().setReplaceHomeIfAlreadyExists(pluginConfig.getBoolean("replace_home_if_already_exists"));
			Homes.getInstance().setUseTeleportDelay(pluginConfig.getBoolean("use_teleport_delay"));
		}
		catch (Exception e)
		{
			getLogger().info("An error occured trying to load 'config.yml': " + e.getClass().getSimpleName() + ": '" + e.getMessage() + "'");
			pluginConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(getClassLoader().getResourceAsStream("defaultConfig.yml"), StandardCharsets.UTF_8));
		}
		
		// Load homes.
		if (homesFile.exists())
		{
			try
			{
				// Clears the in-memory homes before reading; if this throws, the players read so
				// far stay loaded.
				Homes.getInstance().deserialize(homesFile);
			}
			catch (Exception e)
			{
				getLogger().info("An error occured trying to load 'homes.bin': " + e.getClass().getSimpleName() + ": '" + e.getMessage() + "'");
				// Kept aside, so saving on disable does not overwrite the homes it still holds.
				homesFile.renameTo(new File(this.getDataFolder(), "homes.bin.broken"));
			}
		}
		
		// Link listeners.
		Homes.getInstance().setPlugin(this);
		
		// Homes was given this plugin just above; its delayed teleports pass it to runTaskLater as
		// the task owner.
		Bukkit.getPluginManager().registerEvents(new EntityDamageListener(this), this); 
		Bukkit.getPluginManager().registerEvents(new PlayerDeathListener(this), this);
		Bukkit.getPluginManager().registerEvents(new PlayerMoveListener(this), this);
		
	}
	
	public void onDisable()
	{
		// Save homes before closing the plugin.
		try
		{
			// Before writing, players with no homes are removed from memory, so they are not
			// saved.
			Homes.getInstance().serialize(homesFile);
		}
		catch (Exception e)
		{
			getLogger().info("An error occured trying to save 'homes.bin': " + e.getClass().getSimpleName() + ": '" + e.getMessage() + "'");
		}
	}
	
	/**
	 * Always returns true, so the server never prints the command's usage; a missing use
	 * permission or an unhandled command name gets no reply.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		if (sender instanceof Player)
		{
			final Player p = (Player)sender;
			
			switch (command.getName())
			{
				case "sethome":
				{
					if (p.hasPermission("homesplus.sethome.use"))
					{
						// With no argument the configured default name applies; arguments after
						// the first are ignored.
						String homeName = pluginConfig.getString("default_home_name");
						
						if (args.length > 0)
						{
							homeName = args[0];
						}
						
						// Refused in any letter case because /home list shows the list, so a home
						// by that name could never be reached.
						if (homeName.equalsIgnoreCase("list"))
						{
							String message = pluginConfig.getString("message_sethome_failure_list_forbidden");
							
							message = fillPlaceholders(message, homeName, p.getLocation(), 0);
							
							p.sendMessage(message);
						}
						else
						{
							// Returns 0 when stored, 1 when the lowercased name exists and
							// replacing is off, 2 when at the max home count without the bypass
							// permission.
							int rCode = Homes.getInstance().createHome(p, homeName, p.getLocation());
							
							if (rCode == 0)
							{
								String message = pluginConfig.getString("message_sethome_success");
								
								message = fillPlaceholders(message, homeName, p.getLocation(), 0);
								
								p.sendMessage(message);
							}
							else
							{
								if (rCode == 1)
								{
									String message = pluginConfig.getString("message_sethome_failure_already_exists");
									
									message = fillPlaceholders(message, homeName, p.getLocation(), 0);
									
									p.sendMessage(message);
								}
								else
								{
									if (rCode == 2)
									{
										String message = pluginConfig.getString("message_sethome_failure_reached_max");
										
										message = fillPlaceholders(message, homeName, p.getLocation(), 0);
										
										p.sendMessage(message);
									}
								}
							}
						}
					}
					
					break;
				}
				
				case "delhome":
				{
					if (p.hasPermission("homesplus.delhome.use"))
					{
						String homeName = pluginConfig.getString("default_home_name");
						
						if (args.length > 0)
						{
							homeName = args[0];
						}
						
						// Returns 0 when removed and 1 when no home with the lowercased name
						// exists.
						int rCode = Homes.getInstance().deleteHome(p, homeName);
						
						if (rCode == 0)
						{
							String message = pluginConfig.getString("message_delhome_success");
							
							message = fillPlaceholders(message, homeName, p.getLocation(), 0);
							
							p.sendMessage(message);
						}
						else
						{
							if (rCode == 1)
							{
								String message = pluginConfig.getString("message_delhome_failure");
								
								message = fillPlaceholders(message, homeName, p.getLocation(), 0);
								
								p.sendMessage(message);
							}
						}
					}
					
					break;
				}
				
				case "home":
				{
					if (p.hasPermission("homesplus.home.use"))
					{
						String homeName = pluginConfig.getString("default_home_name");
						
						if (args.length > 0)
						{
							homeName = args[0];
						}
						
						if (homeName.equalsIgnoreCase("list"))
						{
							// Names set by createHome are stored lowercased, so the list shows
							// them that way whatever case was typed.
							Map<String, Location> playerHomes = Homes.getInstance().getHomes(p);
							
							if (playerHomes.isEmpty())
							{
								String message = pluginConfig.getString("message_home_list_empty");
								
								message = fillPlaceholders(message, homeName, p.getLocation(), 0);
								
								p.sendMessage(message);
							}
							else
							{
								String header = pluginConfig.getString("message_home_list_header");
								String element = pluginConfig.getString("message_home_list_element");
								String message;
								
								header = fillPlaceholders(header, homeName, p.getLocation(), 0);
								
								message = header + "\n";
								
								{
									// left counts the entries still to print, so a newline goes
									// between elements but not after the last: three homes get
									// two.
									int left = playerHomes.size();
									
									for (String key : playerHomes.keySet())
									{
										// Filled with each home's own name and location, so
										// %world% comes from getWorldName and covers homes in
										// unloaded worlds.
										message += fillPlaceholders(element, key, playerHomes.get(key), 0);
										
										if (left > 1)
										{
											message += "\n";
										}
										
										left -= 1;
									}
								}
								
								p.sendMessage(message);
							}
						}
						else
						{
							// The anonymous Runnable may only capture an effectively final value,
							// and homeName is reassigned above.
							final String finalHomeName = homeName;
							// The callback runs at once for an instant teleport or later from the
							// scheduled task, always after the player is moved, so the location
							// placeholders show the home.
							int rCode = Homes.getInstance().teleportToHome(p, homeName, 
								new Runnable() {
									
									@Override
									public void run() 
									{
										String message = pluginConfig.getString("message_home_success");
										
										message = fillPlaceholders(message, finalHomeName, p.getLocation(), 0);
										
										p.sendMessage(message);
									}
							});
							
							// Codes: 0 means teleported at once and the callback already replied,
							// 2 means unknown home, and a delay comes back as '1' followed by its
							// seconds, e.g. 13 for 3 seconds.
							String rCodeStr = String.valueOf(rCode);
							
							if (rCodeStr.charAt(0) == '1')
							{
								String message = pluginConfig.getString("message_home_delay");
								
								// Stripping the leading '1' gives the seconds even for long
								// delays: 160 yields 60.
								int delay = Integer.parseInt(rCodeStr.substring(1));
								message = fillPlaceholders(message, finalHomeName, p.getLocation(), delay);
								
								p.sendMessage(message);
							}
							else
							{
								if (rCodeStr.charAt(0) == '2')
								{
									String message = pluginConfig.getString("message_home_failure");
									
									message = fillPlaceholders(message, finalHomeName, p.getLocation(), 0);
									
									p.sendMessage(message);
								}
							}
						}
					}
					
					break;
				}
			}
		}
		else
		{
			getLogger().info("This plugin does not support console interaction.");
		}
		
		return true;
	}
	
	/**
	 * Sends a message only when a pending teleport was actually cancelled, so calling it with none
	 * pending is silent.
	 */
	public void onPlayerBreakTeleport(Player player)
	{
		int rCode = Homes.getInstance().cancelTeleport(player);
		
		if (rCode == 0)
		{
			String message = pluginConfig.getString("message_home_cancel");
			// No home name is known here, so %name% becomes empty and the location fields show
			// where the player stands.
			message = fillPlaceholders(message, "", player.getLocation(), 0);
			
			player.sendMessage(message);
		}
	}
	
	/**
	 * Color codes are translated before substitution, so an '&' inside a home or world name stays
	 * literal. Coordinates print as raw doubles, e.g. 10.5 after position fixing.
	 */
	private String fillPlaceholders(String message, String homeName, Location homeLocation, int delay)
	{
		message = ChatColor.translateAlternateColorCodes('&', message);
		message = message.replace("%name%", homeName);
		message = message.replace("%world%", Homes.getInstance().getWorldName(homeLocation));
		message = message.replace("%x%", String.valueOf(homeLocation.getX()));
		message = message.replace("%y%", String.valueOf(homeLocation.getY()));
		message = message.replace("%z%", String.valueOf(homeLocation.getZ()));
		message = message.replace("%delay%", String.valueOf(delay));
		
		return message;
	}

}
