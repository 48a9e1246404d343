/*
 * Hosts a BeatPickerFragment under a toolbar and sets it up from the launching intent's extras. It
 * turns the fragment's pick or cancel callback into this activity's result, then finishes.
 */
package com.dorvira.mark2.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.dorvira.mark2.R;
import com.nononsenseapps.filepicker.FilePickerFragment;

/**
 * Picks a beat file on the device: folders and .m4a files (BeatPickerFragment), from the folder and
 * in the mode the caller asks for; the result's data is the file's file:// Uri.
 */
public class BeatPickerActivity extends AppCompatActivity implements FilePickerFragment.OnFilePickedListener {
    /**
     * Each of these extra keys is optional, and onCreate falls back to a default when one is
     * missing.
     */
    static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    static final String EXTRA_MODE = "nononsense.intent.MODE";
    static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.choose_beat_file);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing picker, and adding another would stack a second one.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String startPath = intent.getStringExtra(EXTRA_START_PATH);
            BeatPickerFragment fragment = new BeatPickerFragment();
            // Without a start path, the picker opens at the root of external storage. The mode
            // defaults to picking files, and multiple selection and folder creation are off by
            // default. Multiple selection is read from the platform's EXTRA_ALLOW_MULTIPLE key,
            // not from a key of this class.
            fragment.setArgs(startPath != null ? startPath : Environment.getExternalStorageDirectory().getPath(),
                    intent.getIntExtra(EXTRA_MODE, FilePickerFragment.MODE_FILE),
                    intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false));
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public void onFilePicked(Uri file) {
        // The picked file's Uri goes back as the data of the result intent.
        setResult(RESULT_OK, new Intent().setData(file));
        finish();
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
