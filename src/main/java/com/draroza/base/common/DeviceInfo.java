/*
 * Builds a plain-text report of the device for diagnostics. getDeviceInfo writes lines into an
 * in-memory PrintStream: the app UUID, disk usage, build properties, runtime and system memory,
 * and display size and rotation. printDiskInfo, getDisplayInfo and getRotationInfo each turn
 * failures into fallback text or an empty string, so the report is still produced when one source
 * fails. The public entry point is the only method that needs a Context, and it tolerates a null
 * one.
 */
package com.draroza.base.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.draroza.base.prefs.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings({"unused", "deprecation"})
public final class DeviceInfo {
    static final SparseArray<String> cachedStrings;
    static final SparseArray<String> pendingStrings;
    private static final String TAG = "DeviceInfo";

    static {
        cachedStrings = new SparseArray<>();
        pendingStrings = new SparseArray<>();
    }

    // Prints one line for the filesystem that holds file; sizes are block size times block count,
    // divided by 1024. For example, block size 4096, 1000 blocks and 250 available give total
    // 4000kB, used 3000kB and free 1000kB.
    private static void printDiskInfo(String title, PrintStream printStream, File file) {
        try {
            if (file != null) {
                StatFs statFs = new StatFs(file.getPath());
                long blockSize = statFs.getBlockSize();
                long blockCount = statFs.getBlockCount();
                long availableBlocks = statFs.getAvailableBlocks();
                printStream.println("[DiskInfo." + title + "] " + "total: " + ((blockSize * blockCount) / 1024) + "kB" + ", used: " + (((blockCount - availableBlocks) * blockSize) / 1024) + "kB" + ", free: " + ((blockSize * availableBlocks) / 1024) + "kB");
            } else
                printStream.println("[DiskInfo." + title + "] " + "No information");
        } catch (Exception e) {
            // Note that this fallback uses a different layout ("[DiskInfo] title ...") from the
            // null-file branch above.
            printStream.println("[DiskInfo] " + title + " No information");
        }
    }

    private static String getDisplayInfo(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Display[] displays = null;
            // Before API 17 only the default display from WindowManager is reported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                displays = new Display[]{((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()};
            } else {
                Method method;
                Field field;
                Object systemService;
                try {
                    // From API 17 onward, the service name comes from the Context DISPLAY_SERVICE
                    // constant, and getDisplays is called by reflection on the service object it
                    // returns.
                    field = context.getClass().getField("DISPLAY_SERVICE");
                    systemService = context.getSystemService((String) field.get(null));
                    method = systemService.getClass().getMethod("getDisplays", new Class[0]);
                    displays = (Display[]) method.invoke(systemService, new Object[0]);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Error while collecting DisplayManager data: ", e);
                } catch (SecurityException e) {
                    Log.w(TAG, "Error while collecting DisplayManager data: ", e);
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "Error while collecting DisplayManager data: ", e);
                } catch (NoSuchFieldException e) {
                    Log.w(TAG, "Error while collecting DisplayManager data: ", e);
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, "Error while collecting DisplayManager data: ", e);
                } catch (InvocationTargetException e) {
                    Log.w(TAG, "Error while collecting DisplayManager data: ", e);
                }
            }

            // If reflection failed, displays is still null here; the resulting exception is caught
            // by the outer handler, and the method returns the fallback text instead of a partial
            // list.
            for (Display display : displays) {
                display.getMetrics(new DisplayMetrics());
                // Each display adds "id.height: H, id.width: W, " and then its rotation line. For
                // example, display 0 at height 1920, width 1080 and rotation 90 gives "0.height:
                // 1920, 0.width: 1080, 0.rotation: ROTATION_90\n".
                stringBuilder.append(display.getDisplayId())
                        .append(".height: ")
                        .append(display.getHeight())
                        .append(", ")
                        .append(display.getDisplayId())
                        .append(".width: ")
                        .append(display.getWidth())
                        .append(", ")
                        .append(getRotationInfo(display));
            }
        } catch (Exception e) {
            return "No Infomation";
        }
        return stringBuilder.toString();
    }

    // Returns "id.rotation: NAME\n" for the four Surface rotation constants, and the raw number
    // for any other value. getRotation is looked up and invoked before anything is appended, so a
    // reflection failure returns an empty string.
    private static String getRotationInfo(Display display) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Method method = display.getClass().getMethod("getRotation");
            int intValue = (Integer) method.invoke(display);
            stringBuilder.append(display.getDisplayId())
                    .append(".rotation: ");
            switch (intValue) {
                case Surface.ROTATION_0:
                    stringBuilder.append("ROTATION_0");
                    break;
                case Surface.ROTATION_90:
                    stringBuilder.append("ROTATION_90");
                    break;
                case Surface.ROTATION_180:
                    stringBuilder.append("ROTATION_180");
                    break;
                case Surface.ROTATION_270:
                    stringBuilder.append("ROTATION_270");
                    break;
                default:
                    stringBuilder.append(intValue);
                    break;
            }
            stringBuilder.append('\n');
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return stringBuilder.toString();
    }

    // Returns the whole report as one string. It uses two separate try blocks, so a failure while
    // reading storage does not stop the build and memory section. A failure in the second block
    // ends the report at the last line written, and the error is logged.
    public static String getDeviceInfo(Context context) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final PrintStream printStream = new PrintStream(byteArrayOutputStream);
        try {
            printStream.println("AppUUID: " + AppSettings.getAppUuid());
            // Internal storage is always reported; external storage is reported only when it is
            // mounted, either read-write or read-only.
            final File dataDirectory = Environment.getDataDirectory();
            printDiskInfo("Internal Disk", printStream, dataDirectory);
            final String externalStorageState = Environment.getExternalStorageState();
            if (externalStorageState.equals(Environment.MEDIA_MOUNTED) || externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                final String string = "External Disk " + externalStorageState;
                final File externalStorageDirectory = Environment.getExternalStorageDirectory();
                printDiskInfo(string, printStream, externalStorageDirectory);
            } else {
                printStream.println("No External Disk");
            }
        } catch (Throwable th) {
        }

        try {
            printStream.println("Product: " + Build.PRODUCT);
            printStream.println("CPU_ABI: " + Build.CPU_ABI);
            printStream.println("TAGS: " + Build.TAGS);
            printStream.println("VERSION_CODES.BASE: 1");
            printStream.println("MODEL: " + Build.MODEL);
            printStream.println("SDK: " + Build.VERSION.SDK_INT);
            printStream.println("VERSION.RELEASE: " + Build.VERSION.RELEASE);
            printStream.println("DEVICE: " + Build.DEVICE);
            printStream.println("DISPLAY: " + Build.DISPLAY);
            printStream.println("BRAND: " + Build.BRAND);
            printStream.println("BOARD: " + Build.BOARD);
            printStream.println("FINGERPRINT: " + Build.FINGERPRINT);
            printStream.println("ID: " + Build.ID);
            printStream.println("MANUFACTURER: " + Build.MANUFACTURER);
            printStream.println("USER: " + Build.USER);
            Runtime runtime = Runtime.getRuntime();
            // Runtime figures are in kB, and used is total minus free. For example, a total of
            // 65536kB and 16384kB free prints used: 49152kB.
            int totalMemory = (int) (runtime.totalMemory() / 1024);
            int freeMemory = (int) (runtime.freeMemory() / 1024);
            printStream.println("[Runtime memory] total: " + totalMemory + "kB" + ", used: " + (totalMemory - freeMemory) + "kB" + ", free: " + freeMemory + "kB");
            // System memory is read only when there is a context and it returns an
            // ActivityManager; otherwise a "No Information" line is printed.
            if (context != null) {
                final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    printStream.println("[MemoryInfo] " + "availMem: " + ((int) (memoryInfo.availMem / 1024)) + "kB" + ", lowMemory: " + memoryInfo.lowMemory);
                } else
                    printStream.println("[MemoryInfo] No Information");
            } else
                printStream.println("[MemoryInfo] No Information");

            Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugMemoryInfo);
            printStream.println("[Debug.MemoryInfo] dalvikPss: " + debugMemoryInfo.dalvikPss + "kB" + ", dalvikPrivateDirty: " + debugMemoryInfo.dalvikPrivateDirty + "kB" + ", dalvikSharedDirty: " + debugMemoryInfo.dalvikSharedDirty + "kB" + ", nativePss: " + debugMemoryInfo.nativePss + "kB" + ", nativePrivateDirty: " + debugMemoryInfo.nativePrivateDirty + "kB" + ", nativeSharedDirty: " + debugMemoryInfo.nativeSharedDirty + "kB" + ", otherPss: " + debugMemoryInfo.otherPss + "kB" + ", otherPrivateDirty: " + debugMemoryInfo.otherPrivateDirty + "kB" + ", otherSharedDirty: " + debugMemoryInfo.otherSharedDirty + "kB");

            // A null context is handled inside getDisplayInfo, which then returns its fallback
            // text.
            printStream.print("[Display] " + getDisplayInfo(context));
        } catch (Exception e) {
            Log.e(TAG, "[DeviceInfo] getDeviceInformationString error occur : " + e.getMessage());
        }
        // Closing flushes the PrintStream into the byte buffer before it is converted, using the
        // platform default charset.
        printStream.close();
        return byteArrayOutputStream.toString();
    }
}
