package com.solsatra.android.GAND.GloftPDMP;

import android.view.MotionEvent;
import android.view.View;

/** The close button of the promotions dialog: closes it when released. */
class CloseButtonTouchListener implements View.OnTouchListener
{
	private final IGPFreemiumActivity dialog;

	CloseButtonTouchListener(IGPFreemiumActivity dialog)
	{
		this.dialog = dialog;
	}

	public boolean onTouch(View button, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			dialog.closeDialog();
		}
		return false;
	}
}
