/*
 * Builds the grid cells of the saved-videos screen; each cell shows the file name, a readable size
 * from setBytes and a Glide thumbnail of the video, plus delete, play and share buttons. The
 * buttons call back into ActivityMyCreations through its static members. Delete goes through its
 * confirmation dialog, play sends a view intent, and share opens a chooser with the video's
 * MediaStore content URI. Square thumbnails are sized from the shorter screen side, computed once
 * in the constructor.
 */
package com.rennebex.rennebex.videoshow.videoeditor.mycreations;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rennebex.rennebex.videoshow.videoeditor.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class AdapterGridView_MyCreations extends ArrayAdapter<MyCreationsMediaModel> {
	Context con;
	/**
	 * Shorter side of the screen in pixels, from getDimension, which requires con to be an
	 * Activity.
	 */
	int dimension;
	ArrayList<MyCreationsMediaModel> listOfVideos;
	LayoutInflater inflator;
	/**
	 * Path set by the share button just before shareVideo, whose posted task reads it when it
	 * runs.
	 */
	String shareFileName;
	public AdapterGridView_MyCreations(Context con, int resource, ArrayList<MyCreationsMediaModel> listOfVideos) {
		super(con, resource,listOfVideos);
		this.listOfVideos = listOfVideos;
		this.con = con;
		inflator=LayoutInflater.from(con);
		dimension = getDimension();
	}

	private class ViewHolder {
		TextView videoName,videoSize;
		ImageView iv ;
		Button imgDelete,imgShare,imgPlay;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) 
	{
		System.gc();
		final ViewHolder holder;
		// A recycled view is reused only if it is a LinearLayout carrying a holder; otherwise, or
		// when it has no tag, a fresh cell is inflated.
		if (convertView != null && convertView instanceof LinearLayout) {
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflator.inflate(R.layout.adapter_gridview_my_creations, parent, false);
				holder=new ViewHolder();
				holder.videoName=(TextView) convertView.findViewById(R.id.videoName);
				holder.videoSize=(TextView) convertView.findViewById(R.id.videoSize);
				holder.iv = (ImageView)convertView.findViewById(R.id.imageView1);
				// Half the shorter screen side minus 20 dp, so two square thumbnails fit across:
				// with a 1080 px side at density 3.0, 540 - 60 = 480 px.
				holder.iv.getLayoutParams().width = dimension / 2 - convertDpToPx(20);
				holder.iv.getLayoutParams().height = dimension / 2 - convertDpToPx(20);
				holder.imgDelete = (Button)convertView.findViewById(R.id.delete_img);
				holder.imgShare = (Button)convertView.findViewById(R.id.share_img);
				holder.imgPlay = (Button)convertView.findViewById(R.id.play_img);
				convertView.setTag(holder);
			}
		} else {
			convertView = inflator.inflate(R.layout.adapter_gridview_my_creations, parent, false);
			holder=new ViewHolder();
			holder.videoName=(TextView) convertView.findViewById(R.id.videoName);
			holder.videoSize=(TextView) convertView.findViewById(R.id.videoSize);
			holder.iv = (ImageView)convertView.findViewById(R.id.imageView1);
			holder.iv.getLayoutParams().width = dimension / 2 - convertDpToPx(20);
			holder.iv.getLayoutParams().height = dimension / 2 - convertDpToPx(20);
			holder.imgDelete = (Button)convertView.findViewById(R.id.delete_img);
			holder.imgShare = (Button)convertView.findViewById(R.id.share_img);
			holder.imgPlay = (Button)convertView.findViewById(R.id.play_img);
			convertView.setTag(holder);
		}
		// If building the File or reading its length throws, the size shows zero and the name
		// keeps whatever the cell held before.
		try{
		File videoFile = new File(listOfVideos.get(position).url);
		holder.videoSize.setText(setBytes(videoFile.length()));
		holder.videoName.setText(videoFile.getName());
		}catch(Exception ee){
			holder.videoSize.setText("0 byte");
		}
		// Glide loads a frame from the file path, showing the placeholder while it loads and on
		// error.
		Glide.with(con).load(listOfVideos.get(position).url.toString()).placeholder(R.drawable.backgroundvideo).error(R.drawable.backgroundvideo).into(holder.iv);
        // Buttons get listeners only when the host is ActivityMyCreations, since each listener
        // uses its static members; each listener captures this row's position.
        if(listOfVideos.size()>0&&con instanceof ActivityMyCreations){
        	holder.imgDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityMyCreations.deleteVideo(listOfVideos.get(position).url);
				}
			});
			
			holder.imgPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String pathURL = listOfVideos.get(position).url;
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(pathURL));
					i.setDataAndType(Uri.fromFile(new File(pathURL)), "video/*");
					ActivityMyCreations.activityContext.startActivity(i);
				}
			});
			holder.imgShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareFileName = listOfVideos.get(position).url;
					
					shareVideo();
				}
			});
        }
        System.gc();
        return convertView;
	}
	
	/**
	 * Looks up the MediaStore _ID by a LIKE match on the path, so % and _ in the path act as
	 * wildcards. The result is the content URI plus "/" and the id, or null when no row matches.
	 */
	public static String getVideoContentUriFromFilePath(Context context,String filePath) {
	      ContentResolver contentResolver = context.getContentResolver();
	 
	      Uri uri = MediaStore.Video.Media.getContentUri("external");
	      String[] projection = new String[] { MediaStore.Video.Media._ID };
	      String selection = MediaStore.Video.Media.DATA + " LIKE ?";
	      String[] selectionArgs = new String[] { filePath };
	 
	      Cursor cursor = contentResolver.query(uri, projection, selection,selectionArgs, null);
	      // Takes the _ID of the first matching row, or -1 when there is none.
	      long id = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(projection[0])) : -1;
	      cursor.close();
	 
	      if (id != -1) {
	         return uri.toString() + "/" + id;
	      }
	 
	      return null;
	   }
	public void shareVideo(){
		// Posting to a new Handler runs the share on the looper of the calling thread after the
		// current click finishes, so that thread must have a looper.
		new Handler().post(new Runnable(){
    		@Override
    		public void run(){
    			String path = getVideoContentUriFromFilePath(ActivityMyCreations.activityContext,shareFileName);
    			// Nothing is shared when no MediaStore row matches the path.
    			if (path == null) return;
    			Intent share = new Intent(Intent.ACTION_SEND);
    			share.putExtra(Intent.EXTRA_SUBJECT, "SquareVideo");
    			share.setType("video/mp4");
    			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
    			 
    			String chooserTitle = "Upload video via:";
    			// If no app can handle the chooser, the exception is caught and nothing happens.
    			try {
    				ActivityMyCreations.activityContext.startActivity(Intent.createChooser(share,chooserTitle));
    			} catch (ActivityNotFoundException e) {}
    		}
    	});
		
	}
	
	private int getDimension() {
		// get size of screen
		WindowManager wm = ((Activity)con).getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;
	    // Returns the shorter of width and height, so the size fits in either orientation.
	    if (width <= height) {
	    	return width;
	    }
	    return height;
	}

	
	public String setBytes(long latestVal) {
		DecimalFormat df = new DecimalFormat("0.00");
		String sizeAsString;
		// Units step by 1024; exact powers print as whole units and other values with two
		// decimals: 1023 gives 1023 Byte, 1024 gives 1 KB, 1536 gives 1.50 KB and 5242880 gives
		// 5.00 MB.
		if (latestVal < 1024L) {
			sizeAsString = latestVal + " Byte";
		} else if (latestVal < 1048576L) {
			if (latestVal == 1024L) {
				sizeAsString = "1 KB";
			} else {
				sizeAsString = df.format(((float) (latestVal / 1024.0))) + " KB";
			}
		} else if (latestVal < 1073741824L) {
			if (latestVal == 1048576L) {
				sizeAsString = "1 MB";
			} else {
				sizeAsString = df.format((float) (latestVal / 1048576.0)) + " MB";
			}
		} else {
			if (latestVal == 1073741824) {
				sizeAsString = "1 GB";
			} else {
				sizeAsString = df.format(((float) (latestVal / 1073741824.0))) + " GB";
			}
		}
		return sizeAsString;
	}

	/**
	 * Picks 1 or 2 at random, drawing again while the value exceeds the list size; with one video
	 * it always returns 1.
	 */
	public int setIndex(){
		 while (true) {
	    	  Random random = new Random();
	    	  int index = random.nextInt(2)+1;
	    	  if(listOfVideos.size() >= index)
	        	return index;
	      }
		
	}
	/**
	 * Takes dp and returns pixels, rounded to the nearest pixel, the same as
	 * ActivityMyCreations.convertDpToPx.
	 */
	public  int convertDpToPx(int input)
	{
		DisplayMetrics metrics = con.getResources().getDisplayMetrics();
		float logicalDensity = metrics.density;
		// At density 2.625, 20 dp gives 52.5 + 0.5 = 53.0, so 53 px.
		int px = (int) (input * logicalDensity + 0.5f);
		return px;
	}

}
