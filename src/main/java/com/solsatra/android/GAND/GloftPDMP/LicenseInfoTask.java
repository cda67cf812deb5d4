/*
 * Replaces the activity's content with the given layout, shows the message for
 * activity.licenseStatus, and wires up the exit button.
 */
package com.solsatra.android.GAND.GloftPDMP;

import android.widget.Button;
import android.widget.TextView;

/** Shows the licence info layout with the failed check's message, and wires its button. */
class LicenseInfoTask implements Runnable
{
	private final SolsatraDRM activity;
	private final int layoutId;

	LicenseInfoTask(SolsatraDRM activity, int layoutId)
	{
		this.activity = activity;
		this.layoutId = layoutId;
	}

	public void run()
	{
		activity.setContentView(layoutId);
		// licenseStatus indexes STATUS_MESSAGES, so it must be 0 to 3.
		int messageId = SolsatraDRM.getStringId(LicenseChecker.STATUS_MESSAGES[activity.licenseStatus]);
		((TextView) activity.findViewById(SolsatraDRM.getViewId("license_status"))).setText(messageId);
		Button button = (Button) activity.findViewById(SolsatraDRM.getViewId("license_exit"));
		button.setOnClickListener(activity.buttonClickListener);
		// Registering the button makes ButtonClickListener accept its clicks.
		activity.getButtons().add(button);
	}
}
