package com.torbedor.tv.utils;

import android.content.Context;

import com.norvolin.tv.app.shared.IOHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for working with files in the APK assets.
 *
 */
public class AssetUtil {

    /**
     * Copies file from the APK assets to the given location.
     * If a failure occurs, the file will be deleted and an exception will be thrown.
     *
     *
     * @param assetName name of the file in the APK assets
     * @param destFile   file to copy file to
     * @param context context used to open the assets
     * @throws IOException if reading the asset or writing the file fails
     */
    public static void copyAssetToFile(String assetName, File destFile, Context context) throws IOException {
        // Copies an asset to destFile, creating missing parent directories. On any IOException the
        // partly written file is deleted and the exception is rethrown.
        InputStream is = null;
        boolean wasIOError = false;
        try {
            is = context.getAssets().open(assetName);
            File parentDir = destFile.getParentFile();
            // make sure parent dir exists
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("Failed to created directory: " + parentDir.getPath());
                }
            }
            FileUtil.copyStreamToFile(is, destFile);
        }
        catch (IOException e) {
            wasIOError = true;
            throw e;
        }
        finally {
            IOHelper.closeSilent(is);
            // The file is deleted only after the stream is closed, and only when an IOException
            // occurred.
            if (wasIOError) {
                destFile.delete();
            }
        }
    }
}
