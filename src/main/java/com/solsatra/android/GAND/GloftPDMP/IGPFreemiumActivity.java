/*
 * Shows a promotion web page inside a dialog sized to the screen. onCreate reads the display size
 * and app metadata, builds a WebView with its clients, and then calls loadPage. loadPage fills a
 * URL template with device, locale and version values, encodes the query, sizes a per-language
 * window frame to the screen, and loads the page. Static fields carry the language index,
 * orientation flag, showing flag and screen size, and the constructor stores each new dialog in
 * instance. The static helpers open store or video links through intents with a web fallback, and
 * read a redirect target without following it.
 */
package com.solsatra.android.GAND.GloftPDMP;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import android.app.Dialog;
import support.util.metadata.MetaDataReader;
import com.solsatra.android.GAND.GloftPDMP.codec.PayloadCoder;
import com.solsatra.android.wrapper.GameContext;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class IGPFreemiumActivity extends Dialog
{
  static IGPFreemiumActivity instance;
  public static boolean isShowing = false;
  /**
   * Indexes each of the four per-language arrays and languageCodes, which all have 12 entries, so
   * valid values are 0 to 11. Entries 5 and 6 hold the same values in every array.
   */
  public static int languageIndex = 0;
  public static boolean isLandscape = false;
  private static String gameCode = "TEST";
  /**
   * Defaults only; onCreate overwrites both from the display, and loadPage may then reduce
   * screenHeight.
   */
  private static int screenWidth = 800; 
  private static int screenHeight = 480;
  public static int[] loadingTexts = { R.string.IGP_LOADING_EN, R.string.IGP_LOADING_DE, R.string.IGP_LOADING_FR, R.string.IGP_LOADING_IT, R.string.IGP_LOADING_SP, R.string.IGP_LOADING_BR, R.string.IGP_LOADING_BR, R.string.IGP_LOADING_JP, R.string.IGP_LOADING_CN, R.string.IGP_LOADING_KR, R.string.IGP_LOADING_RU, R.string.IGP_LOADING_TR };
  public static int[] netErrorTexts = { R.string.IGP_NET_ERROR_EN, R.string.IGP_NET_ERROR_DE, R.string.IGP_NET_ERROR_FR, R.string.IGP_NET_ERROR_IT, R.string.IGP_NET_ERROR_SP, R.string.IGP_NET_ERROR_BR, R.string.IGP_NET_ERROR_BR, R.string.IGP_NET_ERROR_JP, R.string.IGP_NET_ERROR_CN, R.string.IGP_NET_ERROR_KR, R.string.IGP_NET_ERROR_RU, R.string.IGP_NET_ERROR_TR };
  public static int[] okTexts = { R.string.IGP_OK_EN, R.string.IGP_OK_DE, R.string.IGP_OK_FR, R.string.IGP_OK_IT, R.string.IGP_OK_SP, R.string.IGP_OK_BR, R.string.IGP_OK_BR, R.string.IGP_OK_JP, R.string.IGP_OK_CN, R.string.IGP_OK_KR, R.string.IGP_OK_RU, R.string.IGP_OK_TR };
  private static int[] windowDrawables = { R.drawable.window_en, R.drawable.window_de, R.drawable.window_fr, R.drawable.window_it, R.drawable.window_sp, R.drawable.window_br, R.drawable.window_br, R.drawable.window_jp, R.drawable.window_cn, R.drawable.window_kr, R.drawable.window_ru, R.drawable.window_tr };
  private static String[] languageCodes = { "EN", "DE", "FR", "IT", "SP", "BR", "BR", "JP", "CN", "KR", "RU", "TR" };
  private WebView webView;
  private RelativeLayout rootLayout;
  private Display display;
  private RelativeLayout windowLayout;
  private ImageButton closeButton;
  /**
   * onKeyUp reads this to choose between going back in the web view and closing the dialog.
   */
  boolean canGoBack = false;
  /**
   * loadPage replaces each placeholder with String.replace, which changes every occurrence, so
   * VERSION fills both ver and game_ver.
   */
  private String urlTemplate = "https://ads.publisher.example/redir/freemium/hdfreemium.php?from=GAME_CODE&country=COUNTRY_DETECTED&lg=LANG&udid=UDIDPHONE&androidid=ANDROIDID&ver=VERSION&d=DEVICE&f=FIRMWARE&game_ver=VERSION&os=android&igp_rev=1005";
  private String currentUrl = "";
  String signalBackUrl = "https://callback.example";
  String gameInfoUrl = "https://ads.publisher.example/redir/android/index.php?page=gameinformation";
  String redirectUrl = "https://ads.publisher.example/redir/?from=";
  String redirectTarget=null;
  
  public IGPFreemiumActivity(Context context)
  {
	super(context);
	  
    instance = this; 
  }
  
  /**
   * The activity argument is not used; the result is whatever resolveRedirect returns, including
   * null.
   */
  static String fetchRedirect(IGPFreemiumActivity activity, String url)
  {
    return resolveRedirect(url);
  }
  
  /**
   * Requires onCreate to have created webView, rootLayout, windowLayout and closeButton first,
   * because every one of them is used here without a null check.
   */
  private void loadPage(int language, String code)
  {
    
	languageIndex = language;
	GameContext.getActivity().getSystemService("phone");
	String deviceId = GameContext.getDeviceId();
    String country = Locale.getDefault().getCountry();
    String device = Build.MANUFACTURER + "_" + Build.MODEL;
    String firmware = Build.VERSION.RELEASE;
    
    String udid;
    // On Kindle devices whose device id has at most one character, the secure Settings android_id
    // is sent as the udid instead.
    if ((device.toLowerCase().contains("kindle")) && (deviceId.length() <= 1))
      udid = Settings.Secure.getString(GameContext.getActivity().getContentResolver(), "android_id");
    else
      udid = deviceId;
    
    currentUrl = urlTemplate.replace("LANG", languageCodes[languageIndex]);
    currentUrl = currentUrl.replace("GAME_CODE", code);
    currentUrl = currentUrl.replace("COUNTRY_DETECTED", country);
    currentUrl = currentUrl.replace("ANDROIDID", com.solsatra.android.wrapper.GameContext.getAndroidId());
    currentUrl = currentUrl.replace("UDIDPHONE", udid);
    currentUrl = currentUrl.replace("DEVICE", device);
    currentUrl = currentUrl.replace("FIRMWARE", firmware);
    currentUrl = currentUrl.replace("VERSION", MetaDataReader.getValue(this, "MIDlet-Version"));
    
    // Build values can contain spaces, for example a model name, and these are removed before the
    // query is encoded.
    currentUrl = currentUrl.replaceAll(" ", "");
    // The template has a single '?', so urlParts[1] is the whole filled query, and it is sent
    // encoded as the data parameter with enc=1.
    String[] urlParts = currentUrl.split("[?]");
    currentUrl = urlParts[0] + "?data=" + PayloadCoder.encode(urlParts[1]) + "&enc=1";
    
    // API levels 11 and 12 take 48 pixels off the usable height, and Kindle devices on other
    // levels take 20.
    switch (Build.VERSION.SDK_INT)
    {
    case 11 :
    case 12 : screenHeight -= 48; break;
    default :
      if (device.toLowerCase().contains("kindle"))
        screenHeight -= 20;
    }
    
    boolean isTablet = false;
    
    WebSettings settings = webView.getSettings();
    // A user agent that lacks the word "mobile" marks the device as a tablet.
    isTablet = (!settings.getUserAgentString().toLowerCase().contains("mobile"));
    
    int baseWidth, baseHeight;
    float scaleX, scaleY;
    if (isLandscape)
    {
      baseWidth = 598; 
      baseHeight = 912;
    } else {
    	baseWidth = 912;
      baseHeight = 598;
    }
    scaleX = screenWidth / (float)baseWidth;
    scaleY = screenHeight / (float)baseHeight;
    
    // Keeps a margin of 30 base pixels, scaled to the screen, on each axis.
    int maxWidth = screenWidth - (int)(30.0F * scaleX);
    int maxHeight = screenHeight - (int)(30.0F * scaleY);
    int windowHeight = 0;
    int windowWidth = 0;
    
    if (isTablet)
    {
    	// Tablets are not limited below the 912x598 or 598x912 base, so scale reaches about 1.0,
    	// unless the screen's own limits above are smaller.
    	maxWidth = (int)(screenWidth * 0.67D) > baseWidth ? (int)(screenWidth * 0.67D) : Math.min(baseWidth, maxWidth);
    	// Example: a 1920x1200 screen with the 912x598 base gives 67% limits of 1286x804, both
    	// above the base, so the loop below grows the window to a scale of about 1.34.
    	maxHeight = (int)(screenHeight * 0.67D) > baseHeight ? (int)(screenHeight * 0.67D) : Math.min(baseHeight, maxHeight);
    } 
    
    // grow the window in 1% steps while it still fits the available area
    float scale = 0.0F;
    // Example for a portrait 800x480 screen: scaleX≈0.877 and scaleY≈0.803, which gives limits of
    // 774x456. The height limit stops growth near scale=0.76, for a window of about 693x454. If a
    // limit is below 1% of the base size, the loop never runs and every size stays 0.
    while ((scale + 0.01F) * baseWidth <= maxWidth && (scale + 0.01F) * baseHeight <= maxHeight)
    {
      // scale is raised before use, and both sizes are truncated to whole pixels.
      windowWidth = (int)((scale += 0.01F) * baseWidth);
      windowHeight = (int)(scale * baseHeight);
    }
    
    // Uses the frame drawable that matches the chosen language.
    windowLayout.setBackgroundResource(windowDrawables[languageIndex]);
    
    RelativeLayout.LayoutParams windowParams = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
    // Rule 13 is RelativeLayout.CENTER_IN_PARENT, which centres the frame on the screen.
    windowParams.addRule(13);
    rootLayout.addView(windowLayout, windowParams);
    setContentView(rootLayout, windowParams);
    
    RelativeLayout.LayoutParams webParams;
    if (!isLandscape)
    {
      // Insets the page by 24 base pixels on the left and right, 93 on top and 19 at the bottom,
      // all scaled. Width loses 48 (24+24) and height loses 112 (93+19). Both orientations use the
      // same values.
      webParams = new RelativeLayout.LayoutParams(windowWidth - (int)(48.0F * scale), windowHeight - (int)(112.0F * scale));
      webParams.setMargins((int)(24.0F * scale), (int)(93.0F * scale), (int)(24.0F * scale), (int)(19.0F * scale));
      webView.setPadding((int)(24.0F * scale), (int)(93.0F * scale), (int)(24.0F * scale), (int)(19.0F * scale));
    } else {
    	webParams = new RelativeLayout.LayoutParams(windowWidth - (int)(48.0F * scale), windowHeight - (int)(112.0F * scale));
        webParams.setMargins((int)(24.0F * scale), (int)(93.0F * scale), (int)(24.0F * scale), (int)(19.0F * scale));
        webView.setPadding((int)(24.0F * scale), (int)(93.0F * scale), (int)(24.0F * scale), (int)(19.0F * scale));
    }
    
      
    // Rules 14 and 12 are CENTER_HORIZONTAL and ALIGN_PARENT_BOTTOM, which pin the page to the
    // bottom centre of the frame.
    webParams.addRule(14);
    webParams.addRule(12);
    
    

    windowLayout.addView(webView, webParams);
    closeButton.setBackgroundColor(0);
    
    closeButton.setImageResource(R.drawable.close_but);
    closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
    closeButton.setPadding(0, 0, 0, 0);
    closeButton.setId(9876);
    
    // Closing is handled by a separate touch listener that receives this dialog.
    closeButton.setOnTouchListener(new CloseButtonTouchListener(this));
    
    RelativeLayout.LayoutParams closeParams = null;
    
    if (!isLandscape)
    {
      // The close button is 74x66 base pixels in portrait and 69x62 in landscape, scaled like the
      // window.
      closeParams = new RelativeLayout.LayoutParams((int)(74.0F * scale), (int)(66.0F * scale));
      closeParams.setMargins(0, (int)(15.0F * scale), (int)(13.0F * scale), 0);
    } else {
      closeParams = new RelativeLayout.LayoutParams((int)(69.0F * scale), (int)(62.0F * scale));
      closeParams.setMargins(0, (int)(17.0F * scale), (int)(8.0F * scale), 0);
    }
    // Rules 10 and 11 are ALIGN_PARENT_TOP and ALIGN_PARENT_RIGHT, which place the button in the
    // frame's top-right corner.
    closeParams.addRule(10);
    closeParams.addRule(11);
    windowLayout.addView(closeButton, closeParams);
    
    
    // The page loads only after the layout is built and the URL is encoded.
    webView.loadUrl(currentUrl);
  }
  
  static void openMarket(IGPFreemiumActivity activity, String url)
  {
    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
    // fall back to the web store when no app handles the market link
    if (GameContext.getActivity().getPackageManager().queryIntentActivities(intent, 65536).size() == 0)
      intent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/" + url.replace("market://", "")));
    GameContext.getActivity().startActivity(intent);
  }
  
  static void openYoutube(IGPFreemiumActivity activity, String url)
  {
    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
    // fall back to the web page when no app handles the video link
    if (GameContext.getActivity().getPackageManager().queryIntentActivities(intent, 65536).size() == 0)
      intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=" + url.replace("vnd.youtube:", "")));
    GameContext.getActivity().startActivity(intent);
  }
  
  /**
   * Makes one GET request and returns the raw Location header of that response. It returns null
   * when the header is missing or any exception occurs.
   */
  static String resolveRedirect(String url) {
      String location = null;
      HttpURLConnection connection = null;
      try {
          connection = (HttpURLConnection)new URL(url).openConnection();
          connection.setAllowUserInteraction(false);
          // With redirects not followed, a 3xx response is returned as is, so its Location header
          // can be read rather than the final page's headers.
          connection.setInstanceFollowRedirects(false);
          connection.setRequestMethod("GET");
          connection.connect();
          location = connection.getHeaderField("Location");
      } catch (MalformedURLException localMalformedURLException) {
      } catch (Exception localException) {
      } finally { 
          // Runs on both the success and failure paths, and guards the case where opening the
          // connection failed.
          if (connection != null) {
              connection.disconnect();
          }
      }
      System.gc();
      return location;
  }
  
  /**
   * Clears isShowing before calling dismiss, so the flag is reset even if dismiss throws; any
   * exception is swallowed.
   */
  public final void closeDialog()
  {
    try
    {
      isShowing = false;
      dismiss();
    }
    catch (Exception e)
    {
    	
    }
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, which
    // loadPage calls later.
    requestWindowFeature(1);
    setCanceledOnTouchOutside(false);
    
    if (GameContext.getContext() == null)
    {
      // dismiss() does nothing before show() has put the window up, so the close waits for it.
      getWindow().getDecorView().post(this::closeDialog);
    } else {
    
	    display = ((WindowManager)GameContext.getActivity().getSystemService("window")).getDefaultDisplay();
	    
	    int language = languageIndex;
	    // redirectUrl replaces its field default with the app metadata value.
	    gameCode = MetaDataReader.getValue(this, "GAME-IGP-CODE");
	    redirectUrl = MetaDataReader.getValue(this, "IGP-REDIRECT-URL");
	    
	    // An out-of-range index falls back to 0. loadPage then writes the checked value back into
	    // languageIndex.
	    if ((language < 0) || (language >= languageCodes.length))
	      language = 0;
	    
	    screenHeight = display.getHeight();
	    screenWidth = display.getWidth();
	    
	    rootLayout = new RelativeLayout(getContext());
	    webView = new WebView(getContext());
	    windowLayout = new RelativeLayout(getContext());
	    closeButton = new ImageButton(getContext());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setAppCacheEnabled(false);
	    webView.getSettings().setSupportZoom(false);
	    webView.getSettings().setDefaultTextEncodingName("utf-8");
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setLoadsImagesAutomatically(true);
	    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    
	    // Takes effect only on API 16 and above. Any failure of the reflective call is ignored and
	    // the default layer stays.
	    if (Build.VERSION.SDK_INT >= 16) {
	        // switch the web view to a software layer via reflection
	        try {
	            Class<?> params[] = new Class[2];
	            params[0] = Integer.TYPE;
	            params[1] = Paint.class;
	            Method setLayerType = WebView.class.getDeclaredMethod("setLayerType", params);
	            if (!setLayerType.isAccessible()) {
	                setLayerType.setAccessible(true);
	            } 
	            Object paramsObj[] = new Object[2];
	            // Layer type 1 is View.LAYER_TYPE_SOFTWARE, and a null Paint keeps the default
	            // layer paint.
	            paramsObj[0] = 1;
	            paramsObj[1] = null;
	            setLayerType.invoke(webView, paramsObj);
	        } catch (Exception localException) {
	        }
	    } 
	    
	    webView.setWebViewClient(new IGPWebViewClient(this, (byte) 0));
	    webView.setWebChromeClient(new IGPChromeClient(this));
	    // 33554432 is View.SCROLLBARS_OUTSIDE_OVERLAY.
	    webView.setScrollBarStyle(33554432);
	    webView.setHorizontalScrollBarEnabled(false);
	    // A transparent background lets the frame drawable show around the page content.
	    webView.setBackgroundColor(0);
	    
	    if ((language < 0) || (language >= languageCodes.length))
	      language = 0;
	    
	    // isShowing becomes true before the page is laid out and loaded, and closeDialog sets it
	    // back to false.
	    isShowing = true;
	    loadPage(language, gameCode);
    }
  }
  
  /**
   * Key 82 is KEYCODE_MENU. startTracking lets a held menu key reach onKeyLongPress. Other keys
   * return false.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    int handled = 0;
    
    if (keyCode == 82)
    {
      event.startTracking();
      handled = 1;
    }
    return handled != 0;
  }
  
  /**
   * Returns false for a long press of the menu key and true, consumed, for every other key.
   */
  public boolean onKeyLongPress(int keyCode, KeyEvent event)
  {
    boolean consumed = true;
    
    if (keyCode == 82)
    {
      consumed = false;
    }
    return consumed;
  }
  
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Back (4) goes back in the web view when canGoBack is set and closes the dialog otherwise. The
    // method returns false for back and true for every other key.
    if (keyCode == 4)
    {
      if (canGoBack)
        webView.goBack();
      else
        closeDialog();
    }
    return keyCode != 4;
  }
  
  protected void onStart()
  {
    super.onStart();
  }
  
  protected void onStop()
  {
    super.onStop();
  }
  
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
  }
}
