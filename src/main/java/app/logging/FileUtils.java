package app.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * File and directory helpers. Failures are logged and reported by the return value.
 */
public class FileUtils {

    /**
     * Creates the directory and its parents when missing. True when it exists afterwards.
     */
    public static boolean ensureDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates dir/name (and dir when missing) unless it exists. Returns the file, or null when it
     * cannot be created.
     */
    public static File createFile(String dir, String name) {
        if (!ensureDir(dir)) {
            return null;
        }
        File file = new File(dir, name);
        try {
            if (file.exists() || file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            LogUtils.logException(e);
        }
        return null;
    }

    /**
     * Copies src over dest. True on success.
     */
    public static boolean copyFile(String src, String dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtils.logException(e);
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Writes the bytes to dir/name (creating dir), replacing the file. True on success.
     */
    public static boolean writeBytesToFile(byte[] bytes, String dir, String name) {
        if (bytes == null || !ensureDir(dir)) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, name));
            out.write(bytes);
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtils.logException(e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Bytes as text with up to two decimals: "512B", "1.5KB", "12.34MB", "2GB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String getFormattedFileSize(File file) {
        return formatFileSize(file.length());
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
