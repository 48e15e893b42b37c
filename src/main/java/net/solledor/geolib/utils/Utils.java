package net.solledor.geolib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class Utils {

    private static final String TAG = "Utils";
    private static final String LOG_FILE = "solledor_log.txt";

    /**
     * Appends the line, with its time, to the log file on external storage. A failure is logged, not thrown.
     */
    public static synchronized void write(String _line) {
        File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE);
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(new Date() + " " + _line + "\n");
            writer.close();
        } catch (IOException ex) {
            Log.e(TAG, "Could not write the log: " + ex.getMessage());
        }
    }
}
