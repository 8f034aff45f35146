/*
 * Stand-in for the file picker library (droidninja.filepicker), which no registry here serves:
 * written for this app from its callers, with only the members they use.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Opens FilePickerActivity for images and/or videos (pickPhoto, answered under request code 233
 * with the path list "SELECTED_PHOTOS") or for any file (pickFile, 234 with "SELECTED_DOCS").
 */
public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private int maxCount = 1;
    private int theme;
    private boolean images = true;
    private boolean videos;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public FilePickerBuilder enableImagePicker(boolean enable) {
        images = enable;
        return this;
    }

    public FilePickerBuilder enableVideoPicker(boolean enable) {
        videos = enable;
        return this;
    }

    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(intent(activity, images, videos, false), REQUEST_CODE_PHOTO);
    }

    public void pickPhoto(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.getActivity(), images, videos, false), REQUEST_CODE_PHOTO);
    }

    public void pickFile(Activity activity) {
        activity.startActivityForResult(intent(activity, false, false, true), REQUEST_CODE_DOC);
    }

    public void pickFile(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.getActivity(), false, false, true), REQUEST_CODE_DOC);
    }

    private Intent intent(Context context, boolean images, boolean videos, boolean docs) {
        return new Intent(context, FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(FilePickerActivity.EXTRA_THEME, theme)
                .putExtra(FilePickerActivity.EXTRA_IMAGES, images)
                .putExtra(FilePickerActivity.EXTRA_VIDEOS, videos)
                .putExtra(FilePickerActivity.EXTRA_DOCS, docs);
    }
}
