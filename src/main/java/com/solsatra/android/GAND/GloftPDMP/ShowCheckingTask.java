package com.solsatra.android.GAND.GloftPDMP;

/** Shows the "checking licence" progress dialog on the UI thread. */
class ShowCheckingTask implements Runnable
{
	private final SolsatraDRM activity;

	ShowCheckingTask(SolsatraDRM activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		activity.showProgress();
	}
}
