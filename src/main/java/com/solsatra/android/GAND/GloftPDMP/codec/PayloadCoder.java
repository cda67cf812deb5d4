package com.solsatra.android.GAND.GloftPDMP.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The encoding of the promotions page's data= parameter (enc=1): the query's UTF-8 bytes in
 * URL-safe Base64 without padding, so the value needs no further escaping in the address.
 */
public final class PayloadCoder
{
	public static String encode(String query)
	{
		return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
