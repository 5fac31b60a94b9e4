/*
 * Sends tagged messages to logcat and, when fileEnabled is set, appends them to log files that
 * roll over once they reach 6 MB. The public methods gate on level, bracket the tag through tagOf,
 * and hand off to FileLog.writeLog, which gets its target from openLogFile. The rotation state in
 * needNewFile, currentFilePath and fileIndex is static, shared by all callers and changed under
 * the SenterLog.class lock.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志打印
 */
public class SenterLog {

    /**
     * A method logs only when level is at or below its threshold (warn 2, info 3, verbose 4, error
     * 5), so the default Integer.MAX_VALUE silences all four, while logError's check always
     * passes.
     */
    public static int level = Integer.MAX_VALUE;

    private static boolean fileEnabled = false;//打印到文件，默认关闭

    private static class FileLog {
        /**
         * Reuses the current file until its length reaches maxFileSize, then sets needNewFile and
         * recurses, which works because Java monitors are reentrant.
         */
        private static final File openLogFile() {
            if (TextUtils.isEmpty(logDirectory)) return null;
            synchronized (SenterLog.class) {
                if (!needNewFile) {
                    File file = new File(currentFilePath);
                    if (file.length() >= maxFileSize) {
                        needNewFile = true;
                        return openLogFile();//如果文件大于最大值,尝试创建一个新的文件
                    }
                    return file;//返回老的文件
                }
                File dir = new File(logDirectory);
                if (!dir.exists()) {
                    dir.mkdirs();//创建文件夹
                }

                SimpleDateFormat simple = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.getDefault());
                // New files are named by the time to the second; if that name already exists, a
                // name from today() and an incremented fileIndex is returned without updating
                // currentFilePath or needNewFile.
                File logFile = new File(dir.getAbsolutePath() + File.separator + simple.format(new Date()) + ".log");
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                        fileIndex = 0;
                        needNewFile = false;//不需要创建文件的情况下设置为否
                        currentFilePath = logFile.getAbsolutePath();
                    } catch (IOException e) {
                        // needNewFile stays true, so the next call tries to create a file again;
                        // this call still returns logFile.
                        logError("createFile error , " + e.getMessage());
                    }
                } else {
                    if (needNewFile) {
                        fileIndex++;
                        return new File(dir.getAbsolutePath() + File.separator + (today() + "_" + fileIndex) + ".log");
                    }
                }
                return logFile;
            }
        }

        private static void logError(String msg) {//在写文件的时候，如果出现错误直接输出到logcat
            if (level <= Integer.MAX_VALUE) {
                Log.e(tagOf(msg), msg);
            }
        }

        public static synchronized void writeLog(String tag, String msg) {
            File file = openLogFile();
            if (null != file) {
                try {
                    // Append mode keeps earlier entries; each entry is CRLF, a timestamp, the
                    // bracketed tag and the message, then CRLF. Closing the BufferedWriter also
                    // closes the FileWriter.
                    FileWriter fileWriter = new FileWriter(file, true);//true是否为追加文件
                    BufferedWriter writer = new BufferedWriter(fileWriter);
                    writer.append("\r\n");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.getDefault());
                    writer.append(format.format(new Date()));
                    writer.append("[" + tag + "]" + " ");
                    writer.append(msg);
                    writer.append("\r\n");
                    writer.flush();
                    writer.close();
                    fileWriter.close();
                } catch (IOException e) {
                    logError("writeLog error, " + e.getMessage());
                }
            } else {
                logError("writeLog error, due to the file dir is error");
            }
        }
    }

    private static String logDirectory = (Environment.getExternalStorageState() + "/SenterVer");//默认日志存放根目录
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static boolean needNewFile = true;//是否需要新的文件
    private static String currentFilePath = "";//当前写的文件
    private static int fileIndex = 0;//文件当前索引
    /**
     * 6 × 1024 × 1024 = 6,291,456 bytes, compared against the current file's length.
     */
    private static int maxFileSize = 1024 * 1024 * 6;//6M最大容量

    /**
     * Uses the shared dateFormat, and is only called from openLogFile while SenterLog.class is
     * locked.
     */
    private static String today() {
        return dateFormat.format(new Date());
    }

    /**
     * 通过堆栈获取 TAG
     */
    private static String tagOf(String msg) {
        // An empty tag is replaced by the simple class name of the first stack frame; any other
        // tag is just bracketed, e.g. SENTER.DEVICE_LOG becomes [SENTER.DEVICE_LOG].
        if (TextUtils.isEmpty(msg) && (Thread.currentThread().getStackTrace().length > 0)) {
            String className = Thread.currentThread().getStackTrace()[0].getClassName();
            String tag = className.substring(className.lastIndexOf(".") + 1);
            tag = ("[" + tag + "]");
            return tag;
        }
        return ("[" + msg + "]");
    }

    public static final void verbose(String tag, String msg) {
        if (SenterLog.level <= 4) {
            Log.d(tagOf(tag), msg);
            if (fileEnabled) {
                FileLog.writeLog(tag, msg);
            }
        }
    }

    public static final void info(String tag, String msg) {
        if (SenterLog.level <= 3) {
            Log.i(tagOf(tag), msg);
            if (fileEnabled) {
                FileLog.writeLog(tag, msg);
            }
        }
    }

    public static final void warn(String tag, String msg) {
        if (SenterLog.level <= 2) {
            Log.w(tagOf(tag), msg);
            if (fileEnabled) {
                FileLog.writeLog(tag, msg);
            }
        }
    }

    public static final void error(String tag, String msg) {
        if (SenterLog.level <= 5) {
            Log.e(tagOf(tag), msg);
            if (fileEnabled) {
                FileLog.writeLog(tag, msg);
            }
        }
    }
}
