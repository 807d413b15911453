/*
 * Copies every file in the folder holding ttnews.db, not only that database, into the app root
 * directory under the same names, overwriting earlier copies.
 */
package com.evrovan.log;

import com.evrovan.app.SogouApplication;
import com.taltevel.common.util.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Debug tool: copies the app's database files into the app's storage folder.
 */
public class DbCopier {

    public static void copyDb() {
        File[] files = SogouApplication.getInstance().getDatabasePath("ttnews.db").getParentFile().listFiles();
        // listFiles gives null when the folder is missing or unreadable.
        if (files == null) {
            return;
        }
        String dir = StorageDirs.getAppRootDir();
        for (File file : files) {
            try {
                FileUtils2.copy(new FileInputStream(file), new FileOutputStream(new File(dir, file.getName())));
            } catch (IOException e) {
                // A failing file is only logged, so the rest are still copied.
                e.printStackTrace();
            }
        }
    }
}
