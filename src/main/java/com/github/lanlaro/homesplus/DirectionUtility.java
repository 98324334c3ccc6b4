/*
 * Snaps a yaw angle to the nearest compass face, picking from four or eight faces listed clockwise
 * from south.
 */
package com.github.lanlaro.homesplus;

import org.bukkit.block.BlockFace;

public class DirectionUtility 
{
	public static final BlockFace[] FOUR_CARDINAL_DIRECTIONS =
		{
				BlockFace.SOUTH,
				BlockFace.WEST,
				BlockFace.NORTH,
				BlockFace.EAST
		};

	public static final BlockFace[] EIGHT_CARDINAL_DIRECTIONS = 
		{
				BlockFace.SOUTH,
				BlockFace.SOUTH_WEST,
				BlockFace.WEST,
				BlockFace.NORTH_WEST,
				BlockFace.NORTH,
				BlockFace.NORTH_EAST,
				BlockFace.EAST,
				BlockFace.SOUTH_EAST
		};
	
	public static BlockFace fixYaw(float yaw, boolean useEightCardinalDirections)
	{
		if (useEightCardinalDirections)
		{
			// Example: yaw -100 gives round(-2.22) = -2, and -2 & 7 = 6, which is EAST; the mask
			// wraps negative and large indices into 0 to 7.
			return EIGHT_CARDINAL_DIRECTIONS[Math.round(yaw / 45f) & 0x7];
		}
		else
		{
			return FOUR_CARDINAL_DIRECTIONS[Math.round(yaw / 90f) & 0x3];
		}
	}
	
}
