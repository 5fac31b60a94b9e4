/*
 * Process-wide singleton that keeps versioned SDK packages under the app's private StIDCard folder
 * and supplies reader classes from them. Slot "0" holds temporary downloads, and slot "1" holds
 * one numbered folder per version plus the lock file "x" and the staging folder "-1".
 * downloadUpdate, run on a DownloadThread, fetches a newer package under a file lock, unzips it
 * into "-1" and renames that folder to the version number. findReaderClass loads once from the
 * newest complete folder, falls back to four built-in readers, and matches the classes against an
 * interface.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.sdkdefault.mediator.SPCardRead;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//单例模式
public final class SdkLoader {

    public final static synchronized SdkLoader getInstance() {
        return instance;
    }

    private SdkLoader() {
        classCache = new HashMap();
        new HashMap();
    }

    /**
     * Returns the first listed class that directly declares interfaceClz, or null. A Context is
     * needed only until the class list has been built once.
     */
    public final synchronized Class findReaderClass(Context context, final Class interfaceClz) {
        if ((loadedClasses == null && context == null) || interfaceClz == null)
            throw new IllegalArgumentException();
        // The list is built on the first call only; an IOException or ClassNotFoundException while
        // loading from slot 1 is swallowed and leads to the default list.
        if (loadedClasses == null) {
            //读文件
            try {
                ensureRootDir(context);

                ensureSlot0Dir();
                ensureSlot1Dir();
                final File currentUsingVersionDir = ensureSlot1Dir();
                try {
                    final List dexClassesTry;
                    if ((dexClassesTry = loadDexClasses(context, currentUsingVersionDir)) != null)
                        loadedClasses = dexClassesTry;
                } catch (final ClassNotFoundException e) {
                }
            } catch (final IOException e) {
            }

            // Fallback when no downloaded package could be loaded; list order decides which class
            // wins when several implement the same interface.
            if (loadedClasses == null) {//准备一个默认名单
                loadedClasses = new ArrayList();
                loadedClasses.add(NCardRead.class);
                loadedClasses.add(OCardRead.class);
                loadedClasses.add(BCardRead.class);
                loadedClasses.add(SPCardRead.class);
            }
        }
        // Only matches are cached, so an interface with no implementation is searched again on
        // every call.
        if (classCache.get(interfaceClz) != null)
            return (Class) classCache.get(interfaceClz);
        for (int j = 0; j < loadedClasses.size(); ++j) {//对我们读回来的类进行检查
            {
                final Class clz = (Class) loadedClasses.get(j);//每个类
                {
                    // getInterfaces lists only the interfaces declared directly on clz, so a class
                    // that gets interfaceClz through a superclass or a parent interface is not
                    // matched.
                    final Class[] interfaceArrays = clz.getInterfaces();
                    for (int i = 0, lens = interfaceArrays.length; i < lens; i++) {
                        final Class single = interfaceArrays[i];
                        if (single.equals(interfaceClz)) {//接口是对得上
                            classCache.put(interfaceClz, clz);
                            return clz;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves the private app folder StIDCard (mode 0 is Context.MODE_PRIVATE) once and caches
     * it; context is read only on that first call.
     */
    final static synchronized File ensureRootDir(Context context) throws IOException {
        if (SdkLoader.rootDir == null) {
            Log.e("SL","StIDCard");
            SdkLoader.rootDir = context.getDir("StIDCard",0);
        }
        return ensureDirectory(SdkLoader.rootDir);
    }

    /**
     * Resolves against rootDir, so ensureRootDir must already have run; slot 1 below works the
     * same way.
     */
    final static File ensureSlot0Dir() throws IOException {
        if (SdkLoader.slot0Dir == null)
            SdkLoader.slot0Dir = new File(SdkLoader.rootDir, "0");
        return ensureDirectory(SdkLoader.slot0Dir);
    }

    final static File ensureSlot1Dir() throws IOException {
        if (SdkLoader.slot1Dir == null)
            SdkLoader.slot1Dir = new File(SdkLoader.rootDir, "1");
        return ensureDirectory(SdkLoader.slot1Dir);
    }

    /**
     * Creates a missing folder and its parents, and throws IOException when the folder still
     * doesn't exist afterwards.
     */
    private final static File ensureDirectory(File folder) throws IOException {
        if (!folder.exists()) {
            folder.mkdirs();
            if (folder.exists())
                return folder;
            else
                throw new IOException("无法创建SDK总目录");
        }
        else {
            if (folder.exists() && !folder.isDirectory()) {
                folder.delete();
                folder.exists();
            }
        }
        return folder;
    }

    /**
     * Starts at most one update per process: the static updating flag is set here and never
     * cleared by this class, so later calls return at once.
     */
    final void startDownload(Context context,
                             String clientName,
                             int sn) {
        if (!updating.compareAndSet(false, true))
            return;
        final Thread updateThread = new DownloadThread(this, context,
                clientName, sn);
        updateThread.setDaemon(true);
        updateThread.start();
    }

    /**
     * Picks the newest usable version folder under folder, deletes older and broken ones, and
     * loads the classes named in its file "a" from its "a.jar". Returns null when no such folder
     * exists; IO and class-loading errors propagate.
     */
    private List loadDexClasses(Context context, File folder)
            throws IOException, ClassNotFoundException {
        if (folder.exists() && !folder.isDirectory())
            deleteRecursive(folder);
        File currentUsingVersionDir = null;
        if (!folder.exists()) {
            folder.mkdirs();
            if (!folder.exists())
                throw new FileNotFoundException(folder.toString() + " no exists");
        } else {
            final File[] fslot = folder.listFiles();
            if (fslot == null || fslot.length == 0) {
            } else {
                final ArrayList fList = new ArrayList();
                for (int i = 0; i < fslot.length; i++)
                    fList.add(fslot[i]);
                // i is decremented after each removal so the element shifted into slot i is not
                // skipped. "-1" and "x" are left on disk, while plain files and folders lacking
                // "a" or "a.jar" are deleted.
                for (int i = 0; i < fList.size(); i++) {
                    final File slot = (File) fList.get(i);
                    final String slotName = slot.getName();
                    if (slotName.equals("-1")) {
                        fList.remove(i);
                        i--;
                        continue;
                    }
                    if (slotName.equals("x")) {
                        fList.remove(i);
                        i--;
                        continue;
                    }
                    if (!slot.isDirectory()) {
                        deleteRecursive(slot);
                        fList.remove(i);
                        i--;
                        continue;
                    }
                    final File classesFile = new File(slot, "a");
                    final File slotFile = new File(slot, "a.jar");
                    if (!classesFile.exists() || !slotFile.exists()) {
                        deleteRecursive(slot);
                        fList.remove(i);
                        i--;
                    }
                }
                // Ascending numeric order puts the highest version last: folders 3, 5 and 12 lead
                // to 3 and 5 being deleted and 12 being used.
                Collections.sort(fList, new FileNameComparator(this));
                while (fList.size() > 1)
                    deleteRecursive((File) fList.remove(0));
                if (fList.size() > 0)
                    currentUsingVersionDir = (File) fList.remove(0);
            }
        }
        if (currentUsingVersionDir == null)
            return null;

        final File classesFile = new File(currentUsingVersionDir, "a");
        final File slotFile = new File(currentUsingVersionDir, "a.jar");
        final String readerClassStrings;
        {
            final FileInputStream classInputStream = new FileInputStream(
                    classesFile);
            final byte[] classBuffered = new byte[(int) classesFile.length()];
            {
                int read = 0;
                // A single read may return fewer bytes than asked, so reading repeats until the
                // buffer is full.
                while (read < classBuffered.length)
                    read += classInputStream.read(classBuffered, read,
                            classBuffered.length - read);
                classInputStream.close();
                readerClassStrings = new String(classBuffered);
            }
        }
        // The character class splits on runs of CR, LF and also '|', so "a.B|c.D\n" yields two
        // names; blank names are skipped below.
        final String[] classNames = readerClassStrings.split("[\r|\n]+");
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i] != null)
                classNames[i] = classNames[i].trim();
        }

        // Folder "b" is emptied and recreated on every load as the DexClassLoader's
        // optimized-output folder, and the version folder is passed as the native library path.
        final File cacheDir = new File(currentUsingVersionDir, "b");
        deleteRecursive(cacheDir);
        cacheDir.mkdirs();
        if (!cacheDir.exists())
            throw new IOException("op files cannt create");

        final DexClassLoader dexClassLoader = new DexClassLoader(
                slotFile.getAbsolutePath(), //我们的
                cacheDir.getAbsolutePath(),
                slotFile.getParentFile().getAbsolutePath(),
                context.getClassLoader());

        final ArrayList dexClasses = new ArrayList();
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i] == null || classNames[i].length() == 0)
                continue;
            // loadClass throws ClassNotFoundException for an unknown name, which aborts the whole
            // load and sends findReaderClass to its defaults.
            final Class clz = dexClassLoader.loadClass(classNames[i]);
            if (clz == null)
                continue;
            dexClasses.add(clz);
        }
        //如果是第一次sdk加载
        if (loadedClasses == null) {
            // Set only before the first list is stored, recording the chosen version folder and
            // jar as system properties.
            System.setProperty("idcard.sdk.current.fullpath",
                    currentUsingVersionDir.getAbsolutePath());
            System.setProperty("idcard.sdk.current.fullpathname",
                    slotFile.getAbsolutePath());
        }
        return Collections.unmodifiableList(dexClasses);
    }

    /**
     * Returns true only when a strictly newer version was downloaded, unzipped and promoted into
     * slot 1. The file lock keeps two processes from updating at once.
     */
    final boolean downloadUpdate(final Context context,
                                 final URL softwareVersionUri, final URL softwareUrl)
            throws IOException, InterruptedException {
        final File downloadPlayground = ensureSlot0Dir();
        final File sdkPlayground = ensureSlot1Dir();
        // 建目录
        {
            if (!downloadPlayground.exists()) {
                downloadPlayground.mkdirs();
                if (!downloadPlayground.exists()
                        || !downloadPlayground.isDirectory())
                    throw new IOException("无法创建SDK下载目录");
            }
            if (!sdkPlayground.exists()) {
                sdkPlayground.mkdirs();
                if (!sdkPlayground.exists() || !sdkPlayground.isDirectory())
                    throw new IOException("无法创建已下载SDK目录");
            }
        }
        // 锁绑定
        final FileOutputStream lockStream;
        final FileLock lock;
        {
            // The lock file sits in slot 1, where loadDexClasses skips it by name; lock() blocks
            // until no other process holds it.
            final File lockFile = new File(slot1Dir, "x");
            if (!lockFile.exists() || !lockFile.isFile()) {
                deleteRecursive(lockFile);
                lockFile.createNewFile();
                if (!lockFile.exists() || !lockFile.isFile())
                    throw new IOException("lockFile cannot be create");
            }
            lock = (lockStream = new FileOutputStream(lockFile))
                    .getChannel().lock();
        }
        // 清理下载目录、提升成功下载目录
        try {
            // Removes leftovers of an earlier interrupted run, meaning temp files in slot 0 and a
            // partly extracted "-1" folder; any error here is ignored.
            clearDirectory(downloadPlayground);
            final File promotedSdkPlayground = new File(sdkPlayground,
                    "-1");
            if (promotedSdkPlayground.exists())
                deleteRecursive(promotedSdkPlayground);
        } catch (final Exception e) {
        }
        // SDK升级与锁定范围内临界代码
        try {
            String versionAsString;
            long version;
            // fetchBytes returns the body bit-inverted; the resulting text, trimmed, must parse as
            // a long, or the update stops with false.
            versionAsString = new String(
                    UpdateDownloader.fetchBytes(softwareVersionUri))
                    .trim();
            try {
                version = Long.valueOf(versionAsString);
            } catch (final Exception e) {
                return false;
            }
            // 如果在可用目录中已存在比下载到版本更新的则返回false
            final File[] dirs;
            //获取安装目录下面的其他目录
            if ((dirs = sdkPlayground.listFiles()) != null) {
                // The update continues only if the new version is greater than every numerically
                // named entry. Names like "x" throw in Long.valueOf and are skipped: with 3 and 5
                // installed, version 6 proceeds and version 5 returns false.
                for (int tryVersionIndex = 0; tryVersionIndex < dirs.length; tryVersionIndex++)
                    try {
                        if (version > Long
                                .valueOf(dirs[tryVersionIndex].getName()))
                            continue;
                        return false;
                    } catch (final Exception e) {
                        continue;
                    }
            } else {
                return false;
            }
            // 如果可用目录中无更新的SDK则下载到下载目录
            {
                final File promotedSdkPlayground = new File(sdkPlayground,
                        versionAsString);
                final File downloadPromotedSdkPlayground = new File(
                        sdkPlayground, "-1");
                // 该版本为现用版本则返回
                if (promotedSdkPlayground.exists())
                    return false;
                // 下载到单独的目录并提升目录
                final File tmpDownloaded = File.createTempFile("000", "000",
                        downloadPlayground);
                UpdateDownloader.downloadTo(softwareUrl, tmpDownloaded);
                // 解压文件
                try {
                    // A version-numbered folder appears only after extraction into "-1" has
                    // finished, because loadDexClasses ignores "-1". The version is stored under
                    // SOFTJARVER before the rename.
                    unzip(tmpDownloaded.getAbsolutePath(),
                            downloadPromotedSdkPlayground.getAbsolutePath(),
                            false);
                    //记录我们的版本号
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString("SOFTJARVER", versionAsString)
                            .commit();
                } catch (final Exception e) {
                    deleteRecursive(tmpDownloaded);
                    deleteRecursive(downloadPromotedSdkPlayground);
                    return false;
                }
                // A failed rename throws and leaves "-1" for the next run's clean-up; the finally
                // block still releases the lock.
                if (!downloadPromotedSdkPlayground
                        .renameTo(promotedSdkPlayground))
                    throw new IOException(
                            downloadPromotedSdkPlayground.toString()
                                    + " cannot be renamed to "
                                    + promotedSdkPlayground.toString());
            }
            return true;
        } finally {
            //释放掉我们的锁
            try {
                lock.release();
            } catch (final Exception e) {
            }
            try {
                lockStream.close();
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Children are deleted before their parent, because File.delete cannot remove a non-empty
     * directory; null or missing paths are ignored.
     */
    private final static void deleteRecursive(File rd) {
        if (rd == null || !rd.exists())
            return;
        if (rd.isDirectory()) {
            final File[] rfiles = rd.listFiles();
            if (rfiles == null || rfiles.length == 0)
                return;
            else {
                for (final File rrd : rfiles)
                    deleteRecursive(rrd);
            }
        }
        rd.delete();
        rd.exists();
    }

    /**
     * Empties a folder but keeps it: a missing path is ignored, and a plain file throws
     * IllegalArgumentException.
     */
    private final static void clearDirectory(File rd) {
        if (rd == null || !rd.exists())
            return;
        if (rd.isDirectory()) {
            final File[] rfiles = rd.listFiles();
            if (rfiles == null || rfiles.length == 0)
                return;
            else {
                for (final File rrd : rfiles)
                    deleteRecursive(rrd);
            }
        } else
            throw new IllegalArgumentException(rd.toString() + "不是一个目录");
    }

    /**
     * Extracts every entry under outPathString, creating parent folders, replacing existing files
     * and making written files readable and executable by all users. An entry that resolves
     * outside the output folder stops extraction with IOException.
     */
    private static void unzip(String zipFileString, String outPathString,
                              final boolean overwrite) throws IOException {
        final File outPath = new File(outPathString);
        if (!outPath.exists() || !outPath.isDirectory())
            outPath.mkdirs();
        int offset = 0;
        byte[] buffer = new byte[1024];
        String outFileString = null;
        String outDirString = null;
        final java.util.zip.ZipFile zipFile = new ZipFile(new File(zipFileString));
        for (Enumeration entries = zipFile.entries(); entries
                .hasMoreElements(); ) {
            //获取当前压缩文件的实体
            final ZipEntry entry = (ZipEntry) entries.nextElement();
            //输出文件路径
            outFileString = outPathString + File.separator + entry.getName();
            // Rejects names such as "../x" that would escape outPath; files written before that
            // entry stay on disk.
            if (!isInsideDirectory(outPath, new File(outFileString))) {
                zipFile.close();
                throw new IOException(entry.getName() + " is outside of " + outPathString);
            }
            //目录路径
            final int last = outFileString.lastIndexOf(File.separator);

            // The parent is the text before the last separator, so "lib/a.so" gets its folder
            // created even without its own directory entry.
            if (last != (-1))
                outDirString = outFileString.substring(0, last);
            else
                outDirString = "";

            final File outDirFile = new File(outDirString);
            if (!outDirFile.exists() || !outDirFile.isDirectory())
                outDirFile.mkdirs();
            // 如果是目录则只建目录
            if (entry.isDirectory())
                continue;

            final File targetFile = new File(outFileString);
            // 如果已存在则删掉
            if (targetFile.exists()) {
                final SecurityManager securityManager = new SecurityManager();
                securityManager.checkDelete(outFileString);
                targetFile.delete();
            }
            // 写出文件内容
            final FileOutputStream fouts = new FileOutputStream(targetFile);
            final BufferedOutputStream bfos = new BufferedOutputStream(fouts);
            final BufferedInputStream bfis = new BufferedInputStream(
                    zipFile.getInputStream(entry));
            while ((offset = bfis.read(buffer, 0, 1024)) != -1)
                bfos.write(buffer, 0, offset);
            bfos.flush();
            bfos.close();
            targetFile.setReadable(true, false);
            targetFile.setExecutable(true, false);
        }
        zipFile.close();
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending a separator keeps a sibling such
     * as "/d/-10" from matching base "/d/-1", and the base itself counts as inside.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        final String basePath = base.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    private static SdkLoader instance = new SdkLoader();
    private static File rootDir = null;
    private HashMap classCache = null;
    private static File slot0Dir = null, slot1Dir = null;
    /**
     * Null until findReaderClass first runs and never replaced afterwards, so a newly promoted
     * version is used only by a new process.
     */
    private List loadedClasses;
    private final static AtomicBoolean updating = new AtomicBoolean(false);
}
