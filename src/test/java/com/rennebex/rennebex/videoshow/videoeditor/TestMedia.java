package com.rennebex.rennebex.videoshow.videoeditor;

import static org.junit.Assume.assumeTrue;

import android.media.MediaScannerConnection;
import android.os.Environment;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Media for the tests, made with JavaCV: a 320x160 clip at 24 fps whose picture is a red, a green
 * and a blue band (a quarter, a half and a quarter of the width), and tone tracks.
 */
public final class TestMedia {

    static final int SAMPLE_RATE = 44100;

    /**
     * A file of the given size under external storage, dated modified, and scanned into the
     * MediaStore.
     */
    public static File media(String path, long size, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        data.setLength(size);
        data.close();
        file.setLastModified(modified);
        return scan(file);
    }

    public static File scan(File file) {
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getPath()}, null, null);
        return file;
    }

    /** JavaCV 1.4.4 ships FFmpeg natives for x86 only; tests that need FFmpeg stop elsewhere. */
    public static void assumeFfmpeg() {
        boolean loaded;
        try {
            Loader.load(avformat.class);
            loaded = true;
        } catch (Throwable e) {
            loaded = false;
        }
        assumeTrue("JavaCV 1.4.4 has no FFmpeg natives for " + System.getProperty("os.arch"), loaded);
    }

    /** The clip, with a tone as its sound when withSound. */
    public static File clip(File file, int millis, boolean withSound) throws Exception {
        file.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 320, 160, withSound ? 1 : 0);
        recorder.setFormat("mp4");
        recorder.setFrameRate(24);
        recorder.setVideoBitrate(2000000);
        recorder.setSampleRate(SAMPLE_RATE);
        recorder.start();
        Frame frame = new Frame(320, 160, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 320; x++) {
                int band = x < 80 ? 2 : x < 240 ? 1 : 0; // BGR: red, green, blue
                pixels.put(y * frame.imageStride + x * 3 + band, (byte) 255);
            }
        }
        for (int i = 0; i < millis * 24 / 1000; i++) {
            recorder.record(frame);
        }
        if (withSound) {
            recorder.recordSamples(SAMPLE_RATE, 1, tone(millis, 0));
        }
        recorder.stop();
        recorder.release();
        return file;
    }

    /** An audio-only track: silence for silentMillis, then a tone until millis. */
    public static File music(File file, int millis, int silentMillis) throws Exception {
        file.getParentFile().mkdirs();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
        recorder.setFormat("mp4");
        recorder.setSampleRate(SAMPLE_RATE);
        recorder.start();
        recorder.recordSamples(SAMPLE_RATE, 1, tone(millis, silentMillis));
        recorder.stop();
        recorder.release();
        return file;
    }

    private static ShortBuffer tone(int millis, int silentMillis) {
        short[] samples = new short[SAMPLE_RATE * millis / 1000];
        for (int i = SAMPLE_RATE * silentMillis / 1000; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return ShortBuffer.wrap(samples);
    }

    /** The samples of a file's sound, its first channel at SAMPLE_RATE; none without sound. */
    public static short[] sound(File file) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
        grabber.start();
        ShortBuffer all = ShortBuffer.allocate(SAMPLE_RATE * 60);
        for (Frame frame = grabber.grabSamples(); frame != null; frame = grabber.grabSamples()) {
            ShortBuffer samples = (ShortBuffer) frame.samples[0];
            for (int i = 0; i < samples.limit(); i += frame.audioChannels) {
                all.put(samples.get(i));
            }
        }
        grabber.stop();
        grabber.release();
        return Arrays.copyOf(all.array(), all.position());
    }

    /** Whether the tone is heard from fromMillis to toMillis of the samples. */
    public static boolean loud(short[] samples, int fromMillis, int toMillis) {
        double sum = 0;
        int from = SAMPLE_RATE * fromMillis / 1000, to = SAMPLE_RATE * toMillis / 1000;
        for (int i = from; i < to; i++) {
            sum += samples[i] * (double) samples[i];
        }
        return Math.sqrt(sum / (to - from)) > 2000;
    }

    /** The first picture of a video, as BGR bytes row by row. */
    public static Frame firstImage(FFmpegFrameGrabber grabber) throws Exception {
        Frame frame;
        do {
            frame = grabber.grab();
        } while (frame.image == null);
        return frame;
    }

    /** Colour of a pixel as 0xRRGGBB. */
    public static int pixel(Frame frame, int x, int y) {
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        int at = y * frame.imageStride + x * 3;
        return (pixels.get(at + 2) & 0xFF) << 16 | (pixels.get(at + 1) & 0xFF) << 8 | (pixels.get(at) & 0xFF);
    }
}
