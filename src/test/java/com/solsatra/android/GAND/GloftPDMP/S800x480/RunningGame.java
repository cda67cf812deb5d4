package com.solsatra.android.GAND.GloftPDMP.S800x480;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GAND.GloftPDMP.Start;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The game as the player has it, for the tests that play it: Start, its view laid out on
 * 800 x 480, drawn frame by frame to a bitmap and fed touch events.
 */
abstract class RunningGame
{
	final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	Start activity;
	View view;

	/** Starts the game; the world is static: a shop an earlier test left open is closed. */
	ActivityController<Start> open()
	{
		ActivityController<Start> controller = Robolectric.buildActivity(Start.class).create().start().resume().visible();
		activity = controller.get();
		view = activity.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 480);
		Shop.shown = false;
		return controller;
	}

	void frame()
	{
		view.draw(new android.graphics.Canvas(screen));
	}

	/** A touch event and the frame after it. */
	void touch(int action, int x, int y)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		frame();
	}

	void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A tap on the middle of b's footprint. */
	void tap(Building b)
	{
		tap(b.posX + b.footprint * 48 - GameData.cameraX, b.posY - GameData.cameraY);
	}

	/** The screen, as target/screens/name. */
	void save(String name) throws IOException
	{
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
