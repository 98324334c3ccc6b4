// Stand-in for the Bukkit API: a player, who is an entity and can run commands.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, Entity
{
	UUID getUniqueId();

	boolean hasPermission(String name);

	/**
	 * A copy, so changing it does not move the player.
	 */
	Location getLocation();

	boolean teleport(Location location);

	boolean isOnline();
}
