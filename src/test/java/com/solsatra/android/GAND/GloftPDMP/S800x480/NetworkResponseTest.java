/*
 * Checks that NetworkResponse.appendData joins the bytes of each DataBuffer it receives, in order,
 * into its single data buffer.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class NetworkResponseTest
{
	@Test
	public void appendDataAppendsChunksIntoOneBuffer()
	{
		NetworkResponse response = new NetworkResponse();
		for (byte[] bytes : new byte[][] { { 1, 2 }, { 3 }, { 4, 5, 6 } })
		{
			DataBuffer chunk = new DataBuffer();
			// Each chunk is a fresh DataBuffer holding only its array.
			chunk.bytes = bytes;
			response.appendData(chunk);
		}
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, response.data.bytes);
	}
}
