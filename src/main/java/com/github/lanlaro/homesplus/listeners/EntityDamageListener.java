/*
 * Forwards each damage event that hits a player and is still uncancelled to the plugin's
 * onPlayerBreakTeleport, passing the damaged player.
 */
package com.github.lanlaro.homesplus.listeners;

import com.github.lanlaro.homesplus.HomesPlusPlugin;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public class EntityDamageListener implements Listener
{
	private HomesPlusPlugin plugin;

	public EntityDamageListener(HomesPlusPlugin plugin)
	{
		this.plugin = plugin;
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onEntityDamage(EntityDamageEvent e)
	{
		// MONITOR priority runs after other handlers, so isCancelled reflects their final decision
		// and blocked damage is skipped; the type check keeps the Player cast valid.
		if (!e.isCancelled() && e.getEntityType() == EntityType.PLAYER)
			this.plugin.onPlayerBreakTeleport((Player) e.getEntity());
	}
}
