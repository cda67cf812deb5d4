package com.solsatra.android.GAND.GloftPDMP;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import support.util.metadata.MetaDataReader;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * <p>Provides the main flow. Considers the {@link LicenseChecker} output.</p>
 * 
 * <p>Calls the Start activity depending on the output result. If the license is not verified,
 * presents the license info layout to the user.</p>
 * 
 * @see LicenseChecker
 */
public class SolsatraDRM extends Activity implements Runnable
{
	/// Application's singleton instance 
	static SolsatraDRM instance = null;	
	/**
	 * Whether this is the very first start. All later starts finish the activity.
	 */
	private static boolean firstLaunch = true;
	private static boolean checkedFlag = false;
	private ArrayList<Button> buttons; // The list of activity's Buttons.
	
	// License check state
	/** Performs the license checks. */
	private LicenseChecker licenseChecker = null;
	private boolean licensed = false; // The flag which indicates the overall licensing status
	int licenseStatus = 0; //The status of current license
	ProgressDialog progressDialog = null; // The progress dialog(shown while the license status is obtained)
	//End
	
	public SolsatraDRM() 
	{
		// Set the context to the ContextHolder class for further references
		com.solsatra.android.wrapper.GameContext.setContext(this);
	}
	
	/**
	 * The logic:
	 * <ul>
	 * 	<li>First app launch: the DRM license check is performed; the Start is called
	 * (if the license is verified).
	 * <li>All subsequent app launches: the activity is finished.
	 * </ul>
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, because the static helpers getStringId() and getViewId() read it and would
		// throw NullPointerException before this point.
		instance = this;
		
		this.getSystemService(Context.TELEPHONY_SERVICE);
		// Set the product info into the DRM
		LicenseChecker.productId = MetaDataReader.getValue(this, "GAME-PRODUCT-ID");
		LicenseChecker.igpCode = MetaDataReader.getValue(this, "GAME-IGP-CODE");

		// The product fields are set above so they are in place when the checker is created.
		licenseChecker = new LicenseChecker(this);
				
		// Set full screen and keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	}
	
	/**
	 * <p>Exits the application.</p>
	 * <p>The logic:
	 * <ul>
	 * 	<li>For Android 1.5: System.exit(0)
	 * 	<li>For Sdk > 1.5, but SdkInt < 8: System.exit(0)
	 * 	<li>Otherwise: android.os.Process.killProcess(android.os.Process.myPid())
	 * </ul>
	 */	
	static void exitApp()
	{
		// Build.VERSION.SDK is a string present on every version, so it is read before trying
		// SDK_INT by reflection.
		if (Build.VERSION.SDK.equals("3"))
		{
			// Android 1.5
			System.exit(0);
		}
		else
		{
			int sdkInt = 0;
			// ((Use API Level only from SDK >= 1.6 ))
			try
			{
				// Any reflection failure leaves sdkInt at 0, which falls through to
				// System.exit(0).
				Field SDK_INT = Build.VERSION.class.getField("SDK_INT");
				sdkInt = SDK_INT.getInt(null);
			}
			catch (SecurityException e) 
			{ 
			}
			catch (NoSuchFieldException e)
			{
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
		
			if (sdkInt > 7)
			{
				//  API level 8 and above
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else 
			{
				System.exit(0);
			}
		}
	}
	
	/**
	 * <p>Searches for the specified resource identifier's Id.</p>
	 * 
	 * <p>Such identifier must be of the 'string' type and given without the leading '0x', e.g.
	 * as the value of class R.string members.</p>
	 * 
	 * @param idStr The 'string' resource identifier. Cannot be NULL.
	 * @return The ID of the string, returned by the Android or 0 if the search failed.
	 */
	public static int getStringId(String idStr)
	{
		int id = instance.getResources().getIdentifier(idStr, "string", instance.getPackageName());
				
		return id;
	}
	
	/**
	 * <p>Searches for the specified resource identifier's Id.</p>
	 * 
	 * <p>Such identifier must be of the 'id' type and given without the leading '0x', e.g.
	 * as the value of class R.id members.</p>
	 * 
	 * @param idStr The 'id' resource identifier. Cannot be NULL.
	 * @return The ID of the view, returned by the Android or 0 if the search failed.
	 */
	public static int getViewId(String idStr)
	{
		int id = instance.getResources().getIdentifier(idStr, "id", instance.getPackageName());
				
		return id;
	}	

	public View.OnClickListener buttonClickListener = new ButtonClickListener(this);			
	
	/** @return The list of activity's Buttons. */
	public final ArrayList<Button> getButtons()
	{
		return buttons;
	}
			
	/**
	 * Provides formatted string with the given remained size.
	 * @param stringId The string's ID in the 'values' resource folder. Cannot be < 0.
	 * @param replaceStr The string, which will be replaced with formatting. Can be NULL. 
	 * @param sizeString The string that represents the remained size (<tt>String.valueOf(getImageRemSize() + "MB")</tt>)
	 * for example. To stress the text user may include <tt><b> ... </b></tt> tags in it, so the 
	 * resulted text will be bold
	 * @return The formatted string.
	 */
	public final String getFormattedString(int stringId, String replaceStr, String sizeString)
	{
		// A null replaceStr means the placeholder {SIZE}. For example, "Need {SIZE} free" with
		// sizeString "20MB" gives "Need 20MB free". Every occurrence is replaced.
		String str = getString(stringId).replace((replaceStr == null)? "{SIZE}" : replaceStr, sizeString);
			
		return str;
	}		
		
	//////////////////////////////////////////////////////////////////////////
	// LICENSE CHECK SECTION - BEGIN
	//////////////////////////////////////////////////////////////////////////
	
	/** Show the progress dialog with the "checking license" message **/
	void showProgress()
	{
		// Created once and reused on later calls. It cannot be cancelled, so key presses go to
		// ProgressKeyListener.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new ProgressKeyListener(this));
		}
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		int messageId = getStringId("CHECKING_LICENSE");
		// getString(0) would throw, so a missing CHECKING_LICENSE resource gives a dialog with no
		// message instead.
		progressDialog.setMessage(messageId == 0 ? null : instance.getResources().getString(messageId));
		progressDialog.show();
	}
		
	/** Hide the progress dialog **/
	private void hideProgress()
	{
		// Make operation on the UI thread
		runOnUiThread(new DismissProgressTask(this));
	}	
	
	/**
	 * Invoked on focus loss. Exits the application.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	public void onPause()
	{
		exitApp();
	}
	
	/**
	 * Intercept the KEY_BACK events: exits the DRM application instead of
	 * only finishing the activity.
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			exitApp();
		}
      
		return super.onKeyDown(keyCode, msg);
	}	

	/** 
	 * <p>The working logic:
	 * <ul>
	 * 	<li>First launch: begin the license check in a new thread.
	 * 	<li>Subsequent launches: finish the activity.
	 * </ul></p>
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
			// firstLaunch is static, so it survives recreation of the activity within the process.
			// Only one license thread ever starts, and later instances finish at once.
			if (firstLaunch == true)
			{
				// Perform the DRM work
				new Thread(this).start();
				
				firstLaunch = false;
			}
			else
			{
				finish();
			}
	}
	
	/**
	 * The logic is following:
	 * <ul>
	 * <li>Call {@link LicenseChecker#checkSavedLicense()}; if it yields FALSE, call
	 * {@link LicenseChecker#verifyLicense()} and, on success, {@link LicenseChecker#saveLicense()};
	 * <li>Not licensed: fetch the license status, show the license info layout and keep
	 * the thread waiting;
	 * <li>Licensed: start the Start activity and finish this one.
	 * </ul>
	 */
	public void run()
	{
		// Gives this worker thread a Looper. prepare() may run only once per thread, which holds
		// because run() starts on a fresh Thread, once per process.
		Looper.prepare();
		// The dialog is a view, so it is shown from the UI thread and not from this worker thread.
		runOnUiThread(new ShowCheckingTask(this));
		
		// A saved license skips verification, and only a fresh successful verification is saved.
		licensed = licenseChecker.checkSavedLicense();

		if (!licensed)
		{
			licensed = licenseChecker.verifyLicense();

			if (licensed)
			{
				licenseChecker.saveLicense();
			}
		}

		// If there is no valid license, show the license info and wait
		if (!licensed)
		{
			// Stored in the field before the info layout is posted to the UI thread.
			licenseStatus = licenseChecker.getLicenseStatus(); // The status

			int layoutId = getResources().getIdentifier("gloftdrm_layout_license_info", "layout", getPackageName());

			// Create the buttons list. Use the array
			buttons = new ArrayList<Button>();
			// Before this point getButtons() returns null, and on the licensed path it stays null.
			buttons.clear();
			
			getApplicationContext();

			runOnUiThread(new LicenseInfoTask(this, layoutId));
			
			hideProgress();
			
			// Never exits, so without a license the thread never reaches the Start launch below.
			// The app then ends only through exitApp(), from the back key or onPause().
			while (true)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e) {}
			}
		}

		hideProgress(); 

		Intent myIntent = new Intent();
		// The Start activity must sit directly under the application package name, e.g.
		// "<package>.Start".
		myIntent.setClassName(SolsatraDRM.instance.getPackageName(), SolsatraDRM.instance.getPackageName() + "." + "Start");
		SolsatraDRM.instance.startActivity(myIntent);
		SolsatraDRM.instance.finish();
	}

	//////////////////////////////////////////////////////////////////////////
	// LICENSE CHECK SECTION - END
	//////////////////////////////////////////////////////////////////////////
}
