/*
 * Finds every value listed under one key in a per-name configuration file under the system root.
 * The constructor only fixes the path, and nothing is opened until getItems. The file is read
 * again on each call, so changes to it show without a new object.
 */
package com.teltario.UpdateLauncher;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the device's configuration file <system root>/etc/<name>.conf, one "key=value" item a
 * line. A line splits at its first '=', so a value may hold '=' itself.
 */
public class DeviceConf {
    private final File mFile;

    public DeviceConf(String name) {
        this.mFile = new File(Environment.getRootDirectory(), "etc/" + name + ".conf");
    }

    /**
     * Returns the values of every line with this key, in the file's order, read at each call; def
     * when the file is missing or has no such line.
     */
    public String[] getItems(String key, String[] def) {
        ArrayList<String> items = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(mFile));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eqPos = line.indexOf('=');
                    // eqPos > 0 skips lines with no '=' and lines that start with one, so an empty
                    // key never matches. Keys and values are both trimmed, so the line "alias =
                    // A=B" gives key alias and value "A=B".
                    if (eqPos > 0 && line.substring(0, eqPos).trim().equals(key)) {
                        items.add(line.substring(eqPos + 1).trim());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Values already collected are dropped here, so a read that fails partway gives def,
            // not a partial list.
            return def;
        }
        // An empty list also becomes def, so the caller cannot tell a missing file from a file
        // without the key.
        return items.isEmpty() ? def : items.toArray(new String[items.size()]);
    }
}
