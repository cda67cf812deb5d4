/*
 * Runs the launcher activity through Robolectric's full start-up while a LicenseServer that
 * refuses every request listens on port 18461. It then polls the main looper until the status text
 * is filled in and checks the progress dialog, the status message, the query sent and that no
 * activity was started. It saves a rendering of the screen, then checks that both the exit button
 * and the back key kill the process.
 */
package com.solsatra.android.GAND.GloftPDMP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import license.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;

/** The launcher as Android starts it, against the licence server stand-in, which refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolsatraDRMTest
{
	@Test
	public void refusedLicenceShowsInfoAndStartsNoGame() throws Exception
	{
		// Port 18461 is the same one LicenseServer.main uses for the manifest's LICENSE-SERVER.
		LicenseServer server = new LicenseServer(18461);
		try
		{
			SolsatraDRM activity = Robolectric.buildActivity(SolsatraDRM.class).create().start().resume().visible().get();
			Dialog progress = null;
			View status = null;
			// Runs at most 200 rounds with a 50 ms sleep each, about 10 s, and stops as soon as
			// the status view exists and holds text; the sleep gives time between looper idles.
			for (int i = 0; i < 200 && (status == null || ((TextView) status).getText().length() == 0); i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				// Keeps the first dialog seen, so a dialog shown later cannot replace the progress
				// dialog captured while it was the latest.
				if (progress == null)
				{
					progress = ShadowDialog.getLatestDialog();
				}
				status = activity.findViewById(R.id.license_status);
				Thread.sleep(50);
			}
			assertTrue(progress instanceof ProgressDialog);
			assertEquals(activity.getString(R.string.CHECKING_LICENSE), shadowOf((ProgressDialog) progress).getMessage().toString());
			// By the time the refusal text is shown, the progress dialog must already have been
			// dismissed.
			assertFalse(progress.isShowing());
			assertEquals(activity.getString(R.string.LICENSE_REFUSED), ((TextView) status).getText().toString());
			assertTrue(server.queries.get(0).startsWith("product=GloftPDMP&igp=PDMP&device="));
			assertNull(shadowOf(activity).getNextStartedActivity());

			View screen = activity.getWindow().getDecorView();
			// NATIVE graphics mode makes this draw real pixels, so the 800x480 decor view rendered
			// here gives a usable target/screens/launcher.png.
			Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
			screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 800, 480);
			screen.draw(new Canvas(bitmap));
			new File("target/screens").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/screens/launcher.png"))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			Button exit = (Button) activity.findViewById(R.id.license_exit);
			assertTrue(activity.getButtons().contains(exit));
			exit.performClick();
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			// Clearing the kill record makes the next assertion prove that the back key kills the
			// process by itself, rather than passing on the earlier click.
			ShadowProcess.clearKilledProcesses();
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails, so a later run can
			// bind 18461 again.
			server.stop();
		}
	}
}
