// Replacement for the nononsenseapps filepicker fragment (not served by any registry): a plain list of
// one folder's entries; tapping a folder opens it, tapping a file reports it to the hosting activity.
package com.nononsenseapps.filepicker;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one folder at a time in a ListView, with row 0 as ".." and then the folder's visible
 * entries, folders first and then by name ignoring case. onCreate reads the mode and start folder
 * from the setArgs arguments, or the saved current folder after recreation, and falls back to
 * external storage. onCreateView must build the adapter before showFolder fills it.
 */
public class FilePickerFragment extends Fragment {
    public static final int MODE_FILE = 0;
    public static final int MODE_DIR = 1;
    public static final int MODE_FILE_AND_DIR = 2;

    private static final String KEY_START_PATH = "start_path";
    private static final String KEY_MODE = "mode";
    private static final String KEY_ALLOW_MULTIPLE = "allow_multiple";
    private static final String KEY_ALLOW_CREATE_DIR = "allow_create_dir";
    private static final String KEY_CURRENT_PATH = "current_path";

    /** Implemented by the hosting activity. */
    public interface OnFilePickedListener {
        void onFilePicked(Uri file);

        void onCancelled();
    }

    protected int mode = MODE_FILE;
    // Kept as given; this picker reports one file per tap and offers no "new folder" action.
    private boolean allowMultiple;
    private boolean allowCreateDir;
    private File currentDir;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private OnFilePickedListener listener;

    public void setArgs(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir) {
        Bundle args = new Bundle();
        args.putString(KEY_START_PATH, startPath);
        args.putInt(KEY_MODE, mode);
        args.putBoolean(KEY_ALLOW_MULTIPLE, allowMultiple);
        args.putBoolean(KEY_ALLOW_CREATE_DIR, allowCreateDir);
        setArguments(args);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFilePickedListener) {
            listener = (OnFilePickedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mode = args.getInt(KEY_MODE, MODE_FILE);
        allowMultiple = args.getBoolean(KEY_ALLOW_MULTIPLE, false);
        allowCreateDir = args.getBoolean(KEY_ALLOW_CREATE_DIR, false);
        String path = savedInstanceState != null ? savedInstanceState.getString(KEY_CURRENT_PATH)
                : args.getString(KEY_START_PATH);
        currentDir = path != null ? new File(path) : Environment.getExternalStorageDirectory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(position);
            }
        });
        showFolder(currentDir);
        return list;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT_PATH, currentDir.getPath());
    }

    /** Directories are always shown; files only in the modes that pick files. */
    protected boolean isItemVisible(File file) {
        return isDir(file) || mode == MODE_FILE || mode == MODE_FILE_AND_DIR;
    }

    public boolean isDir(File path) {
        return path.isDirectory();
    }

    /** Row 0 is ".." (up; above the top folder it cancels); the rest are the folder's entries. */
    private void onEntryClicked(int position) {
        // A folder row only opens that folder, even in MODE_DIR or MODE_FILE_AND_DIR. A folder is
        // therefore never reported, unlike the library's picker, which can return a chosen folder
        // in those modes.
        File file = position == 0 ? currentDir.getParentFile() : entries.get(position - 1);
        if (file == null) {
            if (listener != null) {
                listener.onCancelled();
            }
        } else if (isDir(file)) {
            showFolder(file);
        } else if (listener != null) {
            listener.onFilePicked(Uri.fromFile(file));
        }
    }

    private void showFolder(File dir) {
        currentDir = dir;
        entries.clear();
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (isItemVisible(file)) {
                entries.add(file);
            }
        }
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (isDir(a) != isDir(b)) {
                    return isDir(a) ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        adapter.clear();
        adapter.add("..");
        for (File file : entries) {
            adapter.add(isDir(file) ? file.getName() + "/" : file.getName());
        }
    }
}
