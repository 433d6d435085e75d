/*
 * Shows MediaStore video folders as grid tiles, each with a square Glide thumbnail and the folder
 * name. Creating it sets ActivityVideoGallery.isBucketload to 1, sets two grid columns and gives
 * the back button the cancel icon. The context must be an ActivityVideoGallery, because the
 * back-button cast is unconditional. Tapping a tile queries that folder's videos into the
 * activity's videoCursor and replaces the grid's adapter with AdapterVideoItem, passing this
 * adapter along.
 */
package com.rennebex.rennebex.videoshow.videoeditor.videogallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rennebex.rennebex.videoshow.videoeditor.R;

import java.util.ArrayList;

public class AdapterBucket extends ArrayAdapter<CustomList_Bucket> {
    /**
     * Screen width in pixels; it is set whenever a row is inflated and then reused for every
     * tile's size.
     */
    private int mWidth;
    private Context mContext;
    private ArrayList<CustomList_Bucket> mBucketEntryList;
    LayoutInflater viewInflater;
    Context context;

    public AdapterBucket(Context context, int textViewResourceId, ArrayList<CustomList_Bucket> customList_BucketsImages, boolean arg3) {
        super(context, textViewResourceId,
                customList_BucketsImages);
        ActivityVideoGallery.isBucketload = 1;
        mBucketEntryList = customList_BucketsImages;
        mContext = context;
        viewInflater = LayoutInflater.from(mContext);
        this.context = context;
        // At least one folder is needed before the grid switches to two columns.
        if (mBucketEntryList.size() >= 1) {
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).imagegrid.setNumColumns(2);
            }
        }
        ((ActivityVideoGallery) mContext).btnBack.setBackgroundResource(R.drawable.cancel);
    }

    @Override
    public int getCount() {
        return mBucketEntryList.size();
    }

    @Override
    public CustomList_Bucket getItem(int position) {
        return mBucketEntryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        ImageView imageView;
        TextView nameTextView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        LinearLayout back;

        View vi = convertView;
        if (convertView != null && convertView instanceof LinearLayout) {
            if (convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
                // The tile's click target is the layout that contains the image.
                back = (LinearLayout) holder.imageView.getParent();
            } else {
                mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                vi = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView) vi.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
                holder.nameTextView = (TextView) vi.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                back = (LinearLayout) holder.imageView.getParent();
                vi.setTag(holder);
            }
        } else {
            mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            vi = viewInflater.inflate(R.layout.video_gallery_bucket_item_adapter, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) vi.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
            holder.nameTextView = (TextView) vi.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
            back = (LinearLayout) holder.imageView.getParent();
            vi.setTag(holder);
        }
        try {
            LinearLayout.LayoutParams image = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
            // Each side is half the screen width minus 15 dp. Example: at 1080 px and density 3,
            // 540 - 45 gives 495 px.
            image.width = mWidth / 2 - convertDpToPx(15);
            image.height = mWidth / 2 - convertDpToPx(15);
            holder.imageView.setLayoutParams(image);

            Glide.with(mContext)
                    .load(mBucketEntryList.get(position).bucketUrl.toString())
                    .placeholder(R.drawable.backgroundvideo)
                    .error(R.drawable.backgroundvideo)
                    .into(holder.imageView);
        } catch (Exception e) {
        }
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name view must be inside the clicked layout, or findViewById returns null
                // here.
                TextView bucketName = (TextView) v
                        .findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
                initPhoneImages(bucketName.getText().toString(),
                        mBucketEntryList.get(position).bucketId);
                if (mContext instanceof ActivityVideoGallery) {
                    ((ActivityVideoGallery) mContext).currentPath.setText(bucketName.getText().toString());
                }
            }
        });
        holder.nameTextView
                .setText(mBucketEntryList.get(position).bucketName);
        return vi;
    }

    /**
     * The folder name is bound as an argument and the numeric id is put into the query text, with
     * newest videos first. Any exception is printed and the grid is left unchanged.
     */
    private void initPhoneImages(String bucketName, int bucketID) {

        try {
            // the bucket name is passed as an argument so quotes in it cannot alter the query
            String selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? And " + MediaStore.Video.Media.BUCKET_ID + " = " + bucketID;
            String[] selectionArgs = {bucketName};
            String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,};
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).videoCursor = ((ActivityVideoGallery) mContext).getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
                        selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                setAdapter(((ActivityVideoGallery) mContext).videoCursor, bucketName, bucketID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one video item per row from its DATA path. With zero rows the folder grid stays in
     * place. The cursor is kept in the activity's videoCursor field.
     */
    private void setAdapter(Cursor videocursor, String bucketName, int bucketID) {
        if (videocursor.getCount() > 0) {
            int dataColumnIndex;
            ArrayList<CustomList_VideoItem> videoItems = new ArrayList<CustomList_VideoItem>();
            for (int i = 0; i < videocursor.getCount(); i++) {
                videocursor.moveToPosition(i);
                dataColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
                videoItems.add(new CustomList_VideoItem(videocursor.getString(dataColumnIndex).toString(), false, false));
            }
            if (mContext instanceof ActivityVideoGallery) {
                ((ActivityVideoGallery) mContext).mGridAdapterVideo = new AdapterVideoItem((ActivityVideoGallery) mContext, 0, videoItems, this);
                ((ActivityVideoGallery) mContext).imagegrid.setAdapter(((ActivityVideoGallery) mContext).mGridAdapterVideo);
            }
        }
    }

    /**
     * Rounds dp times density to the nearest pixel; 15 dp at density 3 gives 45.
     */
    public int convertDpToPx(int input) {
        return (int) (input * mContext.getResources().getDisplayMetrics().density + 0.5f);

    }
}
