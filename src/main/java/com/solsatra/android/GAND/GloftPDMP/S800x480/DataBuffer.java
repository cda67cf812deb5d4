package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * A block of bytes: a chunk of a reply, or the whole reply that NetworkResponse gathers.
 */
public final class DataBuffer
{
	/** The bytes; null while empty. */
	public byte[] bytes;
}
