package com.rennebex.rennebex.videoshow.videoeditor.audiogallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennebex.rennebex.videoshow.videoeditor.R;

/**
 * Rows are backed by ActivitySelectAudio: the count comes from its audioCursor, and the text comes
 * from its parallel arrays name, album and size, indexed by position.
 */
public class AudioListAdapter extends BaseAdapter {
	TextView audio_select_info,total_select_info;
	MediaMetadataRetriever mmr = new MediaMetadataRetriever();
	byte[] rawArt;
	Bitmap art;
	BitmapFactory.Options bfo = new BitmapFactory.Options();
	ActivitySelectAudio main;
	private LayoutInflater mInflater;

	
	
	public AudioListAdapter(ActivitySelectAudio main) {
		
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.main=main;
		mInflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The number of items in the list is the number of rows in the audio
	 * cursor.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		 // The row count follows the cursor, so name, album and size must each hold at least this
		 // many entries for getView to index them.
		 return main.audioCursor.getCount();
	}

	/**
	 * Since the data comes from an array, just returning the index is
	 * sufficent to get at the data. If we were using a more complex data
	 * structure, we would return whatever object represents one row in the
	 * list.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		
		return position;
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder2 holder;
		View row_view;
		

		/*
		 * The convertView argument is a recycled scrap view; reusing it
		 * avoids re-creating views too often.
		 */
		if (convertView == null) {
			
			// Create a new view
			holder = new ViewHolder2();
					
			row_view = mInflater.inflate(R.layout.adaptor_audio_list, null);
			
			
			holder.imageview = (ImageView) row_view.findViewById(R.id.icon);
			holder.textView = (TextView) row_view.findViewById(R.id.videoname);
			holder.texttype = (TextView) row_view.findViewById(R.id.videostype);
			holder.textsize = (TextView) row_view.findViewById(R.id.videosize);
			row_view.setTag(holder);
			System.gc();
				
		} else {
			row_view = convertView;
			
			/*
			 * The viewHolder allows us to avoid re-looking up view references Since
			 * views are recycled, these references will never change.
			 */
			holder = (ViewHolder2) row_view.getTag();
			
			
		}
		// Each bind overwrites the view ids with the current position, so a recycled row carries
		// the id of the position it last showed.
		holder.imageview.setId(position);
		holder.textView.setId(position);
		// The cursor is only positioned here; the row text below is read from the arrays, not from
		// the cursor.
		main.audioCursor.moveToPosition(position);
		
		holder.textView.setText(main.name[position]);
		// String concatenation turns the album entry into text, so a null entry is shown as
		// "null".
		holder.texttype.setText(""+main.album[position]);
		holder.textsize.setText(main.size[position]);
		holder.id = position;
		
		return row_view;
	}

	
}
