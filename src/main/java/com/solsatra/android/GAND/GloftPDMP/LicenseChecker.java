package com.solsatra.android.GAND.GloftPDMP;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsatra.android.wrapper.GameContext;

import support.util.metadata.MetaDataReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Checks this product's licence on this device: a licence saved on the device, else the answer
 * of the licence server named by the LICENSE-SERVER meta-data.
 */
public class LicenseChecker
{
	public static final int STATUS_NOT_CHECKED = 0;
	/** The server answered that this device holds no licence for the product. */
	public static final int STATUS_REFUSED = 1;
	/** The server could not be reached. */
	public static final int STATUS_UNREACHABLE = 2;
	/** The server gave an answer that is neither a licence nor a refusal. */
	public static final int STATUS_BAD_ANSWER = 3;

	/** The string resource of each status's message, by status. */
	static final String[] STATUS_MESSAGES = { "LICENSE_NOT_CHECKED", "LICENSE_REFUSED", "LICENSE_UNREACHABLE", "LICENSE_BAD_ANSWER" };

	public static String productId;
	public static String igpCode;

	private final SharedPreferences saved;
	private final String deviceId;
	String serverUrl;
	private String licence = null;
	private int status = STATUS_NOT_CHECKED;

	public LicenseChecker(Context context)
	{
		saved = context.getSharedPreferences("license", Context.MODE_PRIVATE);
		String id = GameContext.getDeviceId();
		deviceId = (id.length() > 0) ? id : GameContext.getAndroidId();
		serverUrl = MetaDataReader.getValue(context, "LICENSE-SERVER");
	}

	/** @return true when a licence saved earlier is for this device and this product. */
	public boolean checkSavedLicense()
	{
		return saved.getString("licence", null) != null
				&& deviceId.equals(saved.getString("device", null))
				&& String.valueOf(productId).equals(saved.getString("product", null));
	}

	/** Asks the licence server; true when it grants the licence, else getLicenseStatus() tells why. */
	public boolean verifyLicense()
	{
		try
		{
			URL url = new URL(serverUrl + "?product=" + URLEncoder.encode(String.valueOf(productId), "UTF-8")
					+ "&igp=" + URLEncoder.encode(String.valueOf(igpCode), "UTF-8")
					+ "&device=" + URLEncoder.encode(deviceId, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
			{
				status = STATUS_REFUSED;
				return false;
			}
			String answer = (code == HttpURLConnection.HTTP_OK) ? read(connection.getInputStream()) : "";
			connection.disconnect();
			if (answer.length() == 0)
			{
				status = STATUS_BAD_ANSWER;
				return false;
			}
			licence = answer;
			return true;
		}
		catch (IOException e)
		{
			status = STATUS_UNREACHABLE;
			return false;
		}
	}

	/** Keeps the licence that verifyLicense() got, for this device and product. */
	public void saveLicense()
	{
		saved.edit().putString("licence", licence).putString("device", deviceId).putString("product", String.valueOf(productId)).commit();
	}

	public int getLicenseStatus()
	{
		return status;
	}

	private static String read(InputStream in) throws IOException
	{
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[512];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			text.append(new String(buffer, 0, n, "UTF-8"));
		}
		in.close();
		return text.toString().trim();
	}
}
