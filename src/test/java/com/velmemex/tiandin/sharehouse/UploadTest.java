/*
 * Tests how a page's file input is answered. The WebChromeClient's onShowFileChooser starts
 * FilePickerActivity for a result; the test builds that picker, clicks a row, and feeds the
 * picker's result back to the activity, and the page's callback stores the chosen Uris in
 * received. @Before creates three empty files in shared storage: a png under DCIM, an mpg under
 * Movies and a txt at the top. Each accept type therefore has a known set of matches. The tests
 * cover a main-screen tab, cancelling, and how the login page maps accept types to listings and
 * request codes.
 */
package com.velmemex.tiandin.sharehouse;

import static com.velmemex.tiandin.sharehouse.TestApp.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.main.WebLoginActivity;

import droidninja.filepicker.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A page's file input, answered through the picker the app starts; shared storage holds three files. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private File photo;
    private File clip;
    private File notes;
    /**
     * Written by the callback passed to onShowFileChooser. Null means the page was told that no
     * file was chosen.
     */
    private Uri[] received;

    @Before
    public void storage() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        photo = file(root, "DCIM/photo.png");
        clip = file(root, "Movies/clip.mpg");
        notes = file(root, "notes.txt");
    }

    private static File file(File root, String path) throws Exception {
        File file = new File(root, path);
        // mkdirs creates DCIM or Movies as needed. createNewFile leaves an empty file, which is
        // enough for the picker to list it.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Only getMode and getAcceptTypes carry values. The tests read the picker request the activity
     * starts, not the one createIntent would give.
     */
    private static WebChromeClient.FileChooserParams accepting(final String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    /** The page asks for a file; returns the picker request the app started from the activity. */
    private ShadowActivity.IntentForResult input(Activity activity, WebView web, String accept) {
        // The lambda stores whatever value the app hands back, null included, in received.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> received = value, accepting(accept));
        // Consumes the recorded request, so each call returns the request of the latest input
        // only.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static FilePickerActivity picker(ShadowActivity.IntentForResult request) {
        return Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
    }

    private static ListView list(FilePickerActivity picker) {
        // The picker's list is taken as the first child of its content frame, and each item is a
        // path String.
        return (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> listed(FilePickerActivity picker) {
        ListView list = list(picker);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            paths.add((String) list.getItemAtPosition(i));
        }
        return paths;
    }

    private static void answer(Activity activity, ShadowActivity.IntentForResult request, FilePickerActivity picker) {
        // Sends the picker's result code and intent back to the activity under the original
        // request intent, as the system does when the picker finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void anImageChosenInTheTabsPickerReachesThePage() {
        WebActivity main = TestApp.logIn().get();
        WebView store = page(main, 3);
        ShadowActivity.IntentForResult request = input(main, store, "image/*");
        FilePickerActivity picker = picker(request);
        assertEquals(Collections.singletonList(photo.getPath()), listed(picker));

        list(picker).performItemClick(null, 0, 0);
        answer(main, request, picker);
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, received);
    }

    @Test
    public void cancellingGivesThePageNoFileAndTheNextInputOpensThePickerAgain() {
        WebActivity main = TestApp.logIn().get();
        WebView friend = page(main, 1);
        ShadowActivity.IntentForResult request = input(main, friend, "");
        FilePickerActivity picker = picker(request);
        picker.onBackPressed();
        // received is preset to an empty array, so a null afterwards proves the callback ran and
        // was given null on cancel.
        received = new Uri[0];
        answer(main, request, picker);
        assertNull(received);

        // A second input must still start the picker, so a cancelled request does not block later
        // ones.
        assertEquals(FilePickerActivity.class.getName(), input(main, friend, "").intent.getComponent().getClassName());
    }

    @Test
    public void theLoginPagesAcceptTypeChoosesImagesVideosOrAnyFile() {
        WebLoginActivity login = TestApp.startLogin(new Intent(RuntimeEnvironment.getApplication(), WebLoginActivity.class));
        WebView web = (WebView) login.findViewById(R.id.web_login);
        String[] accepts = {"", "video/*", "application/pdf"};
        String[][] lists = {{photo.getPath()}, {clip.getPath()}, {photo.getPath(), clip.getPath(), notes.getPath()}};
        int[] codes = {233, 233, 234};
        for (int i = 0; i < accepts.length; i++) {
            ShadowActivity.IntentForResult request = input(login, web, accepts[i]);
            FilePickerActivity picker = picker(request);
            assertEquals(codes[i], request.requestCode);
            assertEquals(Arrays.asList(lists[i]), listed(picker));
            // Each pass clicks the last row, so the file expected back is the last path in that
            // row's list.
            list(picker).performItemClick(null, lists[i].length - 1, 0);
            answer(login, request, picker);
            assertArrayEquals(new Uri[]{Uri.fromFile(new File(lists[i][lists[i].length - 1]))}, received);
        }
    }
}
