/*
 * A static logging front end that forwards to android.util.Log, wraps the tag in brackets and
 * checks level before each call. Because level starts at Integer.MAX_VALUE, nothing is logged
 * until a caller lowers it.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.os.Environment;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SenterLog {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static boolean enabled = true;
    private static boolean fileEnabled = false;
    private static String logPath = (Environment.getExternalStorageState() + "/SenterVer");
    private static String logPrefix = "";
    private static int logCount = 0;
    private static int maxFileSize = 6291456;
    /**
     * A lower level means more output: at level 3 error and debug log but warn does not, since
     * warn needs 2 or less, debug 4 and error 5.
     */
    public static int level = Integer.MAX_VALUE;

    public SenterLog() {
    }

    private static String tagFor(String tag) {
        // A null or empty tag is replaced by the simple class name of the first stack frame, so
        // "a.b.C" becomes "[C]"; other tags keep their dots.
        if (TextUtils.isEmpty(tag) && Thread.currentThread().getStackTrace().length > 0) {
            tag = Thread.currentThread().getStackTrace()[0].getClassName();
            tag = tag.substring(tag.lastIndexOf(".") + 1);
        }

        return "[" + tag + "]";
    }

    public static final void debug(String TAG, String message) {
        if (level <= 4) {
            android.util.Log.d(tagFor(TAG), message);
        }

    }

    public static final void warn(String TAG, String message) {
        if (level <= 2) {
            android.util.Log.w(tagFor(TAG), message);
        }

    }

    public static final void error(String TAG, String message) {
        if (level <= 5) {
            android.util.Log.e(tagFor(TAG), message);
        }

    }
}
