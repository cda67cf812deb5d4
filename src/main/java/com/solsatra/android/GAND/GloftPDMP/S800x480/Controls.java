package com.solsatra.android.GAND.GloftPDMP.S800x480;

import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The player's controls over the game: plain placeholder buttons with their words, drawn after
 * the HUD each frame. A press on a button takes the whole gesture from the world; its release on
 * the same button runs the button's action. Colours tell an enabled button (blue), a disabled
 * one (grey, no action) and the pressed one (amber) apart; a button with no action is a label.
 * A drag area over a ScrollGrid takes a gesture that starts inside it: the drag scrolls the grid,
 * the release flings it, and a tap picks the grid's item under the finger.
 */
final class Controls
{
	private static final int[] FILL = { 0x2E6BD8, 0x6A6A6A, 0xF0A020, 0x202830 };
	private static final int[] INK = { 0xFFFFFFFF, 0xFFC8C8C8, 0xFF202020, 0xFFFFFFFF };

	/** The buttons drawn in the last frame, topmost last: {x, y, w, h}, with their actions. */
	private static final ArrayList<int[]> boxes = new ArrayList<int[]>();
	private static final ArrayList<Runnable> actions = new ArrayList<Runnable>();
	private static final Paint words = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The box of the button under a press, null when the gesture belongs to the world. */
	private static int[] pressed;
	/** The drag area of the last frame (null when none was drawn), its grid and its tap's action. */
	private static int[] area;
	private static ScrollGrid areaGrid;
	private static Runnable areaAction;
	/** The gesture in the drag area: its press, last point, last step and the area's corner. */
	private static int[] drag;

	/** Draws this frame's controls. */
	static void draw()
	{
		boxes.clear();
		actions.clear();
		area = null;
		// the HUD's balance boxes (GameView.drawItem) are labels: a press on one stays with the HUD
		for (int item = 0; GameData.hudVisible && item < 4; item++)
		{
			short[] box = GameData.layouts[24][item];
			boxes.add(new int[] { box[2], box[3], box[4], box[5] });
			actions.add(null);
		}
		Shop.draw();
		Hud.draw();
	}

	/**
	 * A drag area over grid, kept for the touches until the next frame like a button. A tap in it
	 * sets ScrollGrid.selectedIndex to the grid's item under the finger and, on an item, runs action.
	 */
	static void dragArea(int x, int y, int w, int h, ScrollGrid grid, Runnable action)
	{
		area = new int[] { x, y, w, h };
		areaGrid = grid;
		areaAction = action;
		boxes.add(area);
		actions.add(null);
	}

	/**
	 * Draws a button and keeps it for the taps until the next frame.
	 * @param action Run when the button is tapped; null makes it a label.
	 */
	static void button(int x, int y, int w, int h, String word, boolean enabled, Runnable action)
	{
		int[] box = { x, y, w, h };
		int look = action == null ? 3 : !enabled ? 1 : Arrays.equals(pressed, box) ? 2 : 0;
		GLLib.setColor(FILL[look]);
		GLLib.fillRect(x, y, w, h);
		words.setColor(INK[look]);
		words.setTextSize(18);
		words.setTextAlign(Paint.Align.CENTER);
		GLLib.graphics.canvas.drawText(word, x + w / 2, y + h / 2 + 6, words);
		boxes.add(box);
		actions.add(enabled ? action : null);
	}

	/**
	 * A touch of the screen: true when it belongs to the controls, a press on a button or the
	 * rest of that gesture; a release on the pressed button runs its action.
	 */
	static boolean touch(int action, int x, int y)
	{
		if (action == MotionEvent.ACTION_DOWN)
		{
			pressed = null;
			drag = null;
			for (int i = boxes.size() - 1; i >= 0 && pressed == null; i--)
			{
				if (GameData.isPointInRect(x, y, boxes.get(i)))
				{
					pressed = boxes.get(i);
				}
			}
			if (pressed != null && pressed == area)
			{
				pressed = null;
				drag = new int[] { x, y, x, y, 0, 0, area[0], area[1] };
				areaGrid.stopFling();
			}
			return pressed != null || drag != null;
		}
		if (drag != null)
		{
			dragTo(action, x, y);
			return true;
		}
		if (pressed == null)
		{
			return false;
		}
		if (action == MotionEvent.ACTION_UP)
		{
			int[] box = pressed;
			pressed = null;
			for (int i = boxes.size() - 1; i >= 0; i--)
			{
				if (Arrays.equals(boxes.get(i), box))
				{
					if (actions.get(i) != null && GameData.isPointInRect(x, y, box))
					{
						actions.get(i).run();
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * A move scrolls the drag area's grid by its step; the release flings it with the last step,
	 * or is a tap when the gesture stayed within 15 pixels of its press.
	 */
	private static void dragTo(int action, int x, int y)
	{
		if (action == MotionEvent.ACTION_MOVE)
		{
			drag[4] = x - drag[2];
			drag[5] = y - drag[3];
			drag[2] = x;
			drag[3] = y;
			areaGrid.scrollBy(drag[4], drag[5]);
			return;
		}
		if (action != MotionEvent.ACTION_UP)
		{
			return;
		}
		if (Math.abs(x - drag[0]) < 15 && Math.abs(y - drag[1]) < 15)
		{
			ScrollGrid.selectedIndex = areaGrid.indexAt(x - drag[6], y - drag[7]);
			if (ScrollGrid.selectedIndex >= 0)
			{
				areaAction.run();
			}
		}
		else
		{
			areaGrid.fling(drag[4], drag[5], 4);
		}
		drag = null;
	}
}
