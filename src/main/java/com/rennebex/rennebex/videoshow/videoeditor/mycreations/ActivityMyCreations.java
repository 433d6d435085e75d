/*
 * Shows the user's saved videos, found by a MediaStore query on their path, in one GridView that
 * works either as a two-column grid or as a one-column list, chosen by a setting that the toggle
 * button flips. Most state is static (the activity, grid, adapters, count and settings) so the
 * adapters can call deleteVideo and dataSetChanged without a reference. onCreate must run before
 * either of them, since listOfVideos reads activityContext and setting. Each refresh queries again
 * and builds a new adapter through dataSetChanged, which runs via the static handler after onStart
 * and after a deletion's media scan finishes, then restores the saved scroll position.
 */
package com.rennebex.rennebex.videoshow.videoeditor.mycreations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rennebex.rennebex.videoshow.videoeditor.ActivityMainLauncher;
import com.rennebex.rennebex.videoshow.videoeditor.AppFlags;
import com.rennebex.rennebex.videoshow.videoeditor.R;
import com.rennebex.rennebex.videoshow.videoeditor.Settings;

import java.util.ArrayList;

public class ActivityMyCreations extends Activity 
{
	private AdView adView;
	Button btnBackCreate;
	Button btnGrid_ListView;
	
	public static ActivityMyCreations activityContext;
	/**
	 * Of these columns, listOfVideos reads only DATA.
	 */
	static String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN};
	/**
	 * Number of videos last found; listOfVideos sets it from the cursor and callers then set it
	 * again from the list size, and it drives the empty view and which adapter is built.
	 */
	static int count;
	static GridView videolist;
	public static AdapterGridView_MyCreations videoAdapter;
	public static AdapterListView_MyCreations videoAdapterList;
	int currentListItemPosition=0;
	/**
	 * First visible row saved by deleteVideo so dataSetChanged can scroll back to it after the
	 * rebuild; it stays 0 until a deletion starts.
	 */
	public static int listFirstPos;
	Dialog dialog;
	static Settings	setting;
	static LinearLayout emptyLayout;
	// 1 = list view, 2 = grid view
	static int viewType = 2;
	boolean refView = false;
	/**
	 * Worker threads send an empty message here instead of touching views; the message number is
	 * ignored and every message causes a full rebuild through dataSetChanged.
	 */
	static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	dataSetChanged();
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creations);
		
		// Both static fields must be set before init_phone_video_grid below, because listOfVideos
		// uses activityContext for the loader and setting to store the count.
		setting = Settings.getSettings(this);
		activityContext = this;
		refView = false;
		// Ads are set up only when the purchase flag is false; when it is true, adView stays null
		// and the lifecycle methods skip it.
		if(!setting.getPurchaseFlag()){
		if(ActivityMainLauncher.interstitial!=null&&ActivityMainLauncher.interstitial.isLoaded()){
			ActivityMainLauncher.interstitial.show();
		}
		adView = (AdView)this.findViewById(R.id.mainadView);
        
		if(AppFlags.isOnline(this))
		{
			adView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		else
		{
	      adView.setVisibility(View.GONE);
		}}
		
		btnBackCreate = (Button)findViewById(R.id.btnFinish);
		btnGrid_ListView = (Button)findViewById(R.id.btnView);
		// The saved view type picks both the button icon and which adapter init_phone_video_grid
		// builds; a value other than 1 or 2 leaves the grid hidden.
		viewType = setting.getViewType();
		if (setting.getViewType() == 1) {
			btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
		}else if (setting.getViewType() == 2) {
			btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
		}
		
		emptyLayout = (LinearLayout) findViewById(R.id.emptyView);
		this.init_phone_video_grid();
		// This only shows the empty layout; dataSetChanged hides it again once videos appear.
		if(count<1){
			emptyLayout.setVisibility(View.VISIBLE);
		}		
		btnGrid_ListView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the saved type between the two values, then rebuilds the adapter from a
				// fresh query; with no videos the icon changes but the hidden grid is left as it
				// is.
				if (setting.getViewType() == 1) {
					setting.setViewType(2);
					btnGrid_ListView.setBackgroundResource(R.drawable.gridviewicon);
				}else if (setting.getViewType() == 2) {
					setting.setViewType(1);
					btnGrid_ListView.setBackgroundResource(R.drawable.listviewicon);
				}
				viewType = setting.getViewType();
				ArrayList<MyCreationsMediaModel> listOfVideos = listOfVideos();
				if (count > 0 && viewType == 2) {
					videoAdapter = new AdapterGridView_MyCreations(ActivityMyCreations.this, R.layout.adapter_gridview_my_creations, listOfVideos);
					videolist.setNumColumns(2);
					videolist.setAdapter(videoAdapter);
				} else if (count > 0 && viewType == 1) {
					videoAdapterList = new AdapterListView_MyCreations(ActivityMyCreations.this, R.layout.adaptor_listview_my_creations, listOfVideos);
					videolist.setNumColumns(1);
					videolist.setAdapter(videoAdapterList);
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		 
        // The thread only posts to the handler, so the query and view rebuild in dataSetChanged
        // run on the handler's thread, each time the activity starts.
        new Thread(new Runnable()
        { 
            @Override
            public void run() {
            	handler.sendEmptyMessage(0);
            }}).start();
	}
	
	//Show loaded videos on grid list views
	private void init_phone_video_grid() {
		System.gc();
		@SuppressWarnings("static-access")
		ArrayList<MyCreationsMediaModel> listOfVideos = listOfVideos();
		// Overwrites the cursor count that listOfVideos stored with the size of the built list.
		count = listOfVideos.size();
		videolist = (GridView) findViewById(R.id.simpleListview);	
		videolist.setVisibility(View.VISIBLE);
		if (count > 0 && viewType == 2) {
			videoAdapter = new AdapterGridView_MyCreations(ActivityMyCreations.this, R.layout.adapter_gridview_my_creations, listOfVideos);
			videolist.setNumColumns(2);
			videolist.setAdapter(videoAdapter);
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreations(ActivityMyCreations.this, R.layout.adaptor_listview_my_creations, listOfVideos);
			videolist.setNumColumns(1);
			videolist.setAdapter(videoAdapterList);
		} else {
			videolist.setVisibility(View.GONE);
		}
		videolist.setFastScrollEnabled(true);
		
	}
	
	public static ArrayList<MyCreationsMediaModel> listOfVideos() {
		System.gc();
		// Selects rows whose path contains the pattern (with % and _ acting as LIKE wildcards) and
		// whose size is above zero, newest DATE_TAKEN first; loadInBackground runs the query on
		// the calling thread.
		Cursor cursor = new CursorLoader(activityContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "_data like ? AND _size > ?", new String[] { "%CE_SquareVideoMaker%", "0" }, MediaStore.Video.Media.DATE_TAKEN + " DESC").loadInBackground();
		ArrayList<MyCreationsMediaModel> tempListOfVideos = new ArrayList<MyCreationsMediaModel>();
		if (cursor != null) {
			count = cursor.getCount();
			// Every query also stores the number of matching rows in the settings.
			setting.setVideoCount(count);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					int videoIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
					// Each model gets only the file path and false, added in the cursor's order.
					tempListOfVideos.add(new MyCreationsMediaModel(cursor.getString(videoIndex).toString(),false));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return tempListOfVideos;
	}
	
	public static void deleteVideo(final String fileToDelete)
	{
		// Saved before the dialog so the refresh after the deletion returns to the same place in
		// the grid.
		listFirstPos = videolist.getFirstVisiblePosition();
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setTitle("Delete");
		builder.setMessage("Do you want to delete this video?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the MediaStore row first, then scans the path on a worker thread; the
				// refresh is sent only from the scan callback, so the list is rebuilt once the
				// scan completes.
				deleteFileFromSDCard(fileToDelete);
				 new Thread(new Runnable()
				    { 
				        @Override
				        public void run() {
				        	MediaScannerConnection.scanFile(activityContext.getApplicationContext(),new String[] {  fileToDelete}, null, new MediaScannerConnection.OnScanCompletedListener() {
				        		@Override
				        		public void onScanCompleted(String path, Uri uri) {
				        			handler.sendEmptyMessage(0);
				        		}
				        	});
				        }}).start();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.create().show();
	}

	public static void dataSetChanged() {
		ArrayList<MyCreationsMediaModel> listOfVideos = listOfVideos();
		count = listOfVideos.size();
		
		// The empty layout is toggled only when its shown state disagrees with the new count.
		if(emptyLayout.isShown() && count > 0){
			emptyLayout.setVisibility(View.GONE);
		}else if(!emptyLayout.isShown() && count < 1){
			emptyLayout.setVisibility(View.VISIBLE);
				}
		
		videolist.setVisibility(View.VISIBLE);

		// A new adapter holding the freshly queried list replaces the old one on every refresh,
		// chosen by the current viewType.
		if (count > 0 && viewType == 2) {
			videoAdapter = new AdapterGridView_MyCreations(activityContext, R.layout.adapter_gridview_my_creations, listOfVideos);
			videolist.setNumColumns(2);
			videoAdapter.notifyDataSetChanged();
			videolist.setAdapter(videoAdapter);
		} else if (count > 0 && viewType == 1) {
			videoAdapterList = new AdapterListView_MyCreations(activityContext, R.layout.adaptor_listview_my_creations, listOfVideos);
			videolist.setNumColumns(1);
			videoAdapterList.notifyDataSetChanged();
			videolist.setAdapter(videoAdapterList);
		} else {
			videolist.setVisibility(View.GONE);
		}
		// Restores the position saved by deleteVideo; after a refresh not caused by a deletion it
		// reuses whatever was saved last.
		videolist.setSelection(listFirstPos);
	
	}

	
	
	@Override
	protected void onStop(){
		super.onStop();
	
	}
	
	/**
	 * Deletes the MediaStore row whose DATA column equals the path exactly, unlike the LIKE match
	 * used by the queries.
	 */
	private static void deleteFileFromSDCard(String path) 
	{
	    activityContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] { path });
	}
	
	public void actFinish(View v)
	{
		finish();
	}

	@Override
	protected void onPause()
	{
		// adView is null when the purchase flag skipped ad setup, hence the null checks here and
		// in onResume and onDestroy.
		if(this.adView != null)
		{
			this.adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(this.adView != null)
		{
			this.adView.resume();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy()
	{
		if(this.adView != null)
		{
			this.adView.destroy();
		}
		super.onDestroy();
	}
	
	public static int convertDpToPx(int input)
	{
		DisplayMetrics metrics = activityContext.getResources().getDisplayMetrics();
		float logicalDensity = metrics.density;
		// Adds 0.5 before truncating so the result rounds: at density 2.0, 15 dp gives 30.5,
		// truncated to 30; at 1.5, 15 dp gives 23.0, so 23.
		int px = (int) (input * logicalDensity + 0.5f);
		return px;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
