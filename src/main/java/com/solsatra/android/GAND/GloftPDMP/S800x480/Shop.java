package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * The shop over the game: its categories (GameData.shopCategory) list what the definition
 * tables offer; a pick places a new object on the map for the player to buy or cancel.
 */
final class Shop
{
	/** Whether the shop's panel is shown. */
	static boolean shown;

	/** Opens the shop on its first category (the HUD's shop button). */
	static void open()
	{
		shown = true;
		if (GameData.shopCategory < 1)
		{
			GameData.shopCategory = 1;
		}
	}
}
