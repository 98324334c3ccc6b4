// Stand-in for the Bukkit API: settings from a YAML file, parsed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration
{
	@SuppressWarnings("unchecked")
	@Override
	public void load(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			Object loaded = new Yaml().load(in);

			if (!(loaded instanceof Map))
			{
				throw new IOException(file + " does not hold a YAML mapping");
			}

			values = (Map<String, Object>) loaded;
		}
		catch (YAMLException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}
