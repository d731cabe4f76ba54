package com.example.changevoice.util2;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StoragePaths {
    private static String rootDir;

    static {
        // Computed once at class load. It ends with a separator so names can be appended directly.
        StoragePaths.rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    public static String getBaseDir(final Context context) {
        // Falls back to the app-private files directory when external storage is not mounted.
        if (Environment.getExternalStorageState().equals("mounted")) {
            return StoragePaths.rootDir;
        }
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public static File ensureDir(String dirName) {
        // Always under the external root, whatever getBaseDir's mount check would return.
        final File file = new File(StoragePaths.rootDir + dirName + File.separator);
        file.mkdirs();
        System.out.println("file = " + file.exists());
        return file;
    }
}
