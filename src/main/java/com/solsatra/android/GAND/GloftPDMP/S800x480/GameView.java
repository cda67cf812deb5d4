package com.solsatra.android.GAND.GloftPDMP.S800x480;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

import platform.ui.graphics.Canvas;

/**
 * The game's screen. Each draw runs one frame of the world on the 800 x 480 screen of Config,
 * scaled to the view: the frame's touch, input, scrolling, camera move and object updates, the
 * draw order rebuilt, then the map's tiles, the objects, the effects and the HUD; it then asks
 * for the next frame. Touch events become the touch of the next frame. The save is written
 * (GameData.writeSave) whenever the world marked it dirty.
 */
public final class GameView extends View
{
	private final Paint words = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path diamond = new Path();

	public GameView(Context context)
	{
		super(context);
		words.setTextSize(18);
		GameObject.centerCameraOn(GameObject.findFirstOfType(2));
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas)
	{
		canvas.scale(getWidth() / (float) Config.screenWidth, getHeight() / (float) Config.screenHeight);
		GLLib.graphics = new Canvas(canvas);
		GameData.beginFrame(GLLib.getTime());
		GameData.updateVisitors();
		GameObject.handleInput();
		GameObject.updateScroll();
		GameObject.updateCameraMove();
		GameObject.updateObjects();
		GameData.rebuildLists();

		GLLib.setZoom(GameData.zoomPercent);
		drawTiles();
		GameObject.paint(GLLib.graphics);
		GameObject.drawEffects();
		GLLib.setZoom(100);
		drawHud();
		GameData.endFrame();
		if (GameData.isDirty())
		{
			try
			{
				GameData.writeSave(getContext());
			}
			catch (IOException e)
			{
				// kept dirty: the next frame tries again
				GameData.markDirty();
			}
		}
		invalidate();
	}

	/** Pointer 0 drives the game: its events are the touch of the next frame. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) (event.getX() * Config.screenWidth / getWidth());
		int y = (int) (event.getY() * Config.screenHeight / getHeight());
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL)
			action = MotionEvent.ACTION_UP;
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_MOVE)
			return true;
		if (!Controls.touch(action, x, y))
			GameData.touch(action, x, y);
		return true;
	}

	/** The tiles of the grid as diamonds, by kind: grass, ground under objects, and special tiles. */
	private void drawTiles()
	{
		android.graphics.Canvas canvas = GLLib.graphics.canvas;
		GLLib.setColor(0x3C6E2E);
		GLLib.fillRect(0, 0, Config.screenWidth * 100 / GameData.zoomPercent, Config.screenHeight * 100 / GameData.zoomPercent);
		int shift = GameData.halfScale ? 1 : 0;
		for (int row = 0; row < GameData.gridHeight; row++)
			for (int col = 0; col < GameData.gridWidth; col++)
			{
				int x = (GameObject.tileToWorldX(col, row) >> shift) - GameData.cameraX;
				int y = (GameObject.tileToWorldY(col, row) >> shift) - GameData.cameraY;
				int w = 96 >> shift;
				int h = 24 >> shift;
				if (x + w < 0 || y - h > Config.screenHeight * 100 / GameData.zoomPercent || x > Config.screenWidth * 100 / GameData.zoomPercent || y + h < 0)
					continue;
				int kind = GameData.tileGrid[row][col] & 0xff;
				int rgb = kind == 0 ? ((row + col & 1) == 0 ? 0x7CB85A : 0x74AE52) : kind == 1 ? 0x9C8A5C : 0xA8B078;
				words.setColor(0xFF000000 | rgb);
				diamond.rewind();
				diamond.moveTo(x, y);
				diamond.lineTo(x + w / 2, y - h);
				diamond.lineTo(x + w, y);
				diamond.lineTo(x + w / 2, y + h);
				diamond.close();
				canvas.drawPath(diamond, words);
			}
	}

	/**
	 * The HUD of screen 24, each item a box at its layout (params 2 to 5) with its word (text id
	 * in param 6): the balances while the HUD is shown, the message while there is one, and the
	 * placement buttons while placing.
	 */
	private void drawHud()
	{
		int[] player = GameData.playerData.values;
		if (GameData.hudVisible)
		{
			drawItem(0, " " + player[3]);
			drawItem(1, " " + player[2] + "  " + GameData.getText(103) + player[7]);
			drawItem(2, " " + player[4]);
			drawItem(3, " " + player[5]);
		}
		if (GameData.message != null)
			drawItem(4, GameData.message);
		if (GameData.placementUiShown)
		{
			drawItem(6, "");
			drawItem(7, "");
		}
		Controls.draw();
	}

	private void drawItem(int item, String value)
	{
		short[] layout = GameData.layouts[24][item];
		GLLib.setColor(0x202830);
		GLLib.fillRect(layout[2], layout[3], layout[4], layout[5]);
		words.setColor(0xFFFFFFFF);
		GLLib.graphics.canvas.drawText(GameData.getText(layout[6]) + value, layout[2] + 8, layout[3] + layout[5] / 2 + 6, words);
	}
}
