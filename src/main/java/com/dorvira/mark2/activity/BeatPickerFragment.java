/*
 * Limits the file picker to folders and .m4a files. In the file modes a non-directory is shown
 * only if its extension matches ignoring case, and in any other mode only directories appear.
 */
package com.dorvira.mark2.activity;

import android.support.annotation.NonNull;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

public class BeatPickerFragment extends FilePickerFragment {

    private static final String EXTENSION = ".m4a";

    @Override
    protected boolean isItemVisible(final File file) {
        if (!isDir(file) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)) {
            return EXTENSION.equalsIgnoreCase(getExtension(file));
        } else {
            return isDir(file);
        }
    }

    private String getExtension(@NonNull File file) {
        String path = file.getPath();
        // The extension runs from the last dot in the whole path, dot included, so "Beat.M4A"
        // gives ".M4A". A path with no dot gives null, which equalsIgnoreCase treats as no match.
        int i = path.lastIndexOf(".");
        if (i < 0) {
            return null;
        } else {
            return path.substring(i);
        }
    }
}
