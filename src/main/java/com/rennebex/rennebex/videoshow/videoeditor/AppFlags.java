package com.rennebex.rennebex.videoshow.videoeditor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;

/**
 * State shared between the editor, the export service and the progress screen, as static fields.
 */
public class AppFlags {

    /** True from the moment an export is started until it has ended or been cancelled. */
    public static boolean isVideoConversionProgress = false;
    /** Raised to cancel the running export. */
    public static boolean isVideoDeleteConversionProgress = false;
    /** Export phase: 0 video, 1 audio. */
    public static int vidProcess = 0;
    /** Export progress in percent. */
    public static int progressVal = 0;
    /** Input video of the running export. */
    public static String strVidPath;
    /** Output file of the running export. */
    public static String strname;
    /** Output frame rate. */
    public static float frameValue = 24;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Size in binary units as the adapters show it: "500 Byte", "1 KB", "1.50 KB", "1.50 MB", and
     * GB from 1024 MB up.
     */
    public String setBytes(long value) {
        if (value < 1024L) {
            return value + " Byte";
        }
        String[] units = {" KB", " MB", " GB"};
        int unit = value < 1048576L ? 0 : value < 1073741824L ? 1 : 2;
        double size = value / Math.pow(1024, unit + 1);
        return (size == 1 ? "1" : new DecimalFormat("0.00").format((float) size)) + units[unit];
    }
}
