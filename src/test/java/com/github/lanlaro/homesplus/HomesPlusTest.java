/*
 * Runs each scenario by starting the server in a fresh temporary folder, feeding it typed lines
 * and checking what it printed: lines a player received begin "[name] ", teleports print as "*
 * name teleported to ...", and plug-in log lines begin "[HomesPlus] ". Each call to run enables
 * the plug-in, handles the lines and disables it again, so two calls in one test are a restart
 * that reads config.yml and homes.bin back from the same folder. setConfig edits config.yml in
 * place between runs, so a run must have written that file first. The facing test calls the
 * direction helper directly, without a server.
 */
package com.github.lanlaro.homesplus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.block.BlockFace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Drives the plug-in through the stand-in server with typed lines. Homes is a singleton that
 * outlives each start in this JVM, so every test uses player names of its own.
 */
class HomesPlusTest
{
	/**
	 * JUnit gives each test a new empty folder, which the server uses as its root, so files
	 * written by one run of a test are read by the next run of the same test.
	 */
	@TempDir
	Path dir;

	/** One start of the server in the test's folder; returns what it printed. */
	private String run(String... lines) throws Exception
	{
		// The print stream flushes on each println and encodes as UTF-8, so the section signs in
		// chat colours survive the trip through bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// The lines are joined with newlines into one reader; without a stop line the server still
		// disables the plug-in at the end of input.
		new StandInServer(dir.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(new StringReader(String.join("\n", lines)));

		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** The lines sent to one player, in order. */
	private static List<String> messagesTo(String player, String output)
	{
		// A player's line is "[name] message", and the prefix is the name plus two brackets and a
		// space; for "d", substring(4) strips "[d] ". A player whose name only begins with "d"
		// does not match, because the closing bracket must follow the name.
		return output.lines().filter(line -> line.startsWith("[" + player + "] ")).map(line -> line.substring(player.length() + 3)).collect(Collectors.toList());
	}

	private void setConfig(String key, String value) throws Exception
	{
		Path config = dir.resolve("plugins/HomesPlus/config.yml");

		// Replaces every line that starts with "key: " in multi-line mode, where ^ and $ match at
		// each line; a key that is not in the file leaves it unchanged, and a missing file makes
		// readString throw.
		Files.writeString(config, Files.readString(config).replaceAll("(?m)^" + key + ": .*$", key + ": " + value));
	}

	@Test
	void firstStartWritesDefaultConfigAndAChangedConfigIsUsed() throws Exception
	{
		// A stop line straight away only enables and disables the plug-in, which is enough to
		// write the default config.
		run("stop");

		try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("defaultConfig.yml"))
		{
			// Byte-for-byte equal to the bundled resource, so the default file is written out
			// unchanged.
			assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dir.resolve("plugins/HomesPlus/config.yml")));
		}

		setConfig("replace_home_if_already_exists", "true");

		// With replacing on, the second /sethome under the default name succeeds instead of being
		// refused, which shows the edited file is read on the next start.
		assertEquals(List.of("§aHome §ehome§a set.", "§aHome §ehome§a set."), messagesTo("cfg", run("cfg /sethome", "cfg /sethome")));
	}

	@Test
	void homeWithBypassTeleportsAtOnceToTheCentredBlockAndSnappedFacing() throws Exception
	{
		// The home is set while standing at 12.7, 64, -3.2 facing yaw 100; the bypass node removes
		// the wait from /home.
		String output = run("tp move 12.7 64 -3.2 100 30", "tp /sethome base", "tp perm homesplus.tpdelay.bypass", "tp move 0 64 0", "tp /home base");

		// The home is kept at the block's centre, floor(12.7)+0.5 = 12.5 and floor(-3.2)+0.5 =
		// -3.5; yaw 100 snaps to the nearest face, west at 90, and pitch 30 is levelled to 0.
		assertTrue(output.contains("* tp teleported to world 12.5 64.0 -3.5 yaw 90.0 pitch 0.0"), output);
		assertEquals(List.of("§aHome §ebase§a set.", "§aTeleported to §ebase§a in world at 12.5 64.0 -3.5."), messagesTo("tp", output));
	}

	@Test
	void delayedHomeTeleportsAfterSixtyTicks() throws Exception
	{
		// Sixty ticks is three seconds at 20 ticks a second; after 59 the player is still waiting,
		// so /home list is answered first, and tick 60 fires the teleport.
		String output = run("d /sethome", "d /home", "wait 59", "d /home list", "wait 1");

		assertEquals(List.of("§aHome §ehome§a set.", "§aTeleporting in 3 seconds. Do not move.", "§aYour homes:", "§ehome§a: world at 0.5 64.0 0.5",
			"§aTeleported to §ehome§a in world at 0.5 64.0 0.5."), messagesTo("d", output));
		// The list answer printing before the teleport line shows the teleport did not happen
		// before tick 60.
		assertTrue(output.indexOf("§aYour homes:") < output.indexOf("* d teleported"), output);
	}

	@Test
	void movingDamageAndDeathBreakAPendingTeleportButTurningDoesNot() throws Exception
	{
		// Three players break their own pending teleport by moving a block, being hurt or dying,
		// while turner only changes yaw and pitch on the same spot; the 100 ticks give every
		// pending teleport time to fire.
		String output = run("walker /sethome", "walker /home", "walker move 1 64 0", "hurt /sethome", "hurt /home", "hurt damage",
			"dead /sethome", "dead /home", "dead die", "turner /sethome", "turner /home", "turner move 0 64 0 90 10", "wait 100");

		for (String player : List.of("walker", "hurt", "dead"))
		{
			assertTrue(messagesTo(player, output).contains("§cTeleport cancelled."), player);
			// No teleport line appears for a cancelled one, even after the wait.
			assertFalse(output.contains("* " + player + " teleported"), player);
		}

		assertFalse(messagesTo("turner", output).contains("§cTeleport cancelled."));
		assertTrue(output.contains("* turner teleported to world 0.5 64.0 0.5"), output);
	}

	@Test
	void delhomeDeletesAnExistingHomeAndRefusesAMissingOne() throws Exception
	{
		// The second /delhome and the /home after it get the same refusal, so the first delete
		// removed the home.
		assertEquals(List.of("§aHome §ehome§a set.", "§aHome §ehome§a deleted.", "§cYou have no home named §ehome§c.", "§cYou have no home named §ehome§c."),
			messagesTo("del", run("del /sethome", "del /delhome", "del /delhome", "del /home")));
	}

	@Test
	void homeListIsEmptyThenListsEachHomeWhereItIs() throws Exception
	{
		// li starts with no homes, and maxhomes.2 allows a second home; the name B is listed as b.
		List<String> messages = messagesTo("li", run("li /home list", "li perm homesplus.maxhomes.2", "li /sethome a", "li move 5 70 -5", "li /sethome B", "li /home list"));

		assertEquals("§cYou have no homes.", messages.get(0));
		assertEquals("§aYour homes:", messages.get(3));
		// Sorted before comparing, so the order the plug-in lists homes in does not matter; 5, 70,
		// -5 becomes 5.5, 70.0, -4.5 because floor(-5) is -5.
		assertEquals(List.of("§ea§a: world at 0.5 64.0 0.5", "§eb§a: world at 5.5 70.0 -4.5"), messages.subList(4, 6).stream().sorted().collect(Collectors.toList()));
		// Messages 1 and 2 are the two set confirmations, so six in all means no further lines.
		assertEquals(6, messages.size());
	}

	@Test
	void homesComeBackFromHomesBinAfterARestart() throws Exception
	{
		Path homesFile = dir.resolve("plugins/HomesPlus/homes.bin");

		run("per /sethome a");
		// The file as saved when only home a existed, read before the next run adds b.
		byte[] savedWithA = Files.readAllBytes(homesFile);
		run("per perm homesplus.maxhomes.2", "per /sethome b");
		// Puts back the file from before b, so b can only come back if it was never read from disk.
		Files.write(homesFile, savedWithA);

		assertEquals(List.of("§aYour homes:", "§ea§a: world at 0.5 64.0 0.5"), messagesTo("per", run("per /home list")));

		// A home in a world that is not loaded keeps its world's name, in the list and on disk.
		Files.write(homesFile, new String(savedWithA, StandardCharsets.ISO_8859_1).replace("world", "other").getBytes(StandardCharsets.ISO_8859_1));
		// Only the world name in the raw bytes changes to other; ISO-8859-1 maps each byte to one
		// char and back, so every other byte stays as it was, and no world named other is loaded.
		List<String> listed = List.of("§aYour homes:", "§ea§a: other at 0.5 64.0 0.5");
		// per2 adds a home in this run, and the next run still reads per's home in other beside
		// it, so writing the file again kept the unloaded world's name.
		assertEquals(listed, messagesTo("per", run("per /home list", "per2 /sethome")));
		String output = run("per /home list", "per2 /home list");
		assertEquals(listed, messagesTo("per", output));
		assertEquals(List.of("§aYour homes:", "§ehome§a: world at 0.5 64.0 0.5"), messagesTo("per2", output));

		// A truncated file is moved aside, not overwritten when the plug-in is disabled.
		byte[] truncated = Arrays.copyOf(savedWithA, savedWithA.length - 3);
		Files.write(homesFile, truncated);
		run("stop");
		// The moved-aside file holds exactly the truncated bytes.
		assertArrayEquals(truncated, Files.readAllBytes(dir.resolve("plugins/HomesPlus/homes.bin.broken")));
	}

	@Test
	void consoleIsRefused() throws Exception
	{
		// Lines starting with "console" are sent by the console, and the refusal goes to the
		// plug-in's logger, printed after the plug-in's name in brackets.
		assertTrue(run("console /home").contains("[HomesPlus] This plugin does not support console interaction."));
	}

	@Test
	void sethomeRefusesAnExistingNameTheLimitAndTheNameList() throws Exception
	{
		// The default limit is one home: a is set, A clashes with a regardless of case, and b hits
		// the limit. With maxhomes.2 and maxhomes.3 both granted, b and c are set but d is
		// refused, so the higher node counts; bypass lifts the limit, and list is refused as a
		// name in any case.
		List<String> messages = messagesTo("lim", run("lim /sethome a", "lim /sethome A", "lim /sethome b", "lim perm homesplus.maxhomes.2", "lim perm homesplus.maxhomes.3",
			"lim /sethome b", "lim /sethome c", "lim /sethome d", "lim perm homesplus.maxhomes.bypass", "lim /sethome d", "lim /sethome LiSt"));

		assertEquals(List.of("§aHome §ea§a set.", "§cYou already have a home named §eA§c.", "§cYou have reached your maximum number of homes.",
			"§aHome §eb§a set.", "§aHome §ec§a set.", "§cYou have reached your maximum number of homes.", "§aHome §ed§a set.",
			"§cA home cannot be named §eLiSt§c."), messages);
	}

	@Test
	void teleportDelayRules() throws Exception
	{
		// The lowest granted delay wins, and a new /home replaces the pending one.
		String output = run("td perm homesplus.tpdelay.7", "td perm homesplus.tpdelay.5", "td perm homesplus.maxhomes.2", "td /sethome a", "td move 9 64 9",
			"td /sethome b", "td /home a", "td /home b", "wait 200");

		// Five seconds is 100 ticks, well inside the 200 waited, and the only teleport line goes
		// to b, the home set at 9, 64, 9.
		assertTrue(messagesTo("td", output).contains("§aTeleporting in 5 seconds. Do not move."), output);
		assertEquals(List.of("* td teleported to world 9.5 64.0 9.5 yaw 0.0 pitch 0.0"), output.lines().filter(line -> line.startsWith("* ")).collect(Collectors.toList()));

		setConfig("use_teleport_delay", "false");

		// Each run gives td only the default nodes again, so this immediate teleport comes from
		// the config alone.
		assertTrue(run("td move 1 64 1", "td /home a").contains("* td teleported to world 0.5 64.0 0.5"));
	}

	@Test
	void fixYawSnapsToTheNearestFace()
	{
		// With false there are four faces with 90-degree sectors around 0 south, 90 west, 180
		// north and 270 east; 44 gives south and 46 gives west, so the border lies at 45. Yaws
		// outside 0 to 360 wrap around: -90 as 270 east, 450 as 90 west, -361 as 359 south.
		assertArrayEquals(new BlockFace[] { BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST, BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH },
			new BlockFace[] { DirectionUtility.fixYaw(44f, false), DirectionUtility.fixYaw(46f, false), DirectionUtility.fixYaw(180f, false),
				DirectionUtility.fixYaw(270f, false), DirectionUtility.fixYaw(-90f, false), DirectionUtility.fixYaw(450f, false), DirectionUtility.fixYaw(-361f, false) });
		// With true each result shown is a diagonal: -45 wraps to 315 south-east, and 400 wraps to
		// 40, which gives south-west.
		assertArrayEquals(new BlockFace[] { BlockFace.SOUTH_WEST, BlockFace.NORTH_WEST, BlockFace.NORTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_EAST, BlockFace.SOUTH_WEST },
			new BlockFace[] { DirectionUtility.fixYaw(45f, true), DirectionUtility.fixYaw(135f, true), DirectionUtility.fixYaw(225f, true),
				DirectionUtility.fixYaw(315f, true), DirectionUtility.fixYaw(-45f, true), DirectionUtility.fixYaw(400f, true) });
	}

	@Test
	void withoutAUsePermissionNothingIsAnswered() throws Exception
	{
		// A leading minus takes away a node that plugin.yml grants by default, so the player lacks
		// all three use nodes.
		String output = run("nop perm -homesplus.sethome.use", "nop perm -homesplus.delhome.use", "nop perm -homesplus.home.use", "nop /sethome", "nop /delhome",
			"nop /home", "nop /home list");

		// Not even a refusal reaches the player.
		assertEquals(List.of(), messagesTo("nop", output));
	}
}
