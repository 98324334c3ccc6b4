// Stand-in for a Bukkit server: loads the plug-in that plugin.yml names, like a server does, and drives it
// by typed lines (see USAGE). It has one world, a tick clock and online players; it is no game server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer
{
	public static final String USAGE = "Usage: NAME /COMMAND [ARGS...] | console /COMMAND [ARGS...] | NAME move X Y Z [YAW PITCH]"
		+ " | NAME damage | NAME die | NAME perm [-]NODE | NAME quit | wait TICKS | stop";

	private final File folder;
	private final PrintStream out;
	private final World world = new World("world");
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
	private final List<String> defaultPermissions = new ArrayList<String>();
	private final CommandSender console;
	private Map<String, Object> commands;
	private JavaPlugin plugin;

	/**
	 * The server's folder is the first argument, or the working directory.
	 */
	public static void main(String[] args) throws Exception
	{
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

		new StandInServer(new File(args.length > 0 ? args[0] : "."), out).run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	}

	public StandInServer(File folder, PrintStream out)
	{
		this.folder = folder;
		this.out = out;
		this.console = message -> out.println("[CONSOLE] " + message);
	}

	/**
	 * Enables the plug-in, handles each line until "stop" or the end of input, then disables it.
	 */
	@SuppressWarnings("unchecked")
	public void run(Reader input) throws Exception
	{
		Map<String, Object> description;

		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml"))
		{
			description = new Yaml().load(in);
		}

		String name = (String) description.get("name");
		commands = (Map<String, Object>) description.get("commands");

		for (Map.Entry<String, Map<String, Object>> permission : ((Map<String, Map<String, Object>>) description.get("permissions")).entrySet())
		{
			// Only "default: true" grants a node here; a Bukkit server also honours op and not op
			// defaults, gives ops every node, and grants a node's children.
			if (Boolean.TRUE.equals(permission.getValue().get("default")))
			{
				defaultPermissions.add(permission.getKey());
			}
		}

		Logger logger = Logger.getAnonymousLogger();

		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				out.println("[" + name + "] " + record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});

		Bukkit.setServer(scheduler, pluginManager, world);
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(new File(folder, "plugins/" + name), logger);
		plugin.onEnable();

		BufferedReader reader = new BufferedReader(input);
		String line;

		while ((line = reader.readLine()) != null && !line.trim().equals("stop"))
		{
			if (!line.isBlank())
			{
				try
				{
					handle(line.trim().split("\\s+"));
				}
				catch (NumberFormatException e)
				{
					out.println(USAGE);
				}
			}
		}

		plugin.onDisable();
	}

	private void handle(String[] words)
	{
		String action = words.length > 1 ? words[1] : "";

		if (words[0].equals("wait") && words.length == 2)
		{
			scheduler.advance(Long.parseLong(words[1]));
		}
		else if (words[0].equals("console") && action.startsWith("/"))
		{
			runCommand(console, words);
		}
		else if (words[0].equals("console") || words[0].equals("wait") || words.length < 2)
		{
			out.println(USAGE);
		}
		else
		{
			StandInPlayer player = players.computeIfAbsent(words[0], StandInPlayer::new);
			// A player who quit joins again with their next line.
			player.online = true;

			if (action.startsWith("/"))
			{
				runCommand(player, words);
			}
			else if (action.equals("move") && (words.length == 5 || words.length == 7))
			{
				Location from = player.getLocation();
				float yaw = words.length == 7 ? Float.parseFloat(words[5]) : from.getYaw();
				float pitch = words.length == 7 ? Float.parseFloat(words[6]) : from.getPitch();
				Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), yaw, pitch);
				PlayerMoveEvent event = new PlayerMoveEvent(player, from, to.copy());

				pluginManager.callEvent(event);

				if (!event.isCancelled())
				{
					player.location = to;
				}
			}
			else if (action.equals("damage") && words.length == 2)
			{
				pluginManager.callEvent(new EntityDamageEvent(player));
			}
			else if (action.equals("die") && words.length == 2)
			{
				pluginManager.callEvent(new PlayerDeathEvent(player));
			}
			else if (action.equals("perm") && words.length == 3)
			{
				// A leading '-' takes the node away, as a server's owner can.
				if (words[2].startsWith("-"))
				{
					player.permissions.remove(words[2].substring(1));
				}
				else
				{
					player.permissions.add(words[2]);
				}
			}
			else if (action.equals("quit") && words.length == 2)
			{
				player.online = false;
			}
			else
			{
				out.println(USAGE);
			}
		}
	}

	/**
	 * Only commands that plugin.yml declares reach the plug-in.
	 */
	private void runCommand(CommandSender sender, String[] words)
	{
		String label = words[1].substring(1);

		// Only the command's own name matches here; Bukkit also accepts the aliases plugin.yml
		// lists, and sends the declared usage when onCommand returns false, a result ignored here.
		if (commands.containsKey(label))
		{
			plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 2, words.length));
		}
		else
		{
			sender.sendMessage("Unknown command");
		}
	}

	private class StandInPlayer implements Player
	{
		private final String name;
		private final Set<String> permissions = new HashSet<String>(defaultPermissions);
		private Location location = new Location(world, 0, 64, 0, 0, 0);
		private boolean online = true;

		StandInPlayer(String name)
		{
			this.name = name;
		}

		public void sendMessage(String message)
		{
			for (String line : message.split("\n", -1))
			{
				out.println("[" + name + "] " + line);
			}
		}

		public EntityType getType()
		{
			return EntityType.PLAYER;
		}

		/**
		 * Made from the name, so a player keeps it across restarts.
		 */
		public UUID getUniqueId()
		{
			// An offline-mode server hashes "OfflinePlayer:" plus the name, so these UUIDs differ
			// from the ones such a server gives.
			return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
		}

		public boolean hasPermission(String node)
		{
			return permissions.contains(node);
		}

		public Location getLocation()
		{
			return location.copy();
		}

		/**
		 * Prints where the player lands, so a reader sees the teleport.
		 */
		public boolean teleport(Location destination)
		{
			// Bukkit first fires a PlayerTeleportEvent, which a listener can cancel so that
			// teleport returns false; here no event fires and the result is always true.
			location = destination.copy();
			out.println("* " + name + " teleported to " + location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " "
				+ location.getZ() + " yaw " + location.getYaw() + " pitch " + location.getPitch());

			return true;
		}

		public boolean isOnline()
		{
			return online;
		}
	}
}
