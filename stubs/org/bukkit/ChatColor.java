// Stand-in for the Bukkit API: chat colour codes.
package org.bukkit;

public final class ChatColor
{
	public static final char COLOR_CHAR = '\u00A7';
	private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

	private ChatColor()
	{
	}

	/**
	 * The given char before a colour or format code becomes the section sign, and the code lower
	 * case; every other char is kept.
	 */
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate)
	{
		char[] chars = textToTranslate.toCharArray();

		for (int i = 0; i < chars.length - 1; i++)
		{
			if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) > -1)
			{
				chars[i] = COLOR_CHAR;
				chars[i + 1] = Character.toLowerCase(chars[i + 1]);
			}
		}

		return new String(chars);
	}
}
