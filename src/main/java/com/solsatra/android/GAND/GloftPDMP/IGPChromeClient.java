/*
 * Adds a centred loading text to the web view's parent layout while page progress is under 100,
 * and removes it once progress reaches 100. The loading field records whether the text is
 * currently shown.
 */
package com.solsatra.android.GAND.GloftPDMP;

import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** Shows the loading text in the middle of the dialog's window while the page loads. */
class IGPChromeClient extends WebChromeClient
{
	private final IGPFreemiumActivity dialog;
	private TextView loading;

	IGPChromeClient(IGPFreemiumActivity dialog)
	{
		this.dialog = dialog;
	}

	public void onProgressChanged(WebView view, int progress)
	{
		ViewGroup window = (ViewGroup) view.getParent();
		// Creating the text only while loading is null keeps repeated progress updates from
		// stacking several texts.
		if (progress < 100 && loading == null)
		{
			loading = new TextView(dialog.getContext());
			loading.setText(IGPFreemiumActivity.loadingTexts[IGPFreemiumActivity.languageIndex]);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			window.addView(loading, params);
		}
		else if (progress >= 100 && loading != null)
		{
			window.removeView(loading);
			// Clearing it lets the next page load show a fresh text.
			loading = null;
		}
	}
}
