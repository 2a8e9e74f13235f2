/*
 * Keeps a size-limited sync log under logs in the app's internal files directory. getLogFile
 * creates the directory and sync-log.1 when missing. Once sync-log.1 grows past the limit, older
 * logs move up one number, sync-log.3 is dropped, and an empty sync-log.1 is started.
 */
package com.evnevia.iformdomainsdk.domain.logging;

import android.content.Context;

import com.evnevia.iformdomainsdk.data.Iform;

import java.io.File;
import java.io.IOException;

public final class LogRotator {

    private static final int TOTAL_FILES = 3;
    private static final int FILE_SIZE_LIMIT = 5_000_000;
    public static final LogRotator INSTANCE = new LogRotator();

    private LogRotator() {
        //prevent external initialization
    }

    private boolean isLimitReached(File logFile) {
        // The check is strictly greater, so a file of exactly 5,000,000 bytes is not rotated.
        return logFile.exists() && logFile.length() > FILE_SIZE_LIMIT;
    }

    private void rotateLogs(File logDir){
        // Runs from the top down so each rename lands on a freed name: sync-log.3 is deleted and
        // .2 renamed to .3, then .2 is deleted and .1 renamed to .2.
        for (int i = TOTAL_FILES; i >= 2; i--) {
            File sourceFile = new File(logDir, "sync-log." + i);
            sourceFile.delete();
            new File(logDir, "sync-log." + (i - 1)).renameTo(sourceFile);
        }
    }

    public File getLogFile() throws IOException {
        Context context = Iform.INSTANCE.getContext();
        if (context==null) throw new IllegalArgumentException("SDK not initialized. You must call Iform.init(context) before using the SDK");
        final File logDir = new File(context.getFilesDir(), "logs");
        if (!logDir.exists())
            logDir.mkdirs();
        final File logFile = new File(logDir, "sync-log." + 1);
        if (!logFile.exists())
            logFile.createNewFile();
        if (INSTANCE.isLimitReached(logFile)) {
            INSTANCE.rotateLogs(logDir);
            logFile.delete();
            logFile.createNewFile();
        }
        return logFile;
    }
}
