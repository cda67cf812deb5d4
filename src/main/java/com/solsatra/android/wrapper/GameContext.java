package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Static holder of the running activity (SolsatraDRM, then the game's Start) and of its device ids.
 */
public final class GameContext
{
	private static Context context;

	public static void setContext(Context c)
	{
		context = c;
	}

	/** @return The running context, or null when no activity has set it. */
	public static Context getContext()
	{
		return context;
	}

	public static Activity getActivity()
	{
		return (Activity) context;
	}

	/** @return The telephony device id, or "" where the device has none or it may not be read. */
	public static String getDeviceId()
	{
		try
		{
			String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return (id == null) ? "" : id;
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	public static String getAndroidId()
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id == null) ? "" : id;
	}
}
