/*
 * Holds the row views and position for one audio list row, stored as the row's tag.
 */
package com.rennebex.rennebex.videoshow.videoeditor.audiogallery;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder2 {
		ImageView imageview;
		TextView texttype,textsize;
		TextView textView;
	    int id;
	}
