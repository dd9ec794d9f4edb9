/*
 * Lists one directory at a time under external storage, keeping only visible folders and files
 * with accepted extensions, and orders the result with folders first, then by name. The static
 * helpers map names and extensions to icon resources and detect images. loadDirectory records the
 * path it last listed so isAtRoot can compare it with the storage root.
 */
package com.pridarix.model;

import com.pridarix.R;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LocalFileBrowser {
    /**
     * Set once, from external storage, in the constructor.
     */
    private String rootPath;
    /**
     * Null until the first loadDirectory call.
     */
    private String currentPath;

    public static String getExtension(String name) {
        // Uses the last dot: "a.tar.gz" gives "gz", "notes" gives "" and ".nomedia" gives
        // "nomedia".
        int pos = name.lastIndexOf('.');
        return (pos >= 0) ? name.substring(pos + 1) : "";
    }

    public static int getIconRes(String extension) {
        String tmp = extension;
        // Null or empty input maps to the unknown-file icon.
        if (TextUtils.isEmpty(tmp)) {
            tmp = "";
        } else {
            // Lowercased before the switch, so "PDF" matches the "pdf" case.
            tmp = tmp.toLowerCase(Locale.getDefault());
        }

        switch (tmp) {
            case "doc":
            case "docx":
                return R.drawable.ic_file_doc;
            case "xls":
            case "xlsx":
                return R.drawable.ic_file_xls;
            case "pdf":
                return R.drawable.ic_file_pdf;
            case "ppt":
            case "pptx":
                return R.drawable.ic_file_ppt;
            case "jpg":
            case "JPG":
            case "jpeg":
            case "JPEG":
            case "png":
            case "PNG":
            case "gif":
            case "GIF":
            case "bmp":
            case "BMP":
                return R.drawable.ic_file_image;
            case "txt":
                return R.drawable.ic_file_txt;
            default:
                return R.drawable.ic_file_unknown;
        }
    }

    public static boolean isGifFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, so no pixel memory is allocated; outMimeType stays null when
        // the file can't be decoded, which makes the method return false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        String mime = options.outMimeType;

        return !TextUtils.isEmpty(mime) && mime.toLowerCase().contains("gif");
    }

    /**
     * Matches only all-lowercase or all-uppercase spellings; "Png" returns false.
     */
    public static boolean isImageExtension(String ext) {
        return TextUtils.equals(ext, "png") ||
                TextUtils.equals(ext, "PNG") ||
                TextUtils.equals(ext, "jpg") ||
                TextUtils.equals(ext, "JPG") ||
                TextUtils.equals(ext, "jpeg") ||
                TextUtils.equals(ext, "JPEG") ||
                TextUtils.equals(ext, "gif") ||
                TextUtils.equals(ext, "GIF") ||
                TextUtils.equals(ext, "bmp") ||
                TextUtils.equals(ext, "BMP");
    }

    private boolean isDocumentExtension(String ext) {
        // Lowercased first, so "DOCX" and "Docx" both match.
        ext = ext.toLowerCase();
        return TextUtils.equals(ext, "doc") ||
                TextUtils.equals(ext, "docx") ||
                TextUtils.equals(ext, "pdf") ||
                TextUtils.equals(ext, "xls") ||
                TextUtils.equals(ext, "xlsx") ||
                TextUtils.equals(ext, "ppt") ||
                TextUtils.equals(ext, "pptx") ||
                TextUtils.equals(ext, "png") ||
                TextUtils.equals(ext, "bmp") ||
                TextUtils.equals(ext, "jpg") ||
                TextUtils.equals(ext, "jpeg") ||
                TextUtils.equals(ext, "txt");
    }

    public LocalFileBrowser() {
        // Top of browsing, taken from the external storage directory.
        rootPath = Environment.getExternalStorageDirectory().getPath();
    }

    private File[] listFiles2(String path) {
        File file = new File(path);
        // listFiles returns null when the path is not a readable directory.
        return file.listFiles();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public ArrayList<LocalFile> loadDirectory(String path) {
        // Recorded before listing, so isAtRoot reflects the requested path even when listing
        // fails.
        currentPath = path;
        ArrayList<LocalFile> files = new ArrayList<>();

        File[] fileList = listFiles2(path);
        if (fileList == null) {
            // A missing or unreadable directory yields an empty list.
            return files;
        }

        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isHidden())
                continue;

            String fileName = fileList[i].getName();
            boolean isDirectory = fileList[i].isDirectory();
            String ext = getExtension(fileName);
            // Folders are kept whatever their name; files need an extension accepted by
            // isDocumentExtension.
            if (isDirectory || isDocumentExtension(ext)) {
                files.add(new LocalFile(fileList[i].getAbsolutePath()));
            }
        }

        // 按照文件名排序
        Collections.sort(files, new Comparator<LocalFile>() {
            @Override
            public int compare(LocalFile t0, LocalFile t1) {
                // Case-insensitive, so "b.txt" sorts before "C.doc".
                return t0.getName().compareToIgnoreCase(t1.getName());
            }
        });
        // 按照文件类型排序
        Collections.sort(files, new Comparator<LocalFile>() {
            @Override
            public int compare(LocalFile t0, LocalFile t1) {
                // Collections.sort is stable, so this second pass puts folders before files while
                // keeping the name order from the first pass within each group.
                boolean d0 = t0.isDirectory();
                boolean d1 = t1.isDirectory();
                if (d0 && d1 || !d0 && !d1)
                    return 0;
                else if (d0 && !d1)
                    return -1;
                else
                    return 1;
            }
        });

        return files;
    }

    public String getRootPath() {
        return rootPath;
    }

    public boolean isAtRoot() {
        // Exact string match, so a path with a trailing slash does not count as the root.
        return TextUtils.equals(rootPath, currentPath);
    }
}
