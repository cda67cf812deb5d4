package com.solsatra.android.GAND.GloftPDMP;

import android.app.Activity;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftPDMP.S800x480.GameData;
import com.solsatra.android.GAND.GloftPDMP.S800x480.GameView;
import com.solsatra.android.wrapper.GameContext;

import java.io.IOException;

/**
 * The game, started by SolsatraDRM once licensed: the game data, then the save (or the starting
 * map when there is none), shown in one GameView, and the player's session with the game server.
 * The save is written when the game pauses, as well as whenever the world changes it.
 */
public class Start extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GameContext.setContext(this);
		try
		{
			GameData.load(this);
			if (!GameData.readSave(this))
				GameData.newGame(this);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("game data", e);
		}
		GameData.openSession(this);
		setContentView(new GameView(this));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			GameData.writeSave(this);
		}
		catch (IOException e)
		{
			// the save of the last change stays on disk
		}
	}
}
