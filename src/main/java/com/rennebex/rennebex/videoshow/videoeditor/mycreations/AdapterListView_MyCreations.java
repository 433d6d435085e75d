/*
 * Renders one list row per saved video, showing the file name, a readable size and a Glide
 * thumbnail, and wires delete, play and share buttons for that row. Row views are reused through a
 * ViewHolder stored as the view's tag. Thumbnails are square, with a side of a third of the
 * screen's shorter side, measured once in the constructor. The buttons get listeners only when the
 * context is ActivityMyCreations, whose static deleteVideo method and activityContext field they
 * use. Share stores the path in shareFileName, then shareVideo posts a task that turns the path
 * into a MediaStore content URI and opens a chooser.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rennebex.rennebex.videoshow.videoeditor.ActivityVideoPlayer;
import com.rennebex.rennebex.videoshow.videoeditor.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class AdapterListView_MyCreations extends ArrayAdapter<MyCreationsMediaModel> {
    ArrayList<MyCreationsMediaModel> listOfVideos;
    LayoutInflater inflator;
    Context con;
    /**
     * Shorter side of the screen in pixels, from getDimension; rows use h / 3 for the thumbnail
     * side.
     */
    int h;
    /**
     * Written by the share button just before shareVideo runs; the posted task reads it later, so
     * a second share tap before the task runs replaces the path.
     */
    String shareFileName;

    public AdapterListView_MyCreations(Context context, int textViewResourceId, ArrayList<MyCreationsMediaModel> objects) {
        super(context, textViewResourceId, objects);

        this.listOfVideos = objects;
        this.con = context;
        this.inflator = LayoutInflater.from(con);
        // getDimension casts the context to Activity, so this adapter must be built with an
        // Activity and not an application context.
        this.h = getDimension();

    }



    public View getView(final int position, View convertView, ViewGroup parent) {

        System.gc();

        final ViewHolder holder;
        View vi = convertView;

        // A view is reused only if it is a LinearLayout that already carries a holder; any other
        // view, or none, gets a fresh row inflated. Both inflate branches bind the same child
        // views.
        if (convertView != null && convertView instanceof LinearLayout) {
            if (convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                vi = inflator.inflate(R.layout.adaptor_listview_my_creations, parent, false);
                holder = new ViewHolder();
                holder.videoName = (TextView) vi.findViewById(R.id.videoName);
                holder.videoSize = (TextView) vi.findViewById(R.id.videoSize);
                holder.iv = (ImageView) vi.findViewById(R.id.imageView1);
                // Example: a 1080 x 1920 screen gives h = 1080, so the thumbnail is 360 x 360
                // pixels.
                holder.iv.getLayoutParams().width = h / 3;
                holder.iv.getLayoutParams().height = h / 3;
                holder.imgDelete = (Button) vi.findViewById(R.id.delete_img);
                holder.imgShare = (Button) vi.findViewById(R.id.share_img);
                holder.imgPlay = (Button) vi.findViewById(R.id.play_img);
                vi.setTag(holder);
            }
        } else {
            vi = inflator.inflate(R.layout.adaptor_listview_my_creations, parent, false);
            holder = new ViewHolder();
            holder.videoName = (TextView) vi.findViewById(R.id.videoName);
            holder.videoSize = (TextView) vi.findViewById(R.id.videoSize);
            holder.iv = (ImageView) vi.findViewById(R.id.imageView1);
            holder.iv.getLayoutParams().width = h / 3;
            holder.iv.getLayoutParams().height = h / 3;
            holder.imgDelete = (Button) vi.findViewById(R.id.delete_img);
            holder.imgShare = (Button) vi.findViewById(R.id.share_img);
            holder.imgPlay = (Button) vi.findViewById(R.id.play_img);
            vi.setTag(holder);

        }
        // The size comes from the file on disk; File.length returns 0 for a missing file, which
        // shows "0 Byte". If an exception is thrown, the size reads "0 byte" but the name is left
        // unset, so a recycled row keeps its old name.
        try
        {
            File file = new File(listOfVideos.get(position).url);
            long length = file.length();
            holder.videoSize.setText(setBytes(length));
            holder.videoName.setText(file.getName());
        }
        catch (Exception e) {
            holder.videoSize.setText("0 byte");
        }
        // Glide loads the video path into the thumbnail and shows the backgroundvideo drawable
        // while loading and when loading fails.
        Glide.with(con)
                .load(listOfVideos.get(position).url.toString())
                .placeholder(R.drawable.backgroundvideo)
                .error(R.drawable.backgroundvideo)
                .into(holder.iv);

        // The listeners capture this position, so they are set again on every bind and always act
        // on the row currently shown.
        if (listOfVideos.size() > 0) {
            if (con instanceof ActivityMyCreations) {
                holder.imgDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Deletion, and any list refresh after it, are handled by
                        // ActivityMyCreations.
                        ActivityMyCreations.deleteVideo(listOfVideos.get(position).url);
                    }
                });

                holder.imgPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String fileName = listOfVideos.get(position).url;
                        // The player gets the file path under the "videofilename" extra and is
                        // started from the static activityContext, not from this adapter's
                        // context.
                        Intent intent = new Intent(ActivityMyCreations.activityContext, ActivityVideoPlayer.class);
                        intent.putExtra("videofilename", fileName);
                        ActivityMyCreations.activityContext.startActivity(intent);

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
        }
        System.gc();
        return vi;
    }

    /**
     * Finds the MediaStore video row whose _data matches filePath and returns "<external video
     * uri>/<_id>"; the share intent sends this instead of a file path. Returns null when no row
     * matches, and then nothing is shared.
     */
    public static String getVideoContentUriFromFilePath(Context con,String filePath)
    {
        ContentResolver contentResolver =con.getContentResolver();
        Uri videosUri = MediaStore.Video.Media.getContentUri("external");
        String idColumn = "_id";
        String dataColumn = "_data";
        Cursor cursor = contentResolver.query(videosUri, new String[]
                {idColumn}, dataColumn + " LIKE ?", new String[]{filePath}, null);
        int idIndex = cursor.getColumnIndex(idColumn);
        long videoId = cursor.moveToFirst() ? cursor.getLong(idIndex) : -1;
        cursor.close();
        String contentUri;
        if(videoId!=-1)
        {
             contentUri = videosUri.toString() + "/" + videoId;
        }
        else
        {
            contentUri=null;
        }

        return contentUri;
    }
    /**
     * Posts the share to the calling thread's Looper, so it runs after the click handler returns;
     * new Handler() needs a Looper on that thread. It stops silently when the path has no
     * MediaStore row, and it ignores ActivityNotFoundException.
     */
    public void shareVideo(){
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {

                String contentUri=getVideoContentUriFromFilePath(ActivityMyCreations.activityContext,shareFileName);
                if (contentUri == null) return;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "FlipVideo");
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));

                try {
                    ActivityMyCreations.activityContext.startActivity(Intent.createChooser(shareIntent, "Upload video via:"));
                } catch (ActivityNotFoundException ex) {

                }
            }
        });
    }

    /**
     * Returns the smaller of the display's width and height, so the value is the same in portrait
     * and landscape.
     */
    private int getDimension() {
        int h;
        Display display = ((Activity) (con)).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (size.x > size.y) {
            h = size.y;
        } else {
            h = size.x;
        }
        return h;
    }


    /**
     * Child views of one row, cached so getView does not call findViewById each time a view is
     * reused.
     */
    private class ViewHolder {
        private ImageView iv;
        private TextView videoName, videoSize;
        private Button imgDelete, imgPlay, imgShare;
    }


    /**
     * Rounds dp times density to the nearest pixel; for example, 15 dp at density 2.75 gives 41.25
     * + 0.5, which truncates to 41.
     */
    public int convertDpToPx(int input) {
        return (int) (input * con.getResources().getDisplayMetrics().density + 0.5f);

    }

    /**
     * Draws 1 or 2 until the value does not exceed the list size; with one item only 1 can come
     * back.
     */
    public int setIndex() {
        int index;

        do {
            index = new Random().nextInt(2) + 1;
        } while (listOfVideos.size() < index);
        return index;
    }

    /**
     * Uses binary units, 1 KB = 1024 bytes, with two decimals in the default locale; exact powers
     * print as "1 KB", "1 MB" or "1 GB". Examples: 500 gives "500 Byte", 1536 gives "1.50 KB",
     * 5242880 gives "5.00 MB".
     */
    public String setBytes(long values) {
        DecimalFormat dec = new DecimalFormat("0.00");
        if (values < 1024) {
            return values + " Byte";
        } else if (values >= 1024 && values < (1024 * 1024)) {
            if (values == 1024) {
                return "1 KB";
            } else {
                float value = (float) (values / 1024.0);
                String formatted = dec.format(value);
                return formatted + " KB";
            }
        } else if (values >= (1024 * 1024) && values < (1024 * 1024 * 1024)) {
            if (values == (1024 * 1024)) {
                return "1 MB";
            } else {
                float value = (float) (values / (1024.0 * 1024));
                String formatted = dec.format(value);
                return formatted + " MB";
            }
        } else {
            if (values == (1024 * 1024 * 1024)) {
                return "1 GB";
            } else {
                float value = (float) (values / (1024.0 * 1024 * 1024));
                String formatted = dec.format(value);
                return formatted + " GB";
            }
        }
    }
}
