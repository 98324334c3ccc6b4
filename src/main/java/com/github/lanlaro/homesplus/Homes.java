package com.github.lanlaro.homesplus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Singleton that holds every player's homes in memory, keyed by player UUID and then by lower-case
 * home name. Homes are persisted only through serialize and deserialize.
 */
public class Homes 
{
	private static Homes instance;
	private Map<UUID, Map<String, Location>> allHomes;
	/**
	 * Holds at most one pending delayed teleport per player. The entry is removed when the task
	 * runs or when the teleport is cancelled.
	 */
	private Map<UUID, BukkitTask> teleportMap;
	/**
	 * The world names read for homes whose world was not loaded, so they can still be shown and
	 * saved.
	 */
	private Map<Location, String> unloadedWorldNames;
	
	private boolean fixPositions;
	private boolean fixDirections;
	private boolean useEightCardinalDirections;
	private boolean replaceHomeIfAlreadyExists;
	private boolean useTeleportDelay;
	private Plugin plugin;
	
	private Homes()
	{
		allHomes = new HashMap<UUID, Map<String,Location>>();
		teleportMap = new HashMap<UUID, BukkitTask>();
		unloadedWorldNames = new IdentityHashMap<Location, String>();
		
		fixPositions = true;
		fixDirections = true;
		useEightCardinalDirections = false;
		replaceHomeIfAlreadyExists = false;
		useTeleportDelay = true;
		plugin = null;
	}
	
	public static Homes getInstance()
	{
		if (instance == null)
		{
			instance = new Homes();
		}
		
		return instance;
	}
	
	/**
	 * Even read-only callers store an empty map here. serialize drops these empty maps again
	 * before writing.
	 */
	private Map<String, Location> getOrCreatePlayerHomes(UUID playerUniqueId)
	{
		Map<String, Location> playerHomes = allHomes.get(playerUniqueId);
		
		if (playerHomes == null)
		{
			playerHomes = new HashMap<String, Location>();
			
			allHomes.put(playerUniqueId, playerHomes);
		}
		
		return playerHomes;
	}
	
	/**
	 * The highest homesplus.maxhomes.N, checked from 100 down, wins. With none granted the limit
	 * is 1, and anything above 100 is ignored.
	 */
	private int getMaxHomeCount(Player player)
	{
		int max = 1;
		boolean found = false;
		
		for (int i = 100; i > 0 && !found; i--)
		{
			if (player.hasPermission("homesplus.maxhomes." + i))
			{
				max = i;
				found = true;
			}
		}
		
		return max;
	}
	
	private int getHomeCount(Player player)
	{
		Map<String, Location> playerHomes = getOrCreatePlayerHomes(player.getUniqueId());
		
		return playerHomes.size();
	}
	
	/**
	 * The lowest homesplus.tpdelay.N with N in 1..60 wins, in seconds. With none granted the delay
	 * is 3.
	 */
	private int getTeleportDelay(Player player)
	{
		int delay = 3;
		boolean found = false;
		
		for (int i = 0; i < 60 && !found; i++)
		{
			int current = i + 1;
			
			if (player.hasPermission("homesplus.tpdelay." + current))
			{
				delay = current;
				found = true;
			}
		}
		
		return delay;
	}
	
	public boolean getFixPositions()
	{
		return fixPositions;
	}
	
	public boolean getFixDirections()
	{
		return fixDirections;
	}
	
	public boolean getUseEightCardinalDirections()
	{
		return useEightCardinalDirections;
	}
	
	public boolean getReplaceHomeIfAlreadyExists()
	{
		return replaceHomeIfAlreadyExists;
	}
	
	public boolean getUseTeleportDelay()
	{
		return useTeleportDelay;
	}
	
	public Plugin getPlugin()
	{
		return plugin;
	}
	
	public void setFixPositions(boolean fixPositions)
	{
		this.fixPositions = fixPositions;
	}
	
	public void setFixDirections(boolean fixDirections)
	{
		this.fixDirections = fixDirections;
	}
	
	public void setUseEightCardinalDirections(boolean useEightCardinalDirections)
	{
		this.useEightCardinalDirections = useEightCardinalDirections;
	}
	
	public void setReplaceHomeIfAlreadyExists(boolean replaceHomeIfAlreadyExists)
	{
		this.replaceHomeIfAlreadyExists = replaceHomeIfAlreadyExists;
	}
	
	public void setUseTeleportDelay(boolean useTeleportDelay)
	{
		this.useTeleportDelay = useTeleportDelay;
	}
	
	public void setPlugin(Plugin plugin)
	{
		this.plugin = plugin;
	}
	
	/**
	 * Returns 0 on success, 1 if the name exists and replacing is off, or 2 if the home limit is
	 * reached. Names are case-insensitive, and the given Location is modified in place.
	 */
	public int createHome(Player player, String name, Location location)
	{
		Map<String, Location> playerHomes = getOrCreatePlayerHomes(player.getUniqueId());
		name = name.toLowerCase();
		
		if (playerHomes.containsKey(name) && !replaceHomeIfAlreadyExists)
		{
			return 1;
		}
		
		int max = getMaxHomeCount(player);
		int current = getHomeCount(player);
		
		// Overwriting an existing name never counts against the limit, because the number of homes
		// stays the same.
		if (!player.hasPermission("homesplus.maxhomes.bypass") && !playerHomes.containsKey(name) && current >= max)
		{
			return 2;
		}
		
		if (fixPositions)
		{
			// Centres the home on its block, e.g. x 12.7 becomes 12.5 and x -3.2 becomes -3.5,
			// since getBlockX floors.
			location.setX(location.getBlockX() + 0.5);
			location.setZ(location.getBlockZ() + 0.5);
		}
		
		if (fixDirections)
		{
			BlockFace fixedDir = DirectionUtility.fixYaw(location.getYaw(), useEightCardinalDirections);
			Vector fixedDirVec = new Vector(fixedDir.getModX(), fixedDir.getModY(), fixedDir.getModZ());
			
			// The face vector has no vertical part, so pitch is also levelled to 0.
			location = location.setDirection(fixedDirVec);
		} 
		
		playerHomes.put(name, location);
		
		return 0;
	}
	
	public int deleteHome(Player player, String name)
	{
		Map<String, Location> playerHomes = getOrCreatePlayerHomes(player.getUniqueId());
		name = name.toLowerCase();
		
		if (playerHomes.containsKey(name))
		{
			playerHomes.remove(name);
			
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Returns 0 after an immediate teleport and 2 for an unknown home. A delayed teleport returns
	 * the digits "1" followed by the delay, e.g. 5 seconds returns 15. afterTeleportAction runs
	 * only once the player is moved.
	 */
	public int teleportToHome(Player player, String name, Runnable afterTeleportAction)
	{
		Map<String, Location> playerHomes = getOrCreatePlayerHomes(player.getUniqueId());
		name = name.toLowerCase();
		
		if (playerHomes.containsKey(name))
		{
			if (useTeleportDelay && !player.hasPermission("homesplus.tpdelay.bypass"))
			{
				int delay = getTeleportDelay(player);
				Location homeLocation = playerHomes.get(name);
				
				// A new request replaces any pending one, so only the latest destination is used.
				if (teleportMap.containsKey(player.getUniqueId()))
				{
					BukkitTask teleportTask = teleportMap.get(player.getUniqueId());
					
					teleportTask.cancel();
				}
				
				// Scheduler delays are in ticks at 20 per second, so 3 seconds is 60 ticks.
				BukkitTask teleportTask = Bukkit.getScheduler().runTaskLater(plugin, new Runnable()
				{
					public void run()
					{
						teleportMap.remove(player.getUniqueId());
						
						// The player is not teleported if they left before the delay ended.
						if (player.isOnline())
						{
							player.teleport(homeLocation);
							
							afterTeleportAction.run();
						}
					}
				}, (delay * 20));
				teleportMap.put(player.getUniqueId(), teleportTask);
				
				return Integer.parseInt("1" + delay);
			}
			else
			{
				player.teleport(playerHomes.get(name));
				
				afterTeleportAction.run();
			}
			
			return 0;
		}
		else
		{
			return 2;
		}
	}
	
	/**
	 * Returns 0 if a pending teleport was cancelled and 1 if none was pending.
	 */
	public int cancelTeleport(Player player)
	{
		if (teleportMap.containsKey(player.getUniqueId()))
		{
			BukkitTask teleportTask = teleportMap.get(player.getUniqueId());
			
			teleportTask.cancel();
			teleportMap.remove(player.getUniqueId());
			
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Read-only view of the live map, so later changes show through it.
	 */
	public Map<String, Location> getHomes(Player player)
	{
		Map<String, Location> playerHomes = getOrCreatePlayerHomes(player.getUniqueId());
		
		return Collections.unmodifiableMap(playerHomes);
	}
	
	/**
	 * A home whose world was not loaded when the homes were read has no world, so the name read
	 * from the file stands in for it.
	 */
	public String getWorldName(Location location)
	{
		return location.getWorld() != null ? location.getWorld().getName() : unloadedWorldNames.get(location);
	}
	
	/* Homes Format:
	 * 
	 * int: Amount of players with homes.
	 *  - UUID string (UTF): Players unique id (UUID).
	 *  - int: Amount of homes this player has.
	 *    - UTF: Homes name.
	 *    - UTF: Worlds name.
	 *    - double: Actual x coordinate.
	 *    - double: Actual y coordinate.
	 *    - double: Actual z coordinate.
	 *    - float: Yaw.
	 *    - float: Pitch.
	 *    
	 *  Repeat for every block in the int I mentioned at the start.
	 * 
	 */
	public void serialize(File file) throws IOException
	{
		// Written to memory first, so the file is replaced only once every home is written.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		
		{
			// Empty per-player maps are pruned first, so the count written next matches the
			// records that follow.
			List<UUID> emptyPlayers = new ArrayList<>();
			
			for (UUID uuid : allHomes.keySet())
			{
				Map<String, Location> playerHomes = allHomes.get(uuid);
				
				if (playerHomes.size() < 1)
				{
					emptyPlayers.add(uuid);
				}
			}
			
			for (UUID uuid : emptyPlayers)
			{
				allHomes.remove(uuid);
			}
		}
		
		out.writeInt(allHomes.size());
		
		for (UUID uuid : allHomes.keySet())
		{
			Map<String, Location> playerHomes = allHomes.get(uuid);
			
			out.writeUTF(uuid.toString());
			
			out.writeInt(playerHomes.size());
			
			for (String homeName : playerHomes.keySet())
			{
				Location loc = playerHomes.get(homeName);
				
				out.writeUTF(homeName);
				out.writeUTF(getWorldName(loc));
				out.writeDouble(loc.getX());
				out.writeDouble(loc.getY());
				out.writeDouble(loc.getZ());
				out.writeFloat(loc.getYaw());
				out.writeFloat(loc.getPitch());
			}
		}
		
		out.close();
		Files.write(file.toPath(), bytes.toByteArray());
	}
	
	/**
	 * Replaces all in-memory homes with the file's contents. Worlds are looked up by name at this
	 * point, so an unloaded world yields a Location without a world, whose name getWorldName
	 * keeps.
	 */
	public void deserialize(File file) throws IOException
	{
		// Read whole first, so the file is closed even when its contents are broken.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		
		if (allHomes.size() > 0)
		{
			allHomes.clear();
		}
		
		int playerCount = in.readInt();
		
		for (int i = 0; i < playerCount; i++)
		{
			UUID uuid = UUID.fromString(in.readUTF());
			int homeCount = in.readInt();
			// Presized from the stored count.
			Map<String, Location> playerHomes = new HashMap<String, Location>(homeCount);
			
			allHomes.put(uuid, playerHomes);
			
			for (int k = 0; k < homeCount; k++)
			{
				String homeName = in.readUTF();
				String world = in.readUTF();
				double x = in.readDouble();
				double y = in.readDouble();
				double z = in.readDouble();
				float yaw = in.readFloat();
				float pitch = in.readFloat();
				Location loc = new Location(Bukkit.getWorld(world), x, y, z, yaw, pitch);
				
				if (loc.getWorld() == null)
				{
					unloadedWorldNames.put(loc, world);
				}
				
				playerHomes.put(homeName, loc);
			}
		}
		
		in.close();
	}
	
}
