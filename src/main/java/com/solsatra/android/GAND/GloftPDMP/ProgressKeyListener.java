/*
 * Exits the application when back is pressed on the progress dialog; other keys pass through.
 */
package com.solsatra.android.GAND.GloftPDMP;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Keys on the progress dialog: back exits the application. */
class ProgressKeyListener implements DialogInterface.OnKeyListener
{
	private final SolsatraDRM activity;

	ProgressKeyListener(SolsatraDRM activity)
	{
		this.activity = activity;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			SolsatraDRM.exitApp();
			return true;
		}
		// Returning false lets the dialog handle other keys itself.
		return false;
	}
}
