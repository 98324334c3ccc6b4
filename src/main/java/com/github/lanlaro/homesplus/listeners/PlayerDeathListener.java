/*
 * Forwards every player death to the plugin's onPlayerBreakTeleport, passing the player who died.
 */
package com.github.lanlaro.homesplus.listeners;

import com.github.lanlaro.homesplus.HomesPlusPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathListener implements Listener
{
	private HomesPlusPlugin plugin;

	public PlayerDeathListener(HomesPlusPlugin plugin)
	{
		this.plugin = plugin;
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerDeath(PlayerDeathEvent e)
	{
		// No cancellation check is made here, and getEntity already yields a Player, so no cast is
		// needed.
		this.plugin.onPlayerBreakTeleport(e.getEntity());
	}
}
