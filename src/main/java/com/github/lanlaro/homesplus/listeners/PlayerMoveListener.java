package com.github.lanlaro.homesplus.listeners;

import com.github.lanlaro.homesplus.HomesPlusPlugin;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PlayerMoveListener implements Listener
{
	private HomesPlusPlugin plugin;

	public PlayerMoveListener(HomesPlusPlugin plugin)
	{
		this.plugin = plugin;
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerMove(PlayerMoveEvent e)
	{
		Location from = e.getFrom();
		Location to = e.getTo();

		// The event also fires when only the head turns, which must not break a pending teleport.
		if (!e.isCancelled() && (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()))
			this.plugin.onPlayerBreakTeleport(e.getPlayer());
	}
}
