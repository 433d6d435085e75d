/*
 * Describes one bucket entry by id, name and URL, or wraps an arbitrary object; identity depends
 * only on bucketId.
 */
package com.rennebex.rennebex.videoshow.videoeditor.videogallery;

public class CustomList_Bucket
{
	public int		bucketId;
	public String	bucketName	= null;
	public String	bucketUrl	= null;

	Object			obj;
	boolean			flag;

	public CustomList_Bucket(Object obj, boolean flag) {
		this.obj = obj;
		this.flag = flag;
	}

	public CustomList_Bucket(int bucketId, String bucketName, String bucketUrl, boolean flag) {
		this.bucketId = bucketId;
		this.bucketName = ensureNotNull(bucketName);
		this.bucketUrl = bucketUrl;
		this.flag = flag;
	}

	public Object getObj() {
		return this.obj;
	}

	public boolean getFlag() {
		return flag;
	}

	/**
	 * Equality and hash use only bucketId, so every instance built with the object constructor has
	 * id 0 and equals the others.
	 */
	public int hashCode() {
		return this.bucketId;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CustomList_Bucket)) {
			return false;
		}
		return this.bucketId == ((CustomList_Bucket) obj).bucketId;
	}

	public static String ensureNotNull(String input) {
		return input == null ? "" : input;
	}
}
