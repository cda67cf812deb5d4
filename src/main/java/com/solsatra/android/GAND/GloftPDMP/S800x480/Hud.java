package com.solsatra.android.GAND.GloftPDMP.S800x480;

import android.app.Activity;
import android.content.res.Configuration;

import com.solsatra.android.GAND.GloftPDMP.IGPFreemiumActivity;
import com.solsatra.android.wrapper.GameContext;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The HUD's buttons, while the HUD shows and the map is browsed: the shop (on the player's own
 * base), "more games" (the promotions dialog over the game), and a visit to a friend's base or the
 * way home; then the building menu and creature panel. Visit asks the game server for the
 * player's friends (the profile's friends= line) and lists them; a tap on one visits that base.
 */
final class Hud
{
	/** The player's friends once the server's answer is in; null while none are listed. */
	private static String[] friends;
	/** Whether the friends were asked for and the answer is awaited. */
	static boolean asking;

	static void draw()
	{
		if (GameData.hudVisible && GameObject.mode == 0)
		{
			if (GameData.currentMap == 0)
				Controls.button(10, 424, 130, 48, GameData.getText(410), true, Shop::open);
			Controls.button(660, 424, 130, 48, GameData.getText(411), true, Hud::moreGames);
			if (GameData.currentMap != 0)
				Controls.button(680, 8, 110, 32, GameData.getText(413), true, GameData::goHome);
			else
			{
				Controls.button(680, 8, 110, 32, GameData.getText(412), GameData.isSocialConnected(), Hud::askFriends);
				if (asking && (RequestManager.phase == 2 || RequestManager.phase == -1))
					readFriends();
				for (int i = 0; friends != null && i < friends.length; i++)
				{
					final String friend = friends[i];
					Controls.button(680, 48 + i * 40, 110, 32, friend, true, () ->
					{
						friends = null;
						GameData.visitFriend(friend);
					});
				}
			}
		}
		// the shop's panel covers the map: the menu waits under it
		if (!Shop.shown)
			BuildingMenu.draw();
	}

	/**
	 * The promotions dialog in the device's language (its index in the dialog's languageCodes,
	 * English where it has none) and for the screen's orientation.
	 */
	private static void moreGames()
	{
		Activity activity = GameContext.getActivity();
		IGPFreemiumActivity.languageIndex = Math.max(0, "en de fr it es pt pt ja zh ko ru tr ".indexOf(Locale.getDefault().getLanguage() + " ") / 3);
		IGPFreemiumActivity.isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		new IGPFreemiumActivity(activity).show();
	}

	private static void askFriends()
	{
		friends = null;
		asking = true;
		RequestManager.start(12, RequestManager.player);
	}

	/** The friends= line of the query's answer (a later request's answer lists none). */
	private static void readFriends()
	{
		asking = false;
		NetworkResponse reply = RequestManager.response;
		if (RequestManager.phase != 2 || !reply.url.contains("/query") || reply.data.bytes == null)
			return;
		for (String line : new String(reply.data.bytes, StandardCharsets.UTF_8).split("\n"))
			if (line.startsWith("friends=") && line.length() > 8)
				friends = line.substring(8).split(",");
	}
}
