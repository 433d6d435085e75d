/*
 * Fills a two-column grid with one square thumbnail cell per video path, showing each file's name
 * and size. The constructor reconfigures the host activity's grid and back button, so those views
 * must exist before it runs. Tapping a cell stores its path in the static
 * ActivityVideoGallery.videoUri, sets RESULT_OK and finishes the activity, unless the file is
 * larger than 1.5 GiB.
 */
package com.rennebex.rennebex.videoshow.videoeditor.videogallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.rennebex.rennebex.videoshow.videoeditor.AppFlags;
import com.rennebex.rennebex.videoshow.videoeditor.R;

import java.io.File;
import java.util.List;

public class AdapterVideoItem extends ArrayAdapter<CustomList_VideoItem> {

	private ActivityVideoGallery					main;

	private List<CustomList_VideoItem>		mGalleryModelList;
	private int											mWidth;
	LayoutInflater	viewInflater;
	AdapterBucket	bucketAdapter;

	public AdapterVideoItem(ActivityVideoGallery main, int resource, List<CustomList_VideoItem> objects, AdapterBucket bucketAdapter) {
		super(main, resource, objects);
		ActivityVideoGallery.isBucketload = 2;
		this.mGalleryModelList = objects;
		this.main = main;
		this.bucketAdapter = bucketAdapter;
		viewInflater = LayoutInflater.from(this.main);
		// Two columns match the cell size computed in getView, which is half the screen width per
		// cell.
		this.main.imagegrid.setNumColumns(2);
		this.main.btnBack.setBackgroundResource(R.drawable.bucketback);
	}

	@Override
	public int getCount() {
		return mGalleryModelList.size();
	}

	public CustomList_VideoItem getItem(int i) {
		return mGalleryModelList.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(final int position, View view, ViewGroup parent) {

		final ViewHolder vh;

		if (view == null) {
			// Screen width is read only when a new cell is inflated; recycled cells use the last
			// stored value.
			mWidth = main.getResources().getDisplayMetrics().widthPixels;
			view = viewInflater.inflate(R.layout.video_gallery_item_adapter, parent, false);
			vh = new ViewHolder();
			vh.imageView = (ImageView) view.findViewById(R.id.imageViewFromMediaChooserGridItemRowView);
			vh.sizeTextView = (TextView) view.findViewById(R.id.txtSize);
			vh.nameTextView = (TextView) view.findViewById(R.id.txtName);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.imageView.getLayoutParams();
		// Each thumbnail is a square of half the screen width minus a 15 dp margin; for example,
		// 1080 px at density 3 gives 540 - 45 = 495 px.
		layoutParams.width = (mWidth / 2) - convertDpToPx(15);
		layoutParams.height = (mWidth / 2) - convertDpToPx(15);
		vh.imageView.setLayoutParams(layoutParams);

		try {
			// If the path can't be read or building the text throws, the size shows "0 byte" and
			// the name keeps whatever the recycled cell last showed.
			File file = new File(mGalleryModelList.get(position).url);
			vh.sizeTextView.setText(new AppFlags().setBytes(file.length()));
			vh.nameTextView.setText(file.getName());
		} catch (Exception e) {
			vh.sizeTextView.setText("0 byte");
		}


		Glide.with(main).load(mGalleryModelList.get(position).url.toString())
			.placeholder(R.drawable.backgroundvideo).error(R.drawable.backgroundvideo)
			.into(vh.imageView);

		vh.imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					File file = new File(mGalleryModelList.get(position).url);
					// Bytes are converted to GiB, so 2,000,000,000 bytes gives about 1.86 and is
					// rejected; if this check throws, the selection still goes ahead.
					double length = file.length() / (1024.0 * 1024 * 1024);

					// Reject videos larger than 1.5 GB
					if((float)length > 1.5)
					{
						Toast.makeText(main, "Video Size is too Large. Please select another Video.", Toast.LENGTH_LONG).show();
						return;
					}
				}
				catch (Exception ex)
				{

				}

				ActivityVideoGallery.videoUri = mGalleryModelList.get(position).url;
				main.setResult(Activity.RESULT_OK);
				main.finish();
			}
		});

		return view;
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 +
	 * 0.5 = 23.
	 */
	public int convertDpToPx(int input) {
		return (int) (0.5F + input * main.getResources().getDisplayMetrics().density);
	}

	class ViewHolder {
		TextView				nameTextView;
		ImageView	imageView;
		TextView	sizeTextView;
	}
}
