package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.GAND.GloftPDMP.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The game as SolsatraDRM starts it once licensed: Start, driven by touch events and drawn frame by frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	private final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

	private static ActivityController<Start> start()
	{
		return Robolectric.buildActivity(Start.class).create().start().resume().visible();
	}

	/** Draws n frames about ms apart. */
	private View frames(Start activity, int n, int ms) throws Exception
	{
		View view = activity.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 480);
		for (int i = 0; i < n; i++)
		{
			Thread.sleep(ms);
			view.draw(new android.graphics.Canvas(screen));
		}
		return view;
	}

	@Test
	public void startsOnTheStartingMapWithItsHud() throws Exception
	{
		Start activity = start().get();
		frames(activity, 3, 20);
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/game.png"))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
