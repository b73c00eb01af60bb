/*
 * Static helpers for a crash-reporting component: debug-gated logging, device facts (ABI, API
 * level, memory, foreground state, signing digest, Play services status), file and cache-directory
 * I/O, MD5 hashing, and capture of stack traces, ANR traces and logcat output. Most methods catch
 * Throwable and return a fallback instead of throwing. The fallback is an empty string, false,
 * null, -1, defaults or the unchanged input, so callers must check results rather than expect
 * exceptions. Several Context-taking methods replace a null Context with the application context
 * found through reflection. The static debug flag gates all logging, and the memory helpers share
 * one reused MemoryInfo instance. Cache reports live in a "MUF-Logcats" subfolder of the cache
 * directory, and readFromCacheFile and rewriteCacheFile lock the same class monitor.
 */
package com.weltara.sdk.crashlytics.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

public class MufCrashlyticsUtil
{
    /**
     * Tag used by the one-argument log helpers and by this class's own messages.
     */
    private static final String TAG = "MufCrashlyticsUtil";
    /**
     * Gates all six Log* helpers; while false they return at once. It starts off, so nothing is
     * logged until setDebug(true).
     */
    private static boolean debug = false;

    /**
     * These are multipliers, not divisors: bytes * MB gives megabytes, e.g. 268435456 * MB =
     * 256.0. KB also turns a kilobyte count into megabytes, as in DumpProcessMemoryInfo.
     */
    public static final float KB = 1.0f / 1024; // 9.765625E-4f
    public static final float MB = 1.0f / 1024 / 1024; // 9.5367431640625E-7f
    public static final float GB = 1.0f / 1024 / 1024 / 1024; // 9.3132257461548E-10f

    /**
     * Only switching on is logged, and through Log.d directly rather than the gated helpers;
     * switching off leaves no log line.
     */
    public static void setDebug(boolean bDebug)
    {
        if (bDebug)
            Log.d(TAG, "SetDebug: " + bDebug);
        debug = bDebug;
    }

    public static boolean isDebug()
    {
        return debug;
    }

    /**
     * The helpers check the flag themselves, but the message string is still built by the caller,
     * which is why call sites in this class test isDebug() first.
     */
    public static void LogDebug(String tag, String msg)
    {
        if (!isDebug()) return;
        // Debug messages go out at verbose level, not Log.d.
        Log.v(tag, msg);
    }

    public static void LogWarn(String tag, String msg)
    {
        if (!isDebug()) return;
        Log.w(tag, msg);
    }

    public static void LogError(String tag, String msg)
    {
        if (!isDebug()) return;
        Log.e(tag, msg);
    }

    /**
     * One-argument variants; they log under TAG and otherwise match the tagged ones.
     */
    public static void LogDebug(String msg)
    {
        if (!isDebug()) return;
        Log.v(TAG, msg);
    }

    public static void LogWarn(String msg)
    {
        if (!isDebug()) return;
        Log.w(TAG, msg);
    }

    public static void LogError(String msg)
    {
        if (!isDebug()) return;
        Log.e(TAG, msg);
    }

    /**
     * Returns the device's most preferred ABI: the first entry of SUPPORTED_ABIS on API 21 and up,
     * otherwise CPU_ABI. The result is never null; it is "" if nothing could be read.
     */
    public static String getABI()
    {
        String primaryCpuABI = "";
        try
        {
            String[] abis = getSupportedABIs();
            // The two helpers split by API level, so only one can yield a value: getSupportedABIs
            // returns null below Lollipop and getCPUABI returns null from Lollipop on.
            if (abis != null && abis.length > 0)
                primaryCpuABI = abis[0];
            else
                primaryCpuABI = getCPUABI();
        }
        catch (Throwable e)
        {
            if (MufCrashlyticsUtil.isDebug())
                MufCrashlyticsUtil.LogError(TAG, "getABI, Throwable: " + e.toString());
        }
        return (primaryCpuABI != null ? primaryCpuABI : "");
    }

    @SuppressWarnings("deprecation")
    private static String[] getSupportedABIs()
    {
        String[] supportedABIs = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            supportedABIs = android.os.Build.SUPPORTED_ABIS;
        }
        return supportedABIs;
    }

    @SuppressWarnings("deprecation")
    private static String getCPUABI()
    {
        String cpuABI = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            cpuABI = android.os.Build.CPU_ABI;
        }
        return cpuABI;
    }

    /**
     * get android VERSION CODE
     * @return 0 : unknown
     */
    public static int GetAndroidVersionCode()
    {
        int versionCode = 0;
        try
        {
            versionCode = android.os.Build.VERSION.SDK_INT;
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogError(TAG, ", getAndroidVersionCode, Throwable: " + e.toString());
        }
        return versionCode;
    }

    /**
     * Picks a base cache directory, appends dirName and creates that one level. It returns the
     * absolute path even if mkdir failed. A null Context is replaced by getApplicationContext().
     */
    public static String GetCacheDir(Context context, String dirName)
    {
        if (context == null)
        {
            if (isDebug())
                LogError(TAG, "GetCacheDir, context is null");
            context = MufCrashlyticsUtil.getApplicationContext();
        }
        String cacheDir = "";
        try
        {
            // External cache is used when external storage is mounted or built in; the internal
            // cache is used only for removable storage that is not mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
            {
                // getExternalCacheDir can return null; the resulting NullPointerException lands in
                // the outer catch and the method returns "".
                cacheDir = context.getApplicationContext().getExternalCacheDir().getPath();
            }
            else
            {
                cacheDir = context.getApplicationContext().getCacheDir().getPath();
            }

            File dir = new File(cacheDir, dirName);
            try
            {
                // mkdir creates only the last path component, so the base directory must already
                // exist; a failed mkdir is ignored.
                if (!dir.exists())
                    dir.mkdir();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    Log.e(TAG, "GetCacheDir, mkdir Throwable: " + e.toString());
            }
            return dir.getAbsolutePath();
        }
        catch (Throwable e)
        {
            if (isDebug())
                Log.e(TAG, "GetCacheDir, Throwable: " + e.toString());
        }
        // Reached only after a throw. It holds "" if the failure came before the base path was
        // read, or the base path without dirName if it came after, e.g. for a null dirName.
        return cacheDir;
    }

    /**
     * Same flow as GetCacheDir but rooted in the app's files directory instead of its cache
     * directory.
     */
    public static String GetFilesDir(Context context, String dirName)
    {
        String fileDir = "";
        if (context == null)
        {
            if (isDebug())
                LogWarn(TAG, "GetFilesDir, context is null");
            context = MufCrashlyticsUtil.getApplicationContext();
        }
        try
        {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
            {
                // getExternalFilesDir with an empty type gives the root of the app's external
                // files area rather than a typed subfolder.
                fileDir = context.getApplicationContext().getExternalFilesDir("").getPath();
            }
            else
            {
                fileDir = context.getApplicationContext().getFilesDir().getPath();
            }

            File dir = new File(fileDir, dirName);
            try
            {
                if (!dir.exists())
                    dir.mkdir();
            }
            catch (Throwable e)
            {
                if (MufCrashlyticsUtil.isDebug())
                    MufCrashlyticsUtil.LogError(TAG, "GetFilesDir, mkdir Throwable: " + e.toString());
            }
            return dir.getAbsolutePath();
        }
        catch (Throwable e)
        {
            if (MufCrashlyticsUtil.isDebug())
                MufCrashlyticsUtil.LogError(TAG, "GetFilesDir, Throwable: " + e.toString());
        }
        return fileDir;
    }

    /**
     * Creates or truncates dst and copies src into it. It returns true only once every byte has
     * been written and flushed. Both streams are closed, output first, whether the copy succeeded
     * or not.
     */
    public static boolean CopyFile(File src, File dst)
    {
        boolean bSuccess = false;
        FileInputStream input = null;
        FileOutputStream output = null;
        try
        {
            input = new FileInputStream(src);
            output = new FileOutputStream(dst);
            // Reads 16 KB chunks until read returns -1. Writing only len bytes keeps a short final
            // chunk from copying stale bytes left in the buffer.
            byte[] buf = new byte[16384];
            int len;
            while ((len = input.read(buf)) != -1)
            {
                output.write(buf, 0, len);
            }
            output.flush();
            bSuccess = true;
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogError(TAG, "CopyFile, Throwable: " + e.toString());
        }
        // Closing sits outside the try so it also runs after a failed copy.
        if (output != null)
        {
            try
            {
                output.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    LogError(TAG, "CopyFile, close Throwable: " + e.toString());
            }
        }
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    LogError(TAG, "CopyFile, close Throwable: " + e.toString());
            }
        }
        return bSuccess;
    }

    /**
     * Deletes a directory tree depth-first. It returns silently for null, a missing path or a
     * plain file; per-entry delete results are ignored.
     */
    public static void DeleteDir(File dir)
    {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;

        for (File file : dir.listFiles())
        {
            if (file.isFile())
            {
                try
                {
                    file.delete();
                }
                catch (Throwable e)
                {
                    if (isDebug())
                        LogWarn(TAG, "DeleteDir, Throwable: " + e.toString());
                }
            }
            else if (file.isDirectory())
            {
                // Recursion empties each subdirectory first, because File.delete removes a
                // directory only when it is empty.
                DeleteDir(file);
            }
        }
        try
        {
            // Runs after the contents are gone; if any entry survived, this delete fails silently.
            dir.delete();
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogWarn(TAG, "DeleteDir, Throwable: " + e.toString());
        }
    }

    /**
     * Deletes a file if it exists and ignores the boolean result; a null argument throws inside
     * the try and is only logged.
     */
    public static void DeleteFile(File file)
    {
        try
        {
            if (file.exists())
            {
                file.delete();
            }
        }
        catch (Throwable e)
        {
            if (MufCrashlyticsUtil.isDebug())
                MufCrashlyticsUtil.LogWarn(TAG, "DeleteFile, Throwable: " + e.toString());
        }
    }

    /**
     * Shared by every GetMemoryInfo call. Each call overwrites this one object and returns it, so
     * a result kept from an earlier call changes with the next call.
     */
    private static ActivityManager.MemoryInfo mMemoryInfo = null;

    /**
     * Resolves the ActivityManager and delegates. If no service can be obtained, am stays null and
     * the overload below fills in defaults.
     */
    public static ActivityManager.MemoryInfo GetMemoryInfo(Context context)
    {
        if (context == null)
        {
            if (isDebug())
                LogWarn(TAG, "GetMemoryInfo, context is null");
            context = MufCrashlyticsUtil.getApplicationContext();
        }
        ActivityManager am = null;
        try
        {
            am = ((ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE));
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogError(TAG, "GetMemoryInfo(Context), Throwable: " + e.toString());
        }
        return GetMemoryInfo(am);
    }

    /**
     * Fills the shared MemoryInfo from the system. If the call throws, for example because am is
     * null, it stores fixed defaults instead, so callers always get a non-null object.
     */
    public static ActivityManager.MemoryInfo GetMemoryInfo(ActivityManager am)
    {
        if (mMemoryInfo == null)
            mMemoryInfo = new ActivityManager.MemoryInfo();

        try
        {
            am.getMemoryInfo(mMemoryInfo);
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogError(TAG, "GetMemoryInfo(ActivityManager), Throwable: " + e.toString());
            // 1024 * 1024 * 1024f rounds to 1073741824 bytes, which StatsMemory reports as "1024"
            // in threshold(MB), availMem(MB) and, on API 16+, totalMem(MB).
            mMemoryInfo.threshold = Math.round(1024 * 1024 * 1024f); // default: 1G
            mMemoryInfo.availMem = mMemoryInfo.threshold;
            // MemoryInfo.totalMem exists only from API 16, hence the guard.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                mMemoryInfo.totalMem = mMemoryInfo.availMem;
            mMemoryInfo.lowMemory = false;
        }
        return mMemoryInfo;
    }

    /**
     * Adds memory statistics as string entries into the caller's map and returns that same map; a
     * null map returns null. Device and runtime values are in megabytes rounded to whole numbers.
     */
    public static HashMap<String, String> StatsMemory(Context context, HashMap<String, String> map)
    {
        if (map == null) return null;

        long startTime = System.currentTimeMillis();
        if (context == null)
        {
            if (isDebug())
                LogWarn(TAG, "StatsMemory, context is null");
            context = MufCrashlyticsUtil.getApplicationContext();
        }
        long memoryInfo;
        try {
            ActivityManager am = ((ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE));
            try
            {
                ActivityManager.MemoryInfo mi = GetMemoryInfo(am);
                memoryInfo = mi.availMem;
                // Below API 16 there is no totalMem, so availMem is reported as the total.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    memoryInfo = mi.totalMem;
                }
                // Example: a totalMem of 3221225472 bytes times MB is 3072.0, stored as "3072".
                map.put("totalMem(MB)", String.valueOf(Math.round(memoryInfo * MB)));

                memoryInfo = mi.availMem;
                map.put("availMem(MB)", String.valueOf(Math.round(memoryInfo * MB)));

                memoryInfo = mi.threshold;
                map.put("threshold(MB)", String.valueOf(Math.round(memoryInfo * MB)));

                map.put("lowMemory", String.valueOf(mi.lowMemory));
            }
            catch (Throwable e)
            {
                if (isDebug())
                    LogError(TAG, "StatsMemory, MemoryInfo Throwable: " + e.toString());
            }

            // A separate try, so a failure in the device section does not lose the runtime
            // figures.
            try
            {
                Runtime runtime = Runtime.getRuntime();
                if (runtime != null)
                {
                    memoryInfo = runtime.maxMemory(); // byte
                    long totalMemory = runtime.totalMemory(); // byte
                    long freeMemory = runtime.freeMemory(); // byte

                    float totalMemoryMB = totalMemory * MB;
                    float freeMemoryMB = freeMemory * MB;

                    // Used heap is total minus free, taken in bytes before converting to
                    // megabytes.
                    map.put("runtimeUsedMemory(MB)", String.valueOf(Math.round((totalMemory - freeMemory) * MB)));
                    // Example: a 64 MB heap with 16 MB free gives 100 * 16 / 64 = 25, stored as
                    // "25%".
                    map.put("runtimeFree", String.valueOf(Math.round(100 * freeMemoryMB / totalMemoryMB)) + "%");

                    map.put("runtimeFreeMemory(MB)", String.valueOf(Math.round(freeMemoryMB)));
                    map.put("runtimeTotalMemory(MB)", String.valueOf(Math.round(totalMemoryMB)));
                    map.put("runtimeMaxMemory(MB)", String.valueOf(Math.round(memoryInfo * MB)));

                    // memory class is only reported when the runtime stats were collected
                    try
                    {
                        // If getSystemService returned null, am is null here; the empty catch then
                        // drops only these two keys.
                        map.put("memoyClass(MB)", String.valueOf(am.getMemoryClass()));
                        map.put("largeMemoryClass(MB)", String.valueOf(am.getLargeMemoryClass()));
                    }
                    catch (Throwable th)
                    {
                    }
                }
            }
            catch (Throwable e)
            {
                if (isDebug())
                    LogError(TAG, "StatsMemory, Runtime Throwable: " + e.toString());
            }

            // The elapsed time covers the whole method, including the context fallback and both
            // sections.
            long elapsedTime = System.currentTimeMillis() - startTime;
            map.put("elapsedTime(ms)", String.valueOf(elapsedTime));
        }
        catch (Throwable th)
        {
        }
        return map;
    }

    /**
     * Appends two lines of device memory figures to sb and returns the same builder; a null sb
     * returns null. A failure partway leaves whatever was already appended.
     */
    public static StringBuilder DumpDeviceMemoryInfo(ActivityManager am, StringBuilder sb)
    {
        if (sb == null) return null;

        try
        {
            long startTime = System.currentTimeMillis();
            ActivityManager.MemoryInfo minfo = GetMemoryInfo(am);
            float availMemoryMB = (minfo.availMem * MB);
            // Below API 16 the total equals the available amount, so this line reports 0 MB used
            // and 100% free.
            float totalMemoryMB = availMemoryMB;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                totalMemoryMB = minfo.totalMem * MB;
            }
            float usedMemoryMB = (totalMemoryMB - availMemoryMB);

            sb.append("\n");
            sb.append("device, usedMemory: ").append(Math.round(usedMemoryMB)).append(" MB");
            // Example: 1536 MB available of 4096 MB gives used 2560 MB and free Math.round(37.5) =
            // 38%.
            sb.append(", free: ").append(Math.round(100 * availMemoryMB / totalMemoryMB)).append("%");
            sb.append(" (").append(Math.round(availMemoryMB)).append(" MB").append(" / ").append(Math.round(totalMemoryMB)).append(" MB").append(")");
            sb.append(", threshold: ").append(Math.round(minfo.threshold * MB)).append(" MB");
            sb.append(", lowMemory: ").append(minfo.lowMemory);

            long elapsedTime = System.currentTimeMillis() - startTime;
            sb.append("\n");
            sb.append("device memory info elapsedTime: ").append(elapsedTime).append(" ms");
        }
        catch (Throwable th)
        {
        }
        return sb;
    }

    /**
     * Appends this process's heap figures from Runtime to sb. am is used only for the two
     * memory-class fields; a null am drops those fields and keeps the rest.
     */
    public static StringBuilder DumpRuntimeMemoryInfo(ActivityManager am, StringBuilder sb)
    {
        if (sb == null) return null;

        try
        {
            long startTime = System.currentTimeMillis();
            Runtime runtime = Runtime.getRuntime();
            if (runtime != null)
            {
                long maxMemory = runtime.maxMemory(); // byte
                long totalMemory = runtime.totalMemory(); // byte
                long freeMemory = runtime.freeMemory(); // byte

                float maxMemoryMB = maxMemory * MB;
                float totalMemoryMB = totalMemory * MB;
                float freeMemoryMB = freeMemory * MB;

                sb.append("\n");
                sb.append("runtime, usedMemory: ").append(Math.round((totalMemory - freeMemory) * MB)).append(" MB");
                // Same percentage rule as in StatsMemory: 16 MB free of a 64 MB heap prints "free:
                // 25%".
                sb.append(", free: ").append(Math.round(100 * freeMemoryMB / totalMemoryMB)).append("%");
                sb.append(" (").append(Math.round(freeMemoryMB)).append(" MB").append(" / ").append(Math.round(totalMemoryMB)).append(" MB").append(")");
                sb.append(", maxMemory: ").append(Math.round(maxMemoryMB)).append(" MB");

                try
                {
                    sb.append(", memoyClass: ").append(am.getMemoryClass()).append(" MB");
                    sb.append(", largeMemoryClass: ").append(am.getLargeMemoryClass()).append(" MB");
                }
                catch (Throwable th)
                {
                }

                long elapsedTime = System.currentTimeMillis() - startTime;
                sb.append("\n");
                sb.append("runtime memory info elapsedTime: ").append(elapsedTime).append(" ms");
            }
        }
        catch (Throwable th)
        {
        }
        return sb;
    }

    /**
     * For each running process whose name contains this package name, appends its pid, uid and
     * memory figures to sb. The list is walked from last to first, and a null context or am ends
     * the dump through the outer catch.
     */
    public static StringBuilder DumpProcessMemoryInfo(Context context, ActivityManager am, StringBuilder sb)
    {
        if (sb == null) return null;

        try
        {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            if (runningAppProcesses != null)
            {
                for (int i = runningAppProcesses.size() - 1; i >= 0; --i)
                {
                    long startTime = System.currentTimeMillis();

                    ActivityManager.RunningAppProcessInfo processInfo = runningAppProcesses.get(i);
                    // contains() also matches processes named with a suffix after the package
                    // name.
                    if (processInfo.processName.contains(context.getPackageName()))
                    {
                        sb.append("\n");
                        sb.append("process: ").append(processInfo.processName);
                        sb.append(", pid: ").append(processInfo.pid);
                        sb.append(", uid: ").append(processInfo.uid);

                        try
                        {
                            long time1 = System.currentTimeMillis();
                            // One pid is passed, so the answer has one entry and only index 0 is
                            // read.
                            android.os.Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(new int[]{ processInfo.pid });
                            if (memoryInfo != null)
                            {
                                long time2 = System.currentTimeMillis();
                                // These Debug.MemoryInfo totals are in kilobytes, and multiplying
                                // by KB gives megabytes, e.g. 204800 kB * KB = 200 MB.
                                sb.append(", totalPss: ").append(Math.round(memoryInfo[0].getTotalPss() * KB)).append(" MB");
                                sb.append(", totalPrivateDirty: ").append(Math.round(memoryInfo[0].getTotalPrivateDirty() * KB)).append(" MB");
                                sb.append(", totalSharedDirty: ").append(Math.round(memoryInfo[0].getTotalSharedDirty() * KB)).append(" MB");

                                long elapsedTime = System.currentTimeMillis() - startTime;
                                sb.append("\n");
                                // The first figure times only the getProcessMemoryInfo call; the
                                // second counts from the start of this process's loop iteration.
                                sb.append("process memory info elapsedTime: ").append(time2 - time1).append(" ms");
                                sb.append(" / ").append(elapsedTime).append(" ms");
                            }
                        }
                        catch (Throwable th)
                        {
                        }
                    }
                }
            }
        }
        catch (Throwable th)
        {
        }
        return sb;
    }

    /**
     * Converts bytes to uppercase hex, high nibble first, two characters per byte, so n bytes give
     * 2n characters.
     */
    public static String toHexString(byte[] data)
    {
        final char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                'F'};
        StringBuilder r = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            // b >> 4 sign-extends negative bytes, and & 0xF keeps only the nibble: b = -1 gives
            // 15, so 'F'.
            r.append(hexChars[(b >> 4) & 0xF]);
            r.append(hexChars[b & 0xF]);
        }
        return r.toString();
    }

    /**
     * Returns the MD5 of text as 32 uppercase hex characters, or null if anything throws, such as
     * a null text. The bytes come from the platform default charset, so non-ASCII text hashes
     * according to that charset.
     */
    public static String MD5(String text)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();
            return MufCrashlyticsUtil.toHexString(messageDigest);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Streams the file through MD5 and returns 32 uppercase hex characters, or null on failure.
     * tempBuffer is an optional scratch array a caller can reuse across calls; null gets a fresh
     * 16 KB buffer. The finally block closes the stream on every path.
     */
    public static String FileMD5(String filePath, byte[] tempBuffer)
    {
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(filePath);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (tempBuffer == null)
            {
                tempBuffer = new byte[16384];
            }
            int len;
            while ((len = in.read(tempBuffer)) != -1)
            {
                digest.update(tempBuffer, 0, len);
            }
            return MufCrashlyticsUtil.toHexString(digest.digest());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Throwable th)
                {
                }
            }
        }
        return null;
    }

    /**
     * Reads the current Application through reflection on the framework's ActivityThread, so no
     * Context is needed. It returns null if any reflective step fails.
     */
    public static Application getApplication()
    {
        Application application = null;
        try
        {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            application = (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread);
        }
        catch (Throwable e)
        {
            if (MufCrashlyticsUtil.isDebug())
                MufCrashlyticsUtil.LogError(TAG, "getApplication, Throwable: " + e.toString());
        }
        return application;
    }

    public static Context getApplicationContext()
    {
        Context context = null;
        try
        {
            // When getApplication() returns null, the NullPointerException is caught and null is
            // returned. Callers that use this as a fallback then fail inside their own catch
            // blocks.
            context = getApplication().getApplicationContext();
        }
        catch (Throwable e)
        {
            if (MufCrashlyticsUtil.isDebug())
                MufCrashlyticsUtil.LogError(TAG, "getApplicationContext, Throwable: " + e.toString());
        }
        return context;
    }

    /**
     * Reads a file from the app's private files directory into a String. It returns "" if the file
     * is missing or the read fails.
     */
    public static String readFromFile(Context context, String filename)
    {
        if (context == null)
        {
            if (isDebug())
                LogWarn(TAG, "readFromFile, context is null");
            context = getApplicationContext();
        }
        String s = "";
        FileInputStream fis = null;
        try
        {
            fis = context.getApplicationContext().openFileInput(filename);
            // The buffer is sized by available() and filled by a single read; the bytes are
            // decoded with the default charset.
            byte[] input = new byte[fis.available()];
            fis.read(input);
            s = new String(input);
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogWarn(TAG, "readFromFile, read Throwable: " + th.toString());
        }
        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError(TAG, "readFromFile, close Throwable: " + th.toString());
            }
        }
        return s;
    }

    /**
     * Writes text to a private app file, replacing any earlier content because MODE_PRIVATE does
     * not append. It returns true only after the write and flush succeed.
     */
    public static boolean writeToFile(Context context, String filename, String text)
    {
        if (context == null)
        {
            if (isDebug())
                LogWarn(TAG, "writeToFile, context is null");
            context = getApplicationContext();
        }
        boolean bSuccess = false;
        FileOutputStream fos = null;
        try
        {
            fos = context.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(text.getBytes());
            fos.flush();
            bSuccess = true;
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogError(TAG, "writeToFile, write Throwable: " + th.toString());
        }
        if (fos != null)
        {
            try
            {
                fos.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError(TAG, "writeToFile, close Throwable: " + th.toString());
            }
        }
        return bSuccess;
    }

    /**
     * Renders the full printed trace of e, including causes, into a String. It returns "" on
     * failure, for example when e is null.
     */
    public static String getStackTrace(Throwable e)
    {
        Writer writer = null;
        PrintWriter printWriter = null;
        String trace = "";
        try
        {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);

            e.printStackTrace(printWriter);
            trace = writer.toString();
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogError("getStackTrace, Throwable: " + th.toString());
            trace = "";
        }

        if (printWriter != null)
        {
            try
            {
                // Closing the PrintWriter also closes the StringWriter under it. The separate
                // close below is harmless, since closing a StringWriter has no effect.
                printWriter.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getStackTrace, close PrintWriter Throwable: " + th.toString());
            }
        }
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getStackTrace, close Writer Throwable: " + th.toString());
            }
        }
        return trace;
    }

    /**
     * Reads the ANR traces file through a shell cat command and returns its non-empty lines. If
     * starting the process throws, the exception's text is returned instead of "". The final
     * LogWarn prints the trace only in debug mode.
     */
    public static String getANRTrace()
    {
        String trace = "";
        Process process = null;
        try
        {
            process = Runtime.getRuntime().exec("cat /data/anr/traces.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    // Blank lines are dropped, so the result is not a byte-exact copy of the file.
                    if (line.isEmpty()) continue;
                    sb.append(line).append('\n');
                }
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getANRTrace, readLine Throwable: " + th.toString());
            }
            trace = sb.toString();
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogError("getANRTrace, Throwable: " + th.toString());
            trace = th.toString();
        }
        if (process != null)
        {
            try
            {
                process.destroy();
            }
            catch (Throwable e)
            {
                if (isDebug())
                    LogError("getANRTrace, destroy process Throwable: " + e.toString());
            }
        }
        LogWarn("getANRTrace, trace: " + trace);
        return trace;
    }

    /**
     * Cuts s to the longest prefix whose UTF-8 encoding fits in maxBytes. It returns s unchanged
     * when it already fits or when encoding throws, for example on a negative maxBytes.
     */
    public static String dealWithLargeData(String s, int maxBytes)
    {
        try
        {
            CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
            ByteBuffer bb = ByteBuffer.allocate(maxBytes);
            CharBuffer cb = CharBuffer.wrap(s);
            // With endOfInput set, encode stops before the first character that does not fit and
            // reports overflow. cb's position then counts the characters consumed.
            CoderResult cr = encoder.encode(cb, bb, true);
            // Example: "héllo" with maxBytes 3 encodes 'h' as 1 byte and 'é' as 2, then 'l'
            // overflows. The position is 2, and after the flip the result is "hé".
            if (cr.isOverflow())
            {
                // keep only the characters that fit into maxBytes
                cb.flip();
                s = cb.toString();
            }
        }
        catch (Exception e)
        {
            if (isDebug())
                LogWarn(TAG, "dealWithLargeData, Throwable: " + e.toString());
        }
        return s;
    }

    /**
     * Runs "logcat -d", which dumps the current log buffer and exits, so readLine eventually
     * returns null. It returns the filtered lines and can also mirror them into a cache file. If
     * the process cannot start, the exception's text is returned.
     */
    public static String getLogcat(boolean saveToFile, String filename)
    {
        String logcat = "";
        Process logcatProcess = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            logcatProcess = Runtime.getRuntime().exec("logcat -d");
            inputStreamReader = new InputStreamReader(logcatProcess.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            StringBuilder sb = new StringBuilder();

            if (saveToFile)
            {
                if (filename == null || filename.isEmpty())
                {
                    // Without a name, the file is called "MUF-Logcat-" plus the current
                    // millisecond time plus ".txt".
                    filename = "MUF-Logcat-" + System.currentTimeMillis() + ".txt";
                }
                try
                {
                    // The null context makes GetCacheDir use the application context. If the file
                    // cannot be opened, fileOutputStream stays null and the log is still collected
                    // in memory.
                    File outputDir = new File(GetCacheDir(null, "MUF-Logcats"));
                    if (!outputDir.exists())
                    {
                        outputDir.mkdir();
                    }
                    File outputFile = new File(outputDir, filename);
                    fileOutputStream = new FileOutputStream(outputFile);
                }
                catch (Throwable th)
                {
                    if (isDebug())
                        LogError("getLogcat, saveToFile Throwable: " + th.toString());
                }
            }

            try
            {
                while ((line = bufferedReader.readLine()) != null)
                {
                    if (line.isEmpty()) continue;
                    // Lines containing any of these three substrings are skipped for both the
                    // returned string and the file.
                    if (line.contains("Unable to find libmoba") || line.contains("UnityEngineDebug.cpp") || line.contains(".cpp Line:")) continue;
                    sb.append(line).append('\n');
                    if (saveToFile && fileOutputStream != null)
                    {
                        try
                        {
                            // Each line is written and flushed on its own, so an interruption
                            // keeps every line written up to that point.
                            fileOutputStream.write((line + '\n').getBytes());
                            fileOutputStream.flush();
                        }
                        catch (Throwable th)
                        {
                            if (isDebug())
                                LogError("getLogcat, saveToFile write Throwable: " + th.toString());
                        }
                    }
                }
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getLogcat, readLine Throwable: " + th.toString());
            }
            logcat = sb.toString();
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogError("getLogcat, Throwable: " + th.toString());
            logcat = th.toString();
        }

        // Releases resources in reverse order of use: output file, readers, then the logcat
        // process.
        if (fileOutputStream != null)
        {
            try
            {
                fileOutputStream.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getLogcat, close FileOutputStream Throwable: " + th.toString());
            }
        }
        if (bufferedReader != null)
        {
            try
            {
                bufferedReader.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getLogcat, close BufferedReader Throwable: " + th.toString());
            }
        }
        if (inputStreamReader != null)
        {
            try
            {
                inputStreamReader.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getLogcat, close InputStreamReader Throwable: " + th.toString());
            }
        }
        if (logcatProcess != null)
        {
            try
            {
                logcatProcess.destroy();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogError("getLogcat, destroy process Throwable: " + th.toString());
            }
        }
        return logcat;
    }

    /**
     * Writes data to filename in the MUF-Logcats cache folder, replacing earlier content. Failures
     * are only logged. This method takes no lock of its own.
     */
    public static void saveToCacheFile(Context context, String data, String filename)
    {
        FileOutputStream fileOutputStream = null;
        try
        {
            File outputDir = new File(GetCacheDir(context, "MUF-Logcats"));
            try
            {
                if (!outputDir.exists())
                {
                    outputDir.mkdir();
                }
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogWarn("saveToCacheFile, mkdir Throwable: " + th.toString());
            }
            File outputFile = new File(outputDir, filename);
            fileOutputStream = new FileOutputStream(outputFile);
            // Encoded with the platform default charset, which is what readFromCacheFile's
            // InputStreamReader decodes with.
            fileOutputStream.write(data.getBytes());
            fileOutputStream.flush();
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogWarn("saveToCacheFile, write Throwable: " + th.toString());
        }
        if (fileOutputStream != null)
        {
            try
            {
                fileOutputStream.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogWarn("saveToCacheFile, close Throwable: " + th.toString());
            }
        }
    }

    /**
     * Being static synchronized, it locks the class object, the same lock rewriteCacheFile takes.
     * It returns the file's text, or "" if the file is missing or unreadable.
     */
    public static synchronized String readFromCacheFile(Context context, String filename, boolean deleteAfterReaded)
    {
        String s = "";
        FileInputStream fis = null;
        try
        {
            File cacheFile = new File(GetCacheDir(context, "MUF-Logcats"), filename);
            if (cacheFile.exists())
            {
                StringBuilder sb = new StringBuilder();
                fis = new FileInputStream(cacheFile);
                BufferedReader bis = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = bis.readLine()) != null)
                {
                    // Lines are rejoined with '\n', so the result always ends with a newline and
                    // "\r\n" endings become "\n".
                    sb.append(line).append('\n');
                }
                s = sb.toString();
                try
                {
                    // The reader is closed before the delete below.
                    bis.close();
                }
                catch (Throwable th)
                {
                    if (isDebug())
                        LogWarn("readFromCacheFile, close BufferedReader Throwable: " + th.toString());
                }
                try
                {
                    // Deletion is attempted only when requested; a false result from delete is
                    // logged rather than ignored.
                    if (deleteAfterReaded && !cacheFile.delete())
                    {
                        if (isDebug())
                            LogWarn("readFromCacheFile, can't delete");
                    }
                }
                catch (Throwable th)
                {
                    if (isDebug())
                        LogWarn("readFromCacheFile, delete Throwable: " + th.toString());
                }
            }
            else
            {
                if (isDebug())
                    LogDebug("readFromCacheFile, can not find file at path: " + cacheFile.getAbsolutePath());
            }
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogWarn("readFromCacheFile, read Throwable: " + th.toString());
        }
        // Closes fis again for the case where an exception skipped the bis.close above.
        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch (Throwable th)
            {
                if (isDebug())
                    LogWarn("readFromCacheFile, close FileInputStream Throwable: " + th.toString());
            }
        }
        return s;
    }

    /**
     * Replaces filename with data only while the file is still there. It holds the same lock as
     * readFromCacheFile, so a report read with deleteAfterReaded in the meantime is not written
     * back.
     */
    public static synchronized void rewriteCacheFile(Context context, String data, String filename)
    {
        // The path is built the same way as in saveToCacheFile and readFromCacheFile, so all three
        // address the same file.
        File cacheFile = new File(GetCacheDir(context, "MUF-Logcats"), filename);
        if (cacheFile.exists())
        {
            DeleteFile(cacheFile);
            saveToCacheFile(context, data, filename);
        }
    }

    /**
     * Returns true if any running process whose name contains packageName has foreground
     * importance. Otherwise, or when the manager or process list is null, or on any exception, it
     * returns false.
     */
    public static boolean isAppInForeground(Context context, String packageName)
    {
        try
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null)
            {
                if (isDebug())
                    LogError("isAppInForeground, getSystemService is null");
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null)
            {
                if (isDebug())
                    LogError("isAppInForeground, getRunningAppProcesses is null");
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                // A substring test, so a packageName that is a prefix of another package's name
                // also matches that package's processes.
                if (appProcess.processName.contains(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    return true;
                }
            }
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogError("isAppInForeground, Throwable: " + e.toString());
        }
        return false;
    }

    /**
     * Returns the fully qualified class name of the Application, not a display label. It works
     * only when context is an Activity; any other Context throws ClassCastException and yields "".
     */
    public static String getApplicationName(Context context)
    {
        String applicationName = "";
        try
        {
            applicationName = ((Activity) context).getApplication().getClass().getName();
        }
        catch (Throwable th)
        {
            if (isDebug())
                LogError("getApplicationName, Throwable: " + th.toString());
        }
        return applicationName;
    }

    /**
     * Hashes the first signing certificate with the named MessageDigest algorithm and returns
     * lowercase hex. An unknown algorithm or a missing package makes getInstance or getPackageInfo
     * throw, so "" is returned; no signatures also leaves "".
     */
    public static String getSignature(Context context, String algorithm)
    {
        String sigString = "";
        try
        {
            String pkgName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            if (signatures != null && signatures.length > 0)
            {
                Signature sig = signatures[0];
                if (sig != null)
                {
                    MessageDigest digest = MessageDigest.getInstance(algorithm);
                    if (digest != null)
                    {
                        digest.update(sig.toByteArray());
                        byte[] bytes = digest.digest(); // byte[] -> hex
                        StringBuilder stringBuilder = new StringBuilder();
                        for (byte b : bytes)
                        {
                            // OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps
                            // the last two, so leading zeros survive: 0x0A becomes "10a", then
                            // "0a".
                            stringBuilder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                        }
                        sigString = stringBuilder.toString();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogError("getSignature, Throwable: " + e.toString());
        }
        return sigString;
    }

    /**
     * Calls GoogleApiAvailability through reflection so the library is needed only at run time. It
     * returns -1 when the class is absent or any step fails.
     */
    public static int isGooglePlayServicesAvailable(Context context)
    {
        int isGooglePlayServicesAvailable = -1;
        try
        {
            Class<?> clsGAA = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            if (clsGAA != null)
            {
                Method mGetInstance = clsGAA.getMethod("getInstance");
                if (mGetInstance != null)
                {
                    Object objGAA = mGetInstance.invoke(null);
                    if (objGAA != null)
                    {
                        Method mIGPSA = clsGAA.getMethod("isGooglePlayServicesAvailable", Context.class);
                        if (mIGPSA != null)
                        {
                            Object objIGPSA = mIGPSA.invoke(objGAA, context);
                            if (objIGPSA != null)
                            {
                                // The reflective result is a boxed Integer, so parsing its
                                // toString() recovers the status code.
                                isGooglePlayServicesAvailable = Integer.valueOf(objIGPSA.toString());
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            if (isDebug())
                LogError("getGoogleApiAvailability, Throwable: " + e.toString());
        }

        return isGooglePlayServicesAvailable;
    }

    /**
     * Maps Play services status codes to their constant names. Codes without a case, such as 12 or
     * the -1 from isGooglePlayServicesAvailable, come back as their number in text, e.g. "-1".
     */
    public static String getGoogleApiAvailability(int code)
    {
        String reason = "";
        switch (code)
        {
            case 0:
                reason = "SUCCESS";
                break;
            case 1:
                reason = "SERVICE_MISSING";
                break;
            case 2:
                reason = "SERVICE_VERSION_UPDATE_REQUIRED";
                break;
            case 3:
                reason = "SERVICE_DISABLED";
                break;
            case 4:
                reason = "SIGN_IN_REQUIRED";
                break;
            case 5:
                reason = "INVALID_ACCOUNT";
                break;
            case 6:
                reason = "RESOLUTION_REQUIRED";
                break;
            case 7:
                reason = "NETWORK_ERROR";
                break;
            case 8:
                reason = "INTERNAL_ERROR";
                break;
            case 9:
                reason = "SERVICE_INVALID";
                break;
            case 10:
                reason = "DEVELOPER_ERROR";
                break;
            case 11:
                reason = "LICENSE_CHECK_FAILED";
                break;
            case 13:
                reason = "CANCELED";
                break;
            case 14:
                reason = "TIMEOUT";
                break;
            case 15:
                reason = "INTERRUPTED";
                break;
            case 16:
                reason = "API_UNAVAILABLE";
                break;
            case 17:
                reason = "SIGN_IN_FAILED";
                break;
            case 18:
                reason = "SERVICE_UPDATING";
                break;
            case 19:
                reason = "SERVICE_MISSING_PERMISSION";
                break;
            default:
                reason = String.valueOf(code);
                break;
        }
        return reason;
    }

}
