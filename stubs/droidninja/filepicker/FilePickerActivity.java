/*
 * Stand-in for the file picker library (droidninja.filepicker), which no registry here serves:
 * written for this app from its callers, with only the members they use.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the files of shared storage of the asked kind (images, videos, or any file); each tap
 * chooses one, and at maxCount chosen the paths go back to the caller. Back answers
 * RESULT_CANCELED.
 */
public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener {
    static final String EXTRA_MAX_COUNT = "maxCount";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_IMAGES = "images";
    static final String EXTRA_VIDEOS = "videos";
    static final String EXTRA_DOCS = "docs";

    private final ArrayList<String> paths = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        collect(Environment.getExternalStorageDirectory());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child);
            } else if (accepts(child.getName())) {
                paths.add(child.getPath());
            }
        }
    }

    private boolean accepts(String name) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_DOCS, false)) {
            return true;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null
                && (intent.getBooleanExtra(EXTRA_IMAGES, false) && type.startsWith("image/")
                || intent.getBooleanExtra(EXTRA_VIDEOS, false) && type.startsWith("video/"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = paths.get(position);
        if (!selected.contains(path)) {
            selected.add(path);
        }
        // In this stub a tap only adds a path, so tapping a chosen file again never removes it,
        // and the result returns as soon as maxCount paths are chosen; the public library toggles
        // each item's selection and returns the chosen paths when the user confirms with its done
        // action.
        if (selected.size() >= getIntent().getIntExtra(EXTRA_MAX_COUNT, 1)) {
            String key = getIntent().getBooleanExtra(EXTRA_DOCS, false)
                    ? FilePickerBuilder.KEY_SELECTED_DOCS : FilePickerBuilder.KEY_SELECTED_PHOTOS;
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(key, selected));
            finish();
        }
    }
}
