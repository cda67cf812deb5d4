package com.solsatra.android.GAND.GloftPDMP.S800x480;

import com.solsatra.android.GAND.GloftPDMP.IGPFreemiumActivity;
import com.solsatra.android.wrapper.GameContext;

/**
 * The HUD's buttons, while the HUD shows and the map is browsed: the shop, "more games" (the
 * promotions dialog over the game) and a visit to a friend's base or the way home; then the
 * building menu and creature panel.
 */
final class Hud
{
	static void draw()
	{
		if (GameData.hudVisible && GameObject.mode == 0)
		{
			Controls.button(10, 424, 130, 48, GameData.getText(410), true, Shop::open);
			Controls.button(660, 424, 130, 48, GameData.getText(411), true, () -> new IGPFreemiumActivity(GameContext.getActivity()).show());
		}
		BuildingMenu.draw();
	}
}
