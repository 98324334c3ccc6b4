// Stand-in for the Bukkit API: a thing in a world.
package org.bukkit.entity;

public interface Entity
{
	EntityType getType();
}
