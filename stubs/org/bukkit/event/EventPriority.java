// Stand-in for the Bukkit API: the order handlers run in, MONITOR last.
package org.bukkit.event;

public enum EventPriority
{
	NORMAL,
	MONITOR
}
