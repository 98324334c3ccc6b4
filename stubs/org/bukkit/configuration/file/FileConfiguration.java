// Stand-in for the Bukkit API: settings read from a file, by their top-level keys.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class FileConfiguration
{
	protected Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Throws for a missing or unreadable file, keeping the values already held.
	 */
	public abstract void load(File file) throws IOException;

	/**
	 * False for a missing key or a value that is not a boolean.
	 */
	public boolean getBoolean(String path)
	{
		return Boolean.TRUE.equals(values.get(path));
	}

	/**
	 * Null for a missing key; any other value as text.
	 */
	public String getString(String path)
	{
		Object value = values.get(path);

		return value == null ? null : value.toString();
	}
}
