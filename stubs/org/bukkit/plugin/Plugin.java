// Stand-in for the Bukkit API: a loaded plug-in, which owns its tasks and listeners.
package org.bukkit.plugin;

public interface Plugin
{
}
