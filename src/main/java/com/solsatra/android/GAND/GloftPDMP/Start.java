package com.solsatra.android.GAND.GloftPDMP;

import android.app.Activity;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftPDMP.S800x480.GameData;
import com.solsatra.android.GAND.GloftPDMP.S800x480.GameView;
import com.solsatra.android.wrapper.GameContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The game, started by SolsatraDRM once licensed: the game data, then the save of save.bin (or
 * the starting map when there is none), shown in one GameView. The save is written when the
 * game pauses, as well as whenever the world changes it.
 */
public class Start extends Activity
{
	private GameView view;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GameContext.setContext(this);
		File save = new File(getFilesDir(), "save.bin");
		try
		{
			GameData.load(this);
			if (save.exists())
				GameData.restore(Files.readAllBytes(save.toPath()), System.currentTimeMillis());
			else
				GameData.newGame(this);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("game data", e);
		}
		view = new GameView(this, save);
		setContentView(view);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			view.save();
		}
		catch (IOException e)
		{
			// the save of the last change stays on disk
		}
	}
}
