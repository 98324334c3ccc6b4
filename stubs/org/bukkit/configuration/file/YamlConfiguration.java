// Stand-in for the Bukkit API: settings from a YAML file, parsed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration
{
	/**
	 * An unreadable reader gives no settings.
	 */
	public static YamlConfiguration loadConfiguration(Reader reader)
	{
		YamlConfiguration config = new YamlConfiguration();

		try
		{
			config.load(reader);
		}
		catch (IOException e)
		{
		}

		return config;
	}

	@Override
	public void load(File file) throws IOException
	{
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
		{
			load(reader);
		}
	}

	@SuppressWarnings("unchecked")
	private void load(Reader reader) throws IOException
	{
		try
		{
			Object loaded = new Yaml().load(reader);

			if (!(loaded instanceof Map))
			{
				// Bukkit throws InvalidConfigurationException here, and reads an empty file as no
				// settings rather than as an error.
				throw new IOException("it does not hold a YAML mapping");
			}

			values = (Map<String, Object>) loaded;
		}
		catch (YAMLException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}
