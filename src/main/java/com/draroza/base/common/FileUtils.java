/*
 * Static helpers for reading, writing and copying files, for building paths under external storage
 * or the app's private data directory, and for making file names usable. Errors are mostly logged
 * or swallowed, and reported as null or false; copyFile is the exception, because it lets
 * IOException propagate. uniqueNameParts only checks whether candidate names exist and does not
 * create them. getExternalFilesDirs turns the per-volume app directories into coarser parent
 * directories.
 */
package com.draroza.base.common;

import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.draroza.base.AppContext;
import com.draroza.base.logging.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Scanner;

public final class FileUtils {
    /**
     * sanitizeFileName replaces each of these characters with '_'; the list includes path
     * separators, shell wildcards, quotes and a few control characters.
     */
    private static final char[] INVALID_FILENAME_CHARS = new char[]{'/', '\n', '\r', '\t', 0, 12, '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    /**
     * Returns null for a missing file or a read error. Every line, including the last, is followed
     * by the platform line separator.
     */
    @Deprecated
    public static String readFileWithScanner(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        Scanner scanner = null;
        try {
            String sp = System.getProperty("line.separator");
            // Only a capacity hint; the file length in bytes is cast to int.
            StringBuilder sb = new StringBuilder((int) file.length());
            scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                sb.append(scanner.nextLine());
                sb.append(sp);
            }
            return sb.toString();
        } catch (IOException e) {
            Logger.logThrowable(e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    /**
     * Returns null when the path does not exist; otherwise returns the result of
     * readWithBufferedReader.
     */
    public static String readFileText(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }

        return readWithBufferedReader(file);
    }

    /**
     * Rebuilds the text with '\n' after every line, so "a\r\nb" becomes "a\nb\n". It returns null
     * if the file cannot be opened or a read fails; only the read failure is logged.
     */
    private static String readWithBufferedReader(File file) {
        String returnString = null;
        StringBuilder stringBuilder = null;
        FileInputStream fileIs = null;
        BufferedReader br = null;
        InputStreamReader reader;
        try {
            fileIs = new FileInputStream(file);
            reader = new InputStreamReader(fileIs);
            br = new BufferedReader(reader);

            stringBuilder = new StringBuilder();
            String readString;
            while ((readString = br.readLine()) != null) {
                stringBuilder.append(readString).append('\n');
            }
            returnString = stringBuilder.toString();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            Logger.logThrowable(e);
        } finally {
            // The catch also absorbs the case where the reader was never created.
            try {
                br.close();
            } catch (Exception ex) {
            }
        }
        return returnString;
    }

    /**
     * Overwrites out with the bytes of data in the platform default charset. It returns true only
     * when both the write and the flush succeed; null data is logged and gives false.
     */
    public static boolean writeFile(File out, String data) {
        if (data == null) {
            Logger.logUnreached();
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            fos.write(data.getBytes());
            fos.flush();
            return true;
        } catch (Exception e) {
            Logger.logThrowable(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }

        return false;
    }

    /**
     * Creates root, including any parents, if it does not exist; the result of mkdirs is not
     * checked. It returns root/name, or root itself when name is null. For example, root "/x/logs"
     * and name "a.txt" give "/x/logs/a.txt".
     */
    private static File resolveDirectory(File root, String name) {
        if (!root.exists()) {
            try {
                root.mkdirs();
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }

        return name != null ? new File(root.getAbsolutePath() + File.separator + name) : root;
    }

    public static File getExternalStorageFile(String dirName, String name) {
        return resolveDirectory(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dirName), name);
    }

    public static File getInternalFile(String dirName, String name) {
        // The parent of getFilesDir() is the app's private data directory, so dirName is created
        // beside "files", not inside it.
        String appDirPath = AppContext.getApplication().getFilesDir().getParent() + File.separator + dirName;
        return resolveDirectory(new File(appDirPath), name);
    }

    /**
     * Does nothing when either file is null or both resolve to the same absolute path, which keeps
     * a file from being truncated into itself. Open or transfer errors propagate after everything
     * has been closed.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile == null || destFile == null) {
            return;
        }

        if (sourceFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
            return;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destFile);

            inputChannel = fis.getChannel();
            outputChannel = fos.getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        } finally {
            // Channels are closed before their streams, and each close ignores its own errors so
            // that the rest still run.
            closeQuietly(outputChannel);
            closeQuietly(inputChannel);

            closeQuietly(fos);
            closeQuietly(fis);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * For example, "a:b?.txt" becomes "a_b_.txt".
     */
    public static String sanitizeFileName(String fileName) {
        for (char c : INVALID_FILENAME_CHARS) {
            if (fileName.indexOf(c) >= 0) {
                fileName = fileName.replace(c, '_');
            }
        }
        return fileName;
    }

    /**
     * Returns a candidate unused name (without extension), the extension with its dot, and the
     * original name without extension. For "photo~3.jpg", the base is "photo" and candidates start
     * at "photo~2"; the first one whose ".jpg" file is absent wins.
     */
    public static Triple<String, String, String> uniqueNameParts(File file) {
        String uniqueName;
        String ext;
        String path = file.getParent();
        String fileName = file.getName();
        // A leading dot counts as the extension, so ".nomedia" gives ext ".nomedia" and an empty
        // name.
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0) {
            ext = fileName.substring(lastDot);
            fileName = fileName.substring(0, lastDot);
        } else {
            ext = "";
        }

        // Any existing "~N" suffix is stripped so that numbering restarts from the base, but text
        // after any '~' is dropped too: "a~b" gives base "a".
        String baseName = fileName.contains("~") ? fileName.substring(0, fileName.lastIndexOf('~')) : fileName;
        int duplicatedCnt = 2;

        // Gives up after 98 tries and falls back to the name without extension.
        while (true) {
            if (duplicatedCnt >= 100) {
                uniqueName = fileName;
                break;
            }
            uniqueName = String.format("%s~%d", baseName, duplicatedCnt);
            if (!new File(path, uniqueName + ext).exists()) {
                break;
            }
            ++duplicatedCnt;
        }

        return new Triple<>(uniqueName, ext, fileName);
    }

    @SuppressWarnings("deprecation")
    public static File[] getExternalFilesDirs() {
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(AppContext.getApplication(), null);
        if (externalFilesDirs != null) {
            File[] files = new File[externalFilesDirs.length];
            for (int i = 0; i < externalFilesDirs.length; i++) {
                File file = externalFilesDirs[i];
                // An entry can be null, for example when a volume is unavailable; the exception is
                // ignored and that slot stays null.
                try {
                    //noinspection ConstantConditions
                    if (i == 0) {
                        file = file.getParentFile();
                        file = file.getParentFile();
                        file = file.getParentFile();
                    }
                    file = file.getParentFile();
                } catch (Exception ignore) {
                }
                files[i] = file;
            }
            return files;
        }

        return new File[0];
    }
}
