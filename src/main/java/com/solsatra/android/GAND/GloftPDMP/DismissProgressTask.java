package com.solsatra.android.GAND.GloftPDMP;

/** Dismisses the "checking licence" progress dialog on the UI thread. */
class DismissProgressTask implements Runnable
{
	private final SolsatraDRM activity;

	DismissProgressTask(SolsatraDRM activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		if (activity.progressDialog != null && activity.progressDialog.isShowing())
		{
			activity.progressDialog.dismiss();
		}
	}
}
