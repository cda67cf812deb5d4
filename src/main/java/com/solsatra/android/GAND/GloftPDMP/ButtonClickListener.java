/*
 * Exits the application when the clicked view is one of the activity's registered buttons.
 */
package com.solsatra.android.GAND.GloftPDMP;

import android.view.View;

/** The licence info layout's button: exits the application. */
class ButtonClickListener implements View.OnClickListener
{
	private final SolsatraDRM activity;

	ButtonClickListener(SolsatraDRM activity)
	{
		this.activity = activity;
	}

	public void onClick(View view)
	{
		// A null list or an unregistered view leaves the click ignored.
		if (activity.getButtons() != null && activity.getButtons().contains(view))
		{
			SolsatraDRM.exitApp();
		}
	}
}
