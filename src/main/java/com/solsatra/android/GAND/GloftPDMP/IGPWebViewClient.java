package com.solsatra.android.GAND.GloftPDMP;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Links of the promotions page: store and video links leave for their apps, redirect links are
 * resolved on the ad server and their target opened, the callback address closes the dialog.
 */
class IGPWebViewClient extends WebViewClient
{
	private final IGPFreemiumActivity dialog;

	IGPWebViewClient(IGPFreemiumActivity dialog, byte unused)
	{
		this.dialog = dialog;
	}

	public boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		if (url.startsWith("market://"))
		{
			IGPFreemiumActivity.openMarket(dialog, url);
		}
		else if (url.startsWith("vnd.youtube:"))
		{
			IGPFreemiumActivity.openYoutube(dialog, url);
		}
		else if (url.startsWith(dialog.signalBackUrl))
		{
			dialog.closeDialog();
		}
		else if (url.startsWith(dialog.redirectUrl))
		{
			// The request may not run on the UI thread; the target is opened back on it.
			new Thread(new Runnable()
			{
				public void run()
				{
					dialog.redirectTarget = IGPFreemiumActivity.fetchRedirect(dialog, url);
					view.post(new Runnable()
					{
						public void run()
						{
							String target = dialog.redirectTarget;
							if (target != null && !shouldOverrideUrlLoading(view, target))
							{
								view.loadUrl(target);
							}
						}
					});
				}
			}).start();
		}
		else
		{
			return false;
		}
		return true;
	}

	public void onPageFinished(WebView view, String url)
	{
		// Once the page has moved past its first page, back goes back inside it.
		dialog.canGoBack = view.canGoBack();
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		new AlertDialog.Builder(dialog.getContext())
				.setMessage(IGPFreemiumActivity.netErrorTexts[IGPFreemiumActivity.languageIndex])
				.setCancelable(false)
				.setPositiveButton(IGPFreemiumActivity.okTexts[IGPFreemiumActivity.languageIndex], new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface alert, int which)
					{
						dialog.closeDialog();
					}
				})
				.show();
	}
}
