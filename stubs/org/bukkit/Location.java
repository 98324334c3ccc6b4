// Stand-in for the Bukkit API: a position and facing in a world.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location
{
	private World world;
	private double x;
	private double y;
	private double z;
	private float yaw;
	private float pitch;

	public Location(World world, double x, double y, double z, float yaw, float pitch)
	{
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public Location copy()
	{
		return new Location(world, x, y, z, yaw, pitch);
	}

	public World getWorld()
	{
		return world;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getZ()
	{
		return z;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	public void setZ(double z)
	{
		this.z = z;
	}

	public int getBlockX()
	{
		return (int) Math.floor(x);
	}

	public int getBlockZ()
	{
		return (int) Math.floor(z);
	}

	public float getYaw()
	{
		return yaw;
	}

	public float getPitch()
	{
		return pitch;
	}

	/**
	 * Yaw 0 faces +z (south) and yaw 90 faces -x (west); pitch is positive looking down.
	 */
	public Location setDirection(Vector vector)
	{
		double horizontal = Math.sqrt(vector.getX() * vector.getX() + vector.getZ() * vector.getZ());

		yaw = (float) ((Math.toDegrees(Math.atan2(-vector.getX(), vector.getZ())) + 360) % 360);
		// 0 - y rather than -y, so a level vector gives pitch 0 and not -0.
		pitch = (float) Math.toDegrees(Math.atan2(0 - vector.getY(), horizontal));

		return this;
	}
}
