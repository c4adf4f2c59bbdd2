/*
 * Copies the assets that the asset list (assets/assets.lst, one name a line) names into the app's
 * files folder. An app without the list ships nothing to copy.
 */
package com.fenverio.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetCopyer {
    private static final String ASSET_LIST = "assets.lst";
    private final Context context;

    public AssetCopyer(Context context) {
        this.context = context;
    }

    /** True when it copied the listed assets into the files folder; false when none are listed. */
    public boolean copyWithList() throws IOException {
        InputStream list;
        try {
            list = context.getAssets().open(ASSET_LIST);
        } catch (FileNotFoundException e) {
            return false;
        }
        boolean copied = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(list, "UTF-8"))) {
            String name;
            while ((name = reader.readLine()) != null) {
                name = name.trim();
                if (name.length() > 0) {
                    copy(name, new File(context.getFilesDir(), name));
                    copied = true;
                }
            }
        }
        return copied;
    }

    private void copy(String asset, File target) throws IOException {
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
