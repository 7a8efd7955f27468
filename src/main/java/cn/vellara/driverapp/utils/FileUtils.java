/*
 * Helpers for files in external storage and the app cache: building paths, making temp files with
 * random names, guessing MIME types and copying content URIs to local files. The cache helpers
 * read the context stored in MainApplication.applicationContext, so they only work once it is set.
 */
package cn.vellara.driverapp.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import cn.vellara.driverapp.MainApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Frequently used file access utilities
 */
public class FileUtils {

    public static String isFileExist(String name) throws IOException {
        File file=new File(Environment.getExternalStorageDirectory(),name);
        // First tries to create the name as a directory; if mkdirs fails, for example because it
        // already exists, it tries to create a plain file. Either way the absolute path is
        // returned.
        if(!file.mkdirs()){
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    public static File getCachePath() {
        return MainApplication.applicationContext.getCacheDir();
    }

    public static File getExternalCachePath() {
        return MainApplication.applicationContext.getExternalCacheDir();
    }

    public static File getAvailableCachePath() {
        // External cache is used when external storage is emulated; otherwise the internal cache
        // directory is used.
        if (Environment.isExternalStorageEmulated()) {
            return getExternalCachePath();
        } else {
            return getCachePath();
        }
    }

    public static File getTempFile(String url) throws IOException {
        Uri uri = Uri.parse(url);
        String filename = uri.getLastPathSegment();
        // File.createTempFile needs a prefix of at least 3 characters, so a shorter or missing
        // last segment is replaced by a random 6-character name.
        if (filename == null || filename.length() < 3) {
            filename = getRandomFilename(6);
        }
        // A null suffix makes createTempFile add ".tmp", and it inserts random digits after the
        // prefix.
        return File.createTempFile(filename, null, getAvailableCachePath());
    }

    public static File createTempFile() throws IOException{
        return File.createTempFile(getRandomFilename(6), null, getAvailableCachePath());
    }

    public static String getRandomFilename(int length) {
        String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder strBld = new StringBuilder();
        Random rand = new Random();
        while(strBld.length() < length) {
            // nextFloat is in [0, 1), so the index falls between 0 and 35 and always lies inside
            // the 36-character set.
            int index = (int)(rand.nextFloat() * charSet.length());
            strBld.append(charSet.charAt(index));
        }
        return strBld.toString();
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null && !extension.isEmpty()) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            // Unknown or missing extensions fall back to the generic binary type.
            type = "application/octet-stream";
        }
        return type;
    }

    public static File saveToRandomFile(Context context, Uri uri) {
        final int sampleCount = 1024;
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        File targetFile = null;
        try {
            // If creating the temp file fails, the catch logs the error and the method returns
            // null.
            targetFile = createTempFile();
            String path = targetFile.getAbsolutePath();

            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile, false));

            byte[] buffer = new byte[sampleCount];
            int read;
            // Copies in 1024-byte chunks until read returns -1; if a read or write fails partway,
            // the partly written file is still returned.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch(IOException exception) {
            exception.printStackTrace();
        } finally {
            // Both streams are closed in finally, whether the copy succeeded or not.
            try {
                if(inputStream != null)
                    inputStream.close();
                if(outputStream != null)
                    outputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return targetFile;
    }

}
