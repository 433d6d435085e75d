/*
 * Exports a trimmed range of a video as a square MP4 on external storage, running as a foreground
 * IntentService. onHandleIntent reads the range, the squaring mode and the audio options from the
 * intent, measures the first frame and starts the recorder. It then starts an ImageGrabber thread
 * that decodes, scales and rotates frames into a bounded IPLBuffer. Meanwhile the service thread
 * takes each frame, squares it by padding or cropping, and records it. Audio follows the video,
 * either copied from the source over the same range or looped from a music file until it covers
 * the recorded length. Progress and cancellation pass through static AppFlags fields, and a
 * notification reports the result.
 */
package com.rennebex.rennebex.videoshow.videoeditor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.rennebex.rennebex.videoshow.videoeditor.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

/**
 * IntentService runs onHandleIntent on a single worker thread, so the export runs off the main
 * thread and later intents wait in its queue.
 */
public class ServiceVideoProcessing extends IntentService {

    /**
     * Length of the trimmed range in microseconds and the denominator of every progress
     * percentage. It is static, so the constructor zeroes it for each new instance.
     */
    static long totalVideoTime = 0;
    /**
     * Accumulates the range length. Because the constructor zeroes it, it ends up as max minus
     * min.
     */
    static long totalTime = 0;
    String fname;
    File dir;
    boolean flag = false;
    String inputVideoFile;
    String inputAudioFile;

    String inputAudioFileorignal;

    String outputVideoFile;

    public FFmpegFrameGrabber imageGrabber;

    public FFmpegFrameGrabber soundGrabber;

    String orignalaudioFile;

    public FFmpegFrameRecorder recorder;

    /**
     * Trim start and end. onHandleIntent multiplies them by 1000 so they compare with grabber
     * timestamps, which JavaCV gives in microseconds.
     */
    long min, max;
    /**
     * Offset from min of the last frame written, read for progress. In the original-audio phase it
     * follows the audio grabber's position instead.
     */
    public static long processingFrame = 0;
    /**
     * musicPosition is the start point in the music track in milliseconds. dimension is the side
     * of the square output and the downscale target.
     */
    int musicPosition = 0, dimension = 540;
    boolean isOrignalSound;
    int imageWidth;
    int imageHeight;
    public static ServiceVideoProcessing serviceObject;
    /**
     * Source frame size from the first decoded frame. newH and newW hold the size frames are
     * scaled to before rotation.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;
    /**
     * Current progress percentage, truncated from the value rounded to one decimal.
     */
    static int inc = 0;
    /**
     * Intent value that chooses how frames are squared: 0 pads, 1 crops, 2 keeps the frame as
     * decoded.
     */
    int rotationDeg;
    /**
     * Rotation in degrees read from the file's metadata. It stays at 0 when the metadata can't be
     * read or parsed.
     */
    int orientation;
    int progressTemp = 0;
    /**
     * Highest progress seen so far. AppFlags.progressVal is updated only when a new value reaches
     * it.
     */
    int prevProgress = 0;
    IPLBuffer iplBuffer;
    Thread grabberThread;
    PowerManager.WakeLock wakeLock;
    /**
     * Background colour for padding, parsed by Color.parseColor. onHandleIntent replaces it with
     * the colorBack extra.
     */
    String colorFinal = "#000000";
    /**
     * Squared image for the current frame. cropSquareImage writes it as a side effect, while the
     * other modes assign it directly.
     */
    opencv_core.IplImage im = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android 8.0 and later need a notification channel, so that case goes through
        // startMyOwnForeground. Both branches call startForeground with the same id, so the
        // service stays in the foreground while exporting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Intent inotification = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    inotification, 0);
            Notification notification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Square Video")
                    .setContentText("Exporting Video...").getNotification();
            startForeground(4531, notification);
        }
        // The superclass queues the intent, and onHandleIntent later runs it on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent inotification = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, inotification, 0);
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Square Video")
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Square Video")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(4531,notification);
    }
    /**
     * Resets the static progress state, which outlives instances, and records this instance so
     * that serviceClose can reach it.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        serviceObject = this;
        inc = 0;
        AppFlags.vidProcess = 0;

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager manager =(PowerManager) getSystemService(Context.POWER_SERVICE);
        // A SCREEN_DIM_WAKE_LOCK keeps the CPU and a dimmed screen on for the export.
        // releaseResource releases it.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SquareVideo");
        if(!wakeLock.isHeld())
            wakeLock.acquire();

        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        // The video and audio paths are file paths handed straight to FFmpegFrameGrabber. A null
        // audioUri means no music track.
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        rotationDeg = intent.getIntExtra("rotation", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound",false);
        colorFinal = intent.getStringExtra("colorBack");
        OpenCVFrameConverter.ToIplImage converterImage = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath=inputVideoFile;
        min = intent.getLongExtra("min",0);
        max= intent.getLongExtra("max",0);
        // Example: extras of 2000 and 12000 become 2,000,000 and 12,000,000, a 10 s range in
        // microseconds.
        min = min*1000;
        max= max*1000;
        try {
            FFmpegFrameGrabber grabberForSize = new FFmpegFrameGrabber(inputVideoFile);
            grabberForSize.start();
            opencv_core.IplImage readImage = null;
            // Grabs until a frame converts to an image. Frames without an image, such as audio
            // packets, convert to null and are passed over.
            do{
                readImage = converterImage.convert(grabberForSize.grab());
            }while (readImage==null);
            if(readImage!=null)
            {
                oldH = readImage.height();
                oldW = readImage.width();
            }
            try {
                grabberForSize.stop();
                grabberForSize.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        garbageCollectMethod();
        // Only sources with a short side of at least 720 are scaled down so that side becomes
        // dimension. For example, 1080x1920 gives newW 540 and newH 1920*540/1080 = 960, and
        // 1920x1080 gives 960x540. Smaller or square sources keep their size.
        newH = oldH;
        newW = oldW;
        if (oldH>oldW && oldW>=720){
            newW = dimension;
            newH = (oldH*newW)/oldW;
        } else if(oldW>oldH && oldH>=720){
            newH = dimension;
            newW = (oldW*newH)/oldH;
        }
        // This must come before prepareRecorder, which reads the audio channel count from
        // soundGrabber.
        if(inputAudioFile != null){
            prepareSoundGrabber();
        }
        prepareRecorder();
        double timeMultiplier;
        try {
            // String.format uses the default locale. Where the decimal separator is a comma, "1,0"
            // fails to parse, and the catch falls back to 1. Either way the multiplier is 1, so
            // totalTime becomes max minus min.
            timeMultiplier = Double.parseDouble(String.format("%.1f", 1.0));
        }catch (Exception e){
            timeMultiplier = 1;
        }
        if (timeMultiplier<0){
            totalTime = ((long) (-timeMultiplier*(max-min)+totalTime));
        } else {
            totalTime = ((long) ((max-min)/timeMultiplier+totalTime));
        }
        totalVideoTime = totalTime;
        // Reads the rotation tag again. Any failure, including a missing tag that makes parseShort
        // throw, leaves the value prepareRecorder already set.
        if(Build.VERSION.SDK_INT>=17) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();
                orientation = Short.parseShort(videoRotation);
            }catch (Exception e){}
        }
        // The grabber thread fills iplBuffer on its own. The short sleep lets it open the file and
        // queue the first frames before take() is first called.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        /*Giving time for imagegrabber to buffer*/
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {}

        long m = min;
        IplImageWithInfo imageWithInfo = null;
        int co=0;

        // m holds the absolute source timestamp (incCounter) of the last item taken. The loop ends
        // once an item at or past max arrives, after ten null markers in a row, or on cancel.
        while ( ((m<max))&&(!(AppFlags.isVideoDeleteConversionProgress)) ){
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {}
            try{
                im = null;
                imageWithInfo = iplBuffer.get();
                // A null image is the grabber's marker for a failed grab. Ten in a row end the
                // loop, and the grabber gives up at the same count, so neither side waits forever.
                // One counted at max is the marker the grabber leaves when it fails for good.
                if(imageWithInfo.iplImages==null){
                    co++;
                    if(co>=10){
                        break;
                    }
                    m = imageWithInfo.incCounter;
                } else {
                    /*Image grabbed,reset counter*/
                    co=0;
                    m = imageWithInfo.incCounter;
                    // The frame's offset from min becomes its output timestamp, so the output
                    // starts near zero.
                    recorder.setTimestamp(imageWithInfo.timeStamp);
                    // rotationDeg selects the squaring. Mode 2 records the decoded, rotated frame
                    // unchanged. Mode 1 centre-crops it through cropSquareImage, which leaves the
                    // result in im. Mode 0 pads it to a colorFinal square scaled to dimension by
                    // dimension.
                    switch (rotationDeg){
                        case 2:
                            im = imageWithInfo.iplImages;
                            break;
                        case 1:
                            cropSquareImage(imageWithInfo.iplImages);
                            break;
                        case 0:
                            im = imageWithInfo.iplImages;
                            im = createSquaredBitmap(im,dimension,dimension);
                            break;
                    }
                    recorder.record(converterImage.convert(im));
                    imageWithInfo.iplImages.release();
                    im.release();
                    /*Calculating current processing frame*/
                    processingFrame = imageWithInfo.timeStamp;
                }
                // Example: with totalVideoTime 10,000,000 and a frame at 2,496,000, progress is
                // 24.96. It rounds to 24.96 → "25.0", so inc becomes 25, where plain truncation
                // would give 24.
                double progress = (processingFrame*100.0/(totalVideoTime));
                double rounded;
                try { rounded = Double.parseDouble(String.format("%.1f", progress)); }
                catch (Exception e) { rounded = (int) progress; }
                progress = rounded;
                AppFlags.vidProcess = 0;
                inc = (int) progress;
                // This keeps the published progress from going down. Once the bump below raises
                // prevProgress, lower real values are not published until progress catches up.
                if(prevProgress<=inc){
                    AppFlags.progressVal = inc;
                    prevProgress = inc;
                }
                progressTemp++;
                // Every 50 frames, bump the progress by one while it is still below 8
                if( progressTemp==50 ){
                    if((prevProgress<8)&&(inc<8)){
                        prevProgress++;
                        inc = prevProgress;
                    }
                    progressTemp=0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                garbageCollectMethod();
            } catch (FrameRecorder.Exception e) {
                if(imageWithInfo.iplImages!=null)imageWithInfo.iplImages.release();
                e.printStackTrace();
                garbageCollectMethod();
            } finally {
                // inc % 8 is 0 on every frame while progress is under 1 percent, and again at 8,
                // 16, 24 and so on. A collection is requested on those iterations.
                if (inc % 8 == 0) {
                    garbageCollectMethod();
                }
            }
        }
        garbageCollectMethod();
        // Runs only when the source's own sound is kept and the export wasn't cancelled. A second
        // grabber re-reads the source from min, after all video is written, and copies its audio
        // packets.
        if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress){
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
            try {
                grabber.start();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            try {
                if (min > 0) {
                    grabber.setTimestamp(min);
                }
                // ts marks the end of the audio to copy: the grabber position after the seek
                // (about min) plus the recorder's timestamp (about the recorded video length).
                // Example: min 2 s with 8 s of video gives ts of about 10 s.
                long ts = (grabber.getTimestamp() + recorder.getTimestamp());
                long maxtimestamp = grabber.getLengthInTime();
                prevProgress =0;
                Frame audioFrame;
                do{
                    // Copying stops when the grabber passes ts, reaches the file length or a
                    // cancel is seen. It also stops when a grab throws, including a null frame,
                    // whose image access raises an exception caught below.
                    if ((!(grabber.getTimestamp()>ts))) {
                        if ((grabber.getTimestamp()<maxtimestamp)&&(!AppFlags.isVideoDeleteConversionProgress)) {
                            try {
                                audioFrame = grabber.grabFrame();
                                // Video frames from this grabber are read and dropped. Only frames
                                // without an image, the audio, reach the recorder.
                                if (audioFrame.image == null) {
                                    recorder.record(audioFrame);
                                    AppFlags.vidProcess = 1;
                                    // vidProcess 1 marks the audio phase in AppFlags. prevProgress
                                    // was reset to 0, so published progress restarts and measures
                                    // position past min against the same totalVideoTime.
                                    processingFrame = grabber.getTimestamp() - min;
                                    double progress = (processingFrame * 100.0 / (totalVideoTime));
                                    double rounded;
                                    try {
                                        rounded = Double.parseDouble(String.format("%.1f", progress));
                                    } catch (Exception e) {
                                        rounded = (int) progress;
                                    }
                                    progress = rounded;
                                    inc = (int) progress;
                                    if (prevProgress <= inc) {
                                        AppFlags.progressVal = inc;
                                        prevProgress = inc;
                                    }
                                }
                            } catch (Exception e) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }while (true);
                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            } catch (FrameGrabber.Exception e) {
            }
        }
        // Appends the music after the video, reopening and replaying the track until the copied
        // audio covers the recorded length. lastSavedframetime is that target,
        // lastSavedframetimeAudio is the audio copied so far, and audioTsTemp is where each pass
        // starts copying.
        if( inputAudioFile != null && !AppFlags.isVideoDeleteConversionProgress )
            try{
                int i = 0;
                long lastSavedframetime=0;
                long audioTsTemp=0;
                long audioFrameLengthInTime=0;
                long lastSavedframetimeAudio=0;
                boolean firstFrame = true;
                do{
                    // Reopen the music file on every pass so that it loops
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        }catch (FrameGrabber.Exception e){
                        }
                        prepareSoundGrabber();
                    }
                    // Skips to musicPosition (milliseconds times 1000) by grabbing and discarding
                    // frames. audioTsTemp ends at the timestamp where copying starts, and more
                    // than ten null frames in a row stop the skip. With musicPosition 0,
                    // audioTsTemp stays 0.
                    if( musicPosition > 0 ) {
                        audioTsTemp = 0;
                        i = 0;
                        do{
                            if( musicPosition*1000 > audioTsTemp ) {
                                Frame audioFrame = soundGrabber.grabFrame();
                                audioTsTemp = soundGrabber.getTimestamp();
                                if( audioFrame != null ) {
                                    i=0;
                                }
                                else
                                if( ++i > 10 )
                                    break;
                            }
                            else
                                break;
                        }while(true);
                    }
                    // Set only on the first pass. The music length bounds every pass, and the
                    // recorder's timestamp at this point is the audio length to reach.
                    if( firstFrame ) {
                        audioFrameLengthInTime = soundGrabber.getLengthInTime();
                        lastSavedframetime = recorder.getTimestamp();
                        firstFrame = false;
                    }

                    for(i = 0; ; ){
                        // Example: 10 s of video, a 4 s track and musicPosition of 1 s. Each full
                        // pass copies from 1 s to the end, 3 s, so three passes save 9 s. The
                        // fourth pass copies while 9 + (t - 1) stays within 10 and stops near t =
                        // 2. The total then passes 10 s and ends the outer loop.
                        if( ((lastSavedframetimeAudio + soundGrabber.getTimestamp() - audioTsTemp)<=lastSavedframetime)&&(soundGrabber.getTimestamp()<audioFrameLengthInTime)&&(!AppFlags.isVideoDeleteConversionProgress) ) {
                            try {
                                Frame audioFrame = soundGrabber.grabFrame();
                                if(audioFrame.image == null){
                                    recorder.record(audioFrame);
                                }

                            } catch (FrameRecorder.Exception e) {
                                e.printStackTrace();
                                // A recorder or grabber failure calls releaseResource, which stops
                                // the recorder and resets AppFlags, and then ends this pass.
                                releaseResource();
                                break;
                            } catch (FrameGrabber.Exception e) {
                                e.printStackTrace();
                                releaseResource();
                                break;
                            } catch (Exception e) {
                                // Other exceptions, such as reading the image of a null frame, are
                                // counted over the whole pass, not in a row. The third one ends
                                // the pass.
                                i++;
                                if (i<=2) {
                                    continue;
                                } else
                                    break;
                            }
                        } else
                            break;
                    }
                    // Adds the span recorded in this pass, which excludes the skipped
                    // musicPosition lead-in. A pass that copied nothing (music position at the
                    // end, or cancel) ends the loop too.
                    lastSavedframetimeAudio = lastSavedframetimeAudio + (soundGrabber.getTimestamp() -  audioTsTemp);
                    if( lastSavedframetimeAudio > lastSavedframetime || soundGrabber.getTimestamp() <= audioTsTemp ) {
                        break;
                    }
                }while(true);
            }catch (FrameGrabber.Exception e){e.printStackTrace();}
        // On cancel, the partial output, whose path prepareRecorder stored in AppFlags.strname, is
        // removed from the media store and from disk.
        try{
            if( AppFlags.isVideoDeleteConversionProgress )
                deleteFileFromSDCard(AppFlags.strname);
        }catch (Exception e){}
        // Frees images the grabber thread queued that the export loop never took.
        if( (AppFlags.isVideoDeleteConversionProgress) ) {
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;
        try{
            scanMediaCard();
        }catch (Exception e){

        }
        String resultText;
        // The cancel flag is read here, before releaseResource clears it.
        if (AppFlags.isVideoDeleteConversionProgress){
            resultText = "Exporting video Cancel";
        } else {
            resultText = "Export Successful";
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Square Video")
                        .setContentText(resultText);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final int NOTIFICATION_ID = 1;
        // The first notify shows the result at once. The second replaces it under the same id,
        // adding auto-cancel and a tap target that opens ActivityMyCreations on top of
        // ActivityMainLauncher's parent stack.
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
        mBuilder.setContentText(resultText)
                .setProgress(0, 0, false);
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ActivityMyCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityMainLauncher.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
        // releaseResource stops the recorder, so the second scan sees the closed file, while the
        // first scan ran before it was closed.
        releaseResource();
        try{
            scanMediaCard();
        }catch (Exception e){
        }
    }
    /**
     * One queue item. A null iplImages is a marker for a grab that produced no image. timeStamp is
     * the offset from min that becomes the recorder timestamp. incCounter is the absolute source
     * timestamp the consumer compares with max.
     */
    private class IplImageWithInfo {
        opencv_core.IplImage iplImages;
        long timeStamp;
        long incCounter;
        public IplImageWithInfo(opencv_core.IplImage iplImages,long timeStamp,long incCounter) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.incCounter = incCounter;
        }
    }
    /**
     * A bounded hand-off between the grabber thread and the service thread. put blocks while
     * twelve items wait and take blocks while none do. Decoding therefore runs at most twelve
     * frames ahead of encoding, which limits how many native images are alive.
     */
    private class IPLBuffer{
        private static final int BUFFER_SIZE = 12;  // About 500ms of frames at 24fps

       private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo input) throws InterruptedException {
            queue.put(input);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }
        /**
         * Drains only the number of items present when it is called, releasing each non-null
         * image. It doesn't wait for more unless another thread takes items in the meantime.
         */
        public void releaseQueue(){
            int count = queue.size();
            for(short i =0; i< count ;i++){/*Release all data in Queue*/
                try {
                    IplImageWithInfo info = queue.take();
                    if (info.iplImages != null) {
                        info.iplImages.release();
                    }
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Producer that runs on grabberThread. It decodes the trimmed range, scales frames to newW by
     * newH, turns them by the metadata rotation and queues them with their timestamps. When a grab
     * yields no image it queues a null marker instead.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;
        public ImageGrabber(IPLBuffer iplBuffer){
            this.iplBuffer = iplBuffer;

        }

        @Override
        public void run() {
            OpenCVFrameConverter.ToIplImage converterImage = new OpenCVFrameConverter.ToIplImage();
            // Opens the shared imageGrabber field. A failure to open is only printed.
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Seeks to the trim start. A failed seek is ignored, and any frame decoded before min
            // then gets an offset clamped to 0 below.
            try {
                if (min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (Exception e) {
            }
            long m = min;
            long uTemp = m;
            Frame videoFrame;
            opencv_core.IplImage image;
            opencv_core.IplImage tempXY = null;
            opencv_core.IplImage grabimage;
            opencv_core.IplImage grabimageTempSize;
            int nullCounter = 0;
            // When the last frame put has a timestamp at or past max, this loop stops. The
            // consumer sees the same incCounter and stops as well.
            while ( (uTemp<max) && !(AppFlags.isVideoDeleteConversionProgress) )  {
                try {
                    try {
                        // A failing grab is retried once. A second failure reaches the outer catch,
                        // which queues an end marker and ends this thread.
                        videoFrame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        videoFrame = imageGrabber.grab();
                    }
                    // Audio frames leave nullCounter unchanged, so only a decoded image breaks a
                    // run of markers.
                    if((videoFrame==null) || (videoFrame.audioChannels >= 1)){
                        // Missing packets count towards giving up, audio packets are skipped
                        if (videoFrame==null){
                            nullCounter++;
                            iplBuffer.put(new IplImageWithInfo(null,0,uTemp));
                            if(nullCounter>=10){
                                break;
                            }
                        }
                        continue;
                    }
                    image = converterImage.convert(videoFrame);
                    // Scales down when onHandleIntent chose a smaller size, for example 1920x1080
                    // to 960x540. The scaled copy lives in tempXY.
                    if( (image != null) && ((oldH != newH) || (oldW != newW)) ) {
                        tempXY = opencv_core.IplImage.create(newW,newH,image.depth(),image.nChannels());
                        opencv_imgproc.cvResize(image, tempXY);
                        image = tempXY;
                    }
                    // m is the offset from min used as the output timestamp. A frame earlier than
                    // min gets 0.
                    uTemp = imageGrabber.getTimestamp();
                    m = uTemp - min;
                    if (m < 0) {
                        m = 0;
                    }
                    // A frame that converts to no image is marked and counted the same way as a
                    // null grab.
                    if (image == null) {
                        ++nullCounter;
                        iplBuffer.put(new IplImageWithInfo(null, 0, uTemp));
                        if ((nullCounter >= 10)) break;
                        continue;
                    }
                    nullCounter =0;
                    try {
                        // grabimage swaps width and height for the transpose. If allocation runs
                        // out of memory, it is retried once after a collection.
                        grabimage = opencv_core.IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                    }catch (OutOfMemoryError e){
                        garbageCollectMethod();
                        grabimage = opencv_core.IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                    }
                    opencv_core.cvTranspose(image, grabimage);
                    // A transpose followed by a flip about the y axis (code 1) turns the frame 90
                    // degrees clockwise. For orientation 270, the flip about the x axis (code 0)
                    // turns it 90 degrees counter-clockwise instead.
                    if(orientation!=270) {
                        opencv_core.cvFlip(grabimage, grabimage, 1);
                    }
                    else
                        opencv_core.cvFlip(grabimage, grabimage, 0);

                    // For 0 and 180, a second transpose restores the original width and height.
                    // With 0 a counter-clockwise turn cancels the first turn, and with 180 a
                    // second clockwise turn completes a half turn. The net result turns each frame
                    // clockwise by the orientation in degrees, and any other value gets one
                    // clockwise turn.
                    switch (orientation) {
                        case 0:
                        case 180:
                            try {
                                grabimageTempSize = opencv_core.IplImage.create(grabimage.height(), grabimage.width(), grabimage.depth(), grabimage.nChannels());
                            }catch (OutOfMemoryError e){
                                garbageCollectMethod();
                                grabimageTempSize = opencv_core.IplImage.create(grabimage.height(), grabimage.width(), grabimage.depth(), grabimage.nChannels());
                            }
                            opencv_core.cvTranspose(grabimage, grabimageTempSize);
                            if (orientation != 180) {
                                opencv_core.cvFlip(grabimageTempSize, grabimageTempSize, 0);
                            } else
                                opencv_core.cvFlip(grabimageTempSize, grabimageTempSize, 1);
                            // The queued item now owns its image, which the consumer or
                            // releaseQueue frees, so only the intermediate grabimage is released
                            // here.
                            iplBuffer.put(new IplImageWithInfo(grabimageTempSize, m, uTemp));
                            grabimage.release();
                            break;
                        default:
                            iplBuffer.put(new IplImageWithInfo(grabimage, m, uTemp));
                            break;
                    }

                    // The scaled copy is no longer needed once it has been transposed into
                    // grabimage.
                    if (tempXY != null) {
                        try {
                            tempXY.release();
                        } catch (Exception e) {
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    // A marker counted at max ends the export loop, which then finishes the file.
                    try {
                        iplBuffer.put(new IplImageWithInfo(null, 0, max));
                    } catch (InterruptedException ie) {}
                    break;
                } catch (InterruptedException e) {
                    // An interrupted put drops that frame, and the loop continues with the next
                    // grab.
                    e.printStackTrace();
                }
            }
            // Closes the decoder whichever way the loop ended.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        } // end of run method.
    }/*END OF IMAGEGRABBER CLASS*/

    /**
     * Creates the output path and a started square recorder. It opens its own grabber on the input
     * to read the original audio channel count and the first frame, and closes that grabber in
     * finally.
     */
    private void prepareRecorder() {

        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ "CE_SquareVideoMaker");

        if (!dir.exists())
            dir.mkdirs();

        // The millisecond clock gives exports started at different times different names.
        // AppFlags.strname keeps the path for the delete on cancel.
        outputVideoFile = dir.getAbsolutePath() + "/"+ "CE_Video_"+System.currentTimeMillis()+".mp4";
        AppFlags.strname = outputVideoFile;
        if(Build.VERSION.SDK_INT>=17) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                String videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                retriever.release();
                orientation = Short.parseShort(videoRotation);
            }catch (Exception e){}
        }

        opencv_core.IplImage readImage = null;
        OpenCVFrameConverter.ToIplImage converterImage = new OpenCVFrameConverter.ToIplImage();
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
        try {
            grabber.start();
            do{
                readImage = converterImage.convert(grabber.grab());
            }while (readImage==null);
            if(readImage!=null){
                if( (oldH != newH) || (oldW != newW) ) {
                    opencv_core.IplImage tempXY = opencv_core.IplImage.create(newW,newH,readImage.depth(),readImage.nChannels());
                    opencv_imgproc.cvResize(readImage, tempXY);
                }
            }
            // Width and height are both dimension, so the swapped orders below give the same
            // size.
            imageWidth = dimension;
            imageHeight = dimension;
            // The audio channel count comes from the music file when one is given, otherwise from
            // the source when its sound is kept. With neither, the recorder has no audio stream.
            if( (orientation==0) || (orientation==180) ) {
                if( inputAudioFile==null ){
                    if(isOrignalSound){
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                    }
                } else{
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }
            else {
                if( inputAudioFile==null ){
                    if(isOrignalSound){
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                    }
                } else{
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            }
            FFmpegLogCallback.set();
            // Encodes MPEG-4 Part 2 video into an MP4 container at 3,000,000 bits per second.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            // The frame rate from AppFlags is cast to int, so a fractional rate such as 29.97 is
            // truncated to 29. releaseResource later resets the shared value to 24.
            int frameRate = (int) AppFlags.frameValue;
            recorder.setFrameRate(frameRate);

            // Codec, format, bitrate and frame rate must be set before start, which opens the
            // output file.
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // Without a started recorder the export ends the way a cancel does.
            AppFlags.isVideoDeleteConversionProgress = true;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            AppFlags.isVideoDeleteConversionProgress = true;
        }
        finally {
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Opens the input for frame decoding on the grabber thread. A failure is only printed, and
     * imageGrabber keeps the unstarted object.
     */
    private void prepareImageGrabber(){
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends an export. It releases the wake lock and stops the music grabber. It also stops the
     * recorder, which writes the end of the MP4. It can run more than once per export, because the
     * music loop calls it on failure before the final call.
     */
    private void releaseResource(){
        try {
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
            if ((inputAudioFile != null) && (soundGrabber != null)) {
                soundGrabber.stop();
                soundGrabber.release();
            }
            garbageCollectMethod();
            try{
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) { }
        } catch (FrameGrabber.Exception e) { }
        // Resets the shared flags, so the next export starts with no cancel pending, a rate of 24
        // and the video phase marker.
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output so it shows up in MediaStore queries. The
     * callback runs when the scan finishes and clears the conversion flag again.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress = false;
                }
            });
        } catch (Exception ee) {
        }
    }
    /**
     * Opens the music file into soundGrabber. If start fails, soundGrabber still refers to the
     * unstarted grabber.
     */
    private void prepareSoundGrabber(){
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry point that stops the instance most recently constructed, as recorded in
     * serviceObject.
     */
    public static void serviceClose() {
        serviceObject.stopSelf();

    }

    /**
     * Deletes by path: first the MediaStore row whose DATA column equals filePath, then the file
     * itself. It then rescans the path on a new thread, so the media store drops any remaining
     * entry.
     */
    private void deleteFileFromSDCard(String filePath){

        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
        File file = new File(filePath);
        if (file != null){
            if (file.exists()){
                file.delete();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        }).start();
    }
    /**
     * Centre-crops to a square through an ROI, stores the copy in im and releases the input.
     * dimension / dimension is 1, so this compares w with h. Example: 960 x 540 gives a 540 x
     * 540 rect at x = 210.
     */
    void cropSquareImage(opencv_core.IplImage input){
        opencv_core.CvRect r = null;
        int w = 0,h = 0;
        if (input !=null) {
            w = input.width();
            h = input.height();
        }
        if(((float)w / h) > ((float)dimension / dimension) ) {
            int diff = h * dimension / dimension;
            r = opencv_core.cvRect((w - diff)/2, 0, diff, h);
        } else {
            // Taller-than-wide input, for example 540 x 960, gets a 540 x 540 rectangle starting
            // at y = 210.
            int diff = (dimension*w/dimension);
            r = opencv_core.cvRect(0, (h-diff)/2, w, diff);
        }
        // With the ROI set, cvCopy reads only the rectangle, so im receives the centred square.
        opencv_core.cvSetImageROI(input, r);
        im = opencv_core.IplImage.create(r.width(), r.height(), input.depth(), input.nChannels());
        opencv_core.cvCopy(input, im);
        input.release();
        garbageCollectMethod();
    }

    /**
     * Copies the bitmap's raw pixels into a new 8-bit, 4-channel image of the same size. The byte
     * counts match only for a 4-byte-per-pixel bitmap such as ARGB_8888, which Android stores in
     * RGBA byte order.
     */
    public opencv_core.IplImage bitmaptoIpl(Bitmap bitmap) {
        opencv_core.IplImage imgTmp = opencv_core.IplImage.create(
                bitmap.getWidth(),
                bitmap.getHeight(),
                opencv_core.IPL_DEPTH_8U,
                4);
        bitmap.copyPixelsToBuffer(imgTmp.getByteBuffer());
        return imgTmp;
    }

    /**
     * Expects a 3-channel BGR image. It converts the image to RGBA in a new 4-channel image and
     * copies those bytes into an ARGB_8888 bitmap of the same size.
     */
    public Bitmap ipltoBitmap(opencv_core.IplImage iplImage){
        opencv_core.IplImage rgbaImage = opencv_core.IplImage.create(iplImage.width(),iplImage.height(),iplImage.depth(),4);
        opencv_imgproc.cvCvtColor(iplImage,rgbaImage,opencv_imgproc.CV_BGR2RGBA);
        Bitmap mbitmap = Bitmap.createBitmap(rgbaImage.width(),rgbaImage.height(), Bitmap.Config.ARGB_8888);
        mbitmap.copyPixelsFromBuffer(rgbaImage.getByteBuffer());
        return mbitmap;
    }

    /**
     * Pads the frame to a square filled with colorFinal, centring it along the shorter side. It
     * then scales the square to sizeX by sizeY through ScalingUtilities and returns a new
     * 4-channel image built from the result. The input image isn't freed here.
     */
    public opencv_core.IplImage createSquaredBitmap(opencv_core.IplImage iplImage, int sizeX, int sizeY){


        Bitmap srcBmp = this.ipltoBitmap(iplImage);

        Bitmap dstBmp;
        // Landscape example, 960 x 540: the canvas is 960 x 960 and the frame is drawn at y = 210.
        // Portrait 540 x 960 uses a 960 x 960 canvas with x = 210. A square frame takes this
        // branch with no padding.
        if (srcBmp.getWidth() >= srcBmp.getHeight()){

            dstBmp = Bitmap.createBitmap(
                    srcBmp.getWidth(),
                    srcBmp.getHeight() + (srcBmp.getWidth() - srcBmp.getHeight()),
                    Bitmap.Config.ARGB_8888
            );


            Canvas canvas = new Canvas(dstBmp);
            canvas.drawColor(Color.parseColor(colorFinal));
            canvas.drawBitmap(srcBmp, 0, ( srcBmp.getWidth() -  srcBmp.getHeight())/2, null);

        }else{

            dstBmp = Bitmap.createBitmap(
                    srcBmp.getHeight(),
                    srcBmp.getHeight(),
                    Bitmap.Config.ARGB_8888
            );


            Canvas canvas = new Canvas(dstBmp);
            canvas.drawColor(Color.parseColor(colorFinal));
            canvas.drawBitmap(srcBmp, (srcBmp.getHeight() - srcBmp.getWidth())/2 , 0, null);

        }

        ScalingUtilities utils = new ScalingUtilities();
        Bitmap scaledBmp = utils.createScaledBitmap(dstBmp, sizeX, sizeY, ScalingUtilities.ScalingLogic.CROP);
        // The scaled pixels are copied into the returned image before both working bitmaps are
        // recycled.
        opencv_core.IplImage temp = bitmaptoIpl(scaledBmp);
        dstBmp.recycle();
        scaledBmp.recycle();
        return temp;


    }

    /**
     * Requests a collection from the VM. It is called between frames, after releases, and before
     * an allocation is retried after an OutOfMemoryError.
     */
    public void garbageCollectMethod() {
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                try{
                    Runtime.getRuntime().gc();
                }catch (Exception ex){System.gc();}
            }
            else
                System.gc();
        }catch (Exception ex){System.gc();}
    }
}
