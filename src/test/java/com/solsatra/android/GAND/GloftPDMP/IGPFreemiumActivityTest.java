/*
 * Robolectric tests of the IGPFreemiumActivity promotions dialog on an 800x480 landscape screen
 * with native graphics. Each test goes through show, which builds a plain activity, puts it in
 * GameContext, gives it a device id and an android id, sets the language index, then shows the
 * dialog and runs the main looper. The helpers reach the dialog's WebView and its client and
 * decode the page address. The tests drive the client's callbacks and key events directly and
 * check the dialog's fields, the loaded address and the started intents.
 */
package com.solsatra.android.GAND.GloftPDMP;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ads.AdServer;

import com.solsatra.android.wrapper.GameContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The promotions dialog shown over a running activity, as the game's menu shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IGPFreemiumActivityTest
{
	/**
	 * Set by each show; later used to read string resources, to read started intents and to build
	 * a dialog once GameContext is cleared.
	 */
	private Activity activity;

	private IGPFreemiumActivity show(int language, String deviceId)
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameContext.setContext(activity);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
		Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1b2c3d4");
		IGPFreemiumActivity.languageIndex = language;
		IGPFreemiumActivity dialog = new IGPFreemiumActivity(activity);
		dialog.show();
		// Idling runs the work the dialog posted to the main thread, so the page address is loaded
		// before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static WebView webView(IGPFreemiumActivity dialog)
	{
		// Relies on the layout: the WebView is child 0 of the parent that also holds view 9876,
		// the close button.
		return (WebView) ((ViewGroup) dialog.findViewById(9876).getParent()).getChildAt(0);
	}

	private static WebViewClient client(IGPFreemiumActivity dialog)
	{
		return shadowOf(webView(dialog)).getWebViewClient();
	}

	/** The query the page address carries in its data= parameter. */
	private static String query(IGPFreemiumActivity dialog)
	{
		String url = shadowOf(webView(dialog)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://ads.publisher.example/redir/freemium/hdfreemium.php?data=") && url.endsWith("&enc=1"));
		// The value starts 5 characters after "data=", and the last 6 characters, "&enc=1", are
		// cut off. Java's URL decoder also accepts input without padding, which PayloadCoder
		// leaves out.
		return new String(Base64.getUrlDecoder().decode(url.substring(url.indexOf("data=") + 5, url.length() - 6)), StandardCharsets.UTF_8);
	}

	private static void back(IGPFreemiumActivity dialog)
	{
		// A full press needs both a down and an up event.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loadsThePageAddressWithEveryPlaceholderFilled() throws Exception
	{
		// Language 1 is expected to give lg=DE here and the German loading text below.
		IGPFreemiumActivity dialog = show(1, "356938035643809");
		assertTrue(dialog.isShowing() && IGPFreemiumActivity.isShowing);
		// Spaces are removed from the device name, so "Kindle Fire" by "Amazon" becomes
		// Amazon_KindleFire.
		String device = (Build.MANUFACTURER + "_" + Build.MODEL).replace(" ", "");
		assertEquals("from=PDMP&country=US&lg=DE&udid=356938035643809&androidid=a1b2c3d4&ver=1.0.0&d=" + device
				+ "&f=" + Build.VERSION.RELEASE + "&game_ver=1.0.0&os=android&igp_rev=1005", query(dialog));

		WebView web = webView(dialog);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
		ViewGroup window = (ViewGroup) web.getParent();
		// At 10 percent progress, the loading label is the window's child 2.
		TextView loading = (TextView) window.getChildAt(2);
		assertEquals(activity.getString(R.string.IGP_LOADING_DE), loading.getText().toString());

		View screen = dialog.getWindow().getDecorView();
		// Measured at most 800x480 and then centred. For example, a 600-pixel-wide dialog is
		// shifted by (800 - 600) / 2 = 100 before it is drawn into target/screens/igp.png.
		screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(0xFF808080);
		canvas.translate((800 - screen.getWidth()) / 2, (480 - screen.getHeight()) / 2);
		screen.draw(canvas);
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/igp.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		// Full progress removes the loading label from its parent.
		assertNull(loading.getParent());
	}

	@Test
	public void outOfRangeLanguageIsEnglishAndKindleWithoutDeviceIdSendsAndroidId()
	{
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("Kindle Fire");
		// Index 12 is out of range, so the dialog resets it to 0 (lg=EN). With an empty device id,
		// udid takes the android id.
		IGPFreemiumActivity dialog = show(12, "");
		assertEquals(0, IGPFreemiumActivity.languageIndex);
		assertTrue(query(dialog), query(dialog).startsWith("from=PDMP&country=US&lg=EN&udid=a1b2c3d4&androidid=a1b2c3d4&ver=1.0.0&d=Amazon_KindleFire&"));
	}

	@Test
	public void closeButtonCallbackAddressAndMissingGameContextCloseTheDialog()
	{
		IGPFreemiumActivity dialog = show(0, "1");
		View close = dialog.findViewById(9876);
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(dialog.isShowing());
		// Closing happens on the up event, not the down, so the dialog is still open after the
		// down event.
		close.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(dialog.isShowing() || IGPFreemiumActivity.isShowing);

		dialog = show(0, "1");
		// The callback address is consumed (true) and closes the dialog.
		assertTrue(client(dialog).shouldOverrideUrlLoading(webView(dialog), "https://callback.example/?closed=1"));
		assertFalse(dialog.isShowing());

		// With no context in GameContext, the dialog closes itself as it is shown.
		GameContext.setContext(null);
		dialog = new IGPFreemiumActivity(activity);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backGoesBackInsideThePageOnceItMovedOnElseCloses()
	{
		IGPFreemiumActivity dialog = show(0, "1");
		WebView web = webView(dialog);
		String first = shadowOf(web).getLastLoadedUrl();
		String second = "https://ads.publisher.example/redir/freemium/game2.php";
		shadowOf(web).pushEntryToHistory(first);
		client(dialog).onPageFinished(web, first);
		// Back is not offered while the first page is the one shown.
		assertFalse(dialog.canGoBack);
		shadowOf(web).pushEntryToHistory(second);
		client(dialog).onPageFinished(web, second);
		// Once the second page has loaded, Back calls goBack once and the dialog stays open. After
		// the first page finishes again, Back closes the dialog.
		back(dialog);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(dialog.isShowing());
		client(dialog).onPageFinished(web, first);
		back(dialog);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void marketLinkWithoutMarketAppOpensTheWebStore()
	{
		IGPFreemiumActivity dialog = show(0, "1");
		assertTrue(client(dialog).shouldOverrideUrlLoading(webView(dialog), "market://details?id=com.example.other"));
		assertEquals("http://market.android.com/details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void redirectLinkIsResolvedThroughTheAdServerAndItsTargetOpened() throws Exception
	{
		// A local ad server on port 18463. The dialog's redirectUrl points at it, so appending
		// "PDMP&op=GAME2" gives the registered query.
		AdServer server = new AdServer(18463);
		try
		{
			server.addRedirect("from=PDMP&op=GAME2", "https://store.example/game2");
			IGPFreemiumActivity dialog = show(0, "1");
			WebView web = webView(dialog);
			String link = dialog.redirectUrl + "PDMP&op=GAME2";
			assertEquals("http://127.0.0.1:18463/redir/?from=PDMP&op=GAME2", link);
			assertTrue(client(dialog).shouldOverrideUrlLoading(web, link));
			// The redirect is resolved asynchronously. The loop polls up to 100 times at 20 ms,
			// about 2 seconds, and idles the looper so the posted load can run.
			for (int i = 0; i < 100 && !"https://store.example/game2".equals(shadowOf(web).getLastLoadedUrl()); i++)
			{
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("https://store.example/game2", dialog.redirectTarget);
			assertEquals("https://store.example/game2", shadowOf(web).getLastLoadedUrl());
		}
		finally
		{
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void loadErrorShowsTheErrorTextAndOkCloses()
	{
		// Language 4 is expected to give the Spanish error text and an OK button labelled
		// "Aceptar".
		IGPFreemiumActivity dialog = show(4, "1");
		client(dialog).onReceivedError(webView(dialog), WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://ads.publisher.example/");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.IGP_NET_ERROR_SP), shadowOf(error).getMessage().toString());
		assertEquals("Aceptar", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One click on OK closes both the error alert and the dialog.
		assertFalse(dialog.isShowing() || error.isShowing());
	}
}
