/*
 * Collects a response: strings are appended to a Vector and the newest is read back by
 * getLastString, while byte chunks are joined into one DataBuffer with running byte and chunk
 * counts.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import java.util.Vector;

public final class NetworkResponse
{
	private Vector strings;
	private long totalBytes;
	private int chunkCount;
	DataBuffer data;
	String userName;
	String version;
	String url;
	String contentType;
	long startTime;

	NetworkResponse()
	{
		this.strings = new Vector();

		this.totalBytes = 0L;
		this.chunkCount = 0;
		this.startTime = 0L;

		this.userName = "anonymous";

		this.version = "1";

		this.data = new DataBuffer();
	}

	public final void addString(String text) {
		this.strings.addElement(text);
	}

	/**
	 * chunk.bytes must be non-null. Each call reallocates and copies the whole buffer, and counts one
	 * chunk and its length.
	 */
	public final void appendData(DataBuffer chunk) {
		// With no bytes yet, the chunk is copied into a fresh array of its own length.
		if (this.data.bytes!= null) {
			int size = this.data.bytes.length;

			int newSize = size + chunk.bytes.length;

			byte[] old_data = new byte[size];

			System.arraycopy(this.data.bytes, 0, old_data, 0, size);

			this.data.bytes= new byte[newSize];
			System.arraycopy(old_data, 0, this.data.bytes, 0, size);
			System.arraycopy(chunk.bytes, 0, this.data.bytes, size, chunk.bytes.length);
		}
		else {
			this.data.bytes= new byte[chunk.bytes.length];
			System.arraycopy(chunk.bytes, 0, this.data.bytes, 0, chunk.bytes.length);
		}
		this.totalBytes += chunk.bytes.length;
		this.chunkCount += 1;
	}

	/**
	 * Throws NoSuchElementException when no string has been added, as Vector.lastElement does.
	 */
	public final String getLastString() {
		return (String)this.strings.lastElement();
	}
}
