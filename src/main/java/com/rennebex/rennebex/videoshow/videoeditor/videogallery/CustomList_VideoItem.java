/*
 * Holds one gallery entry, either a video file path with a status flag or a wrapped arbitrary
 * object; AdapterVideoItem reads url for the thumbnail, name, size and the returned selection.
 */
package com.rennebex.rennebex.videoshow.videoeditor.videogallery;

public class CustomList_VideoItem
{
	public String		url		= null;
	public boolean		status	= false;

	Object				obj;
	boolean				flag;

	public CustomList_VideoItem(Object obj, boolean flag) {
		this.obj = obj;
		this.flag = flag;
	}

	public CustomList_VideoItem(String url, boolean status, boolean flag) {
		this.url = url;
		this.status = status;
		this.flag = flag;
	}

	public boolean getFlag() {
		return flag;
	}

	public Object getObj() {
		return this.obj;
	}
}
