/*
 * Tests the version check that the main screen starts after login, against a local HTTP server.
 * serve() binds the JDK server to the host and port of SysConstant.BASE_IP and answers from files
 * under stubs/server; it can replace the version.json reply with given JSON. check() grants
 * storage, logs in, runs the VerionService the app asked for, and waits until the service stops
 * itself. versionDialog() then builds the dialog activity the service started. The three tests
 * cover a newer version that is downloaded and installed, a version that is not newer, and a
 * failed download.
 */
package com.velmemex.tiandin.sharehouse;

import static com.velmemex.tiandin.sharehouse.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.utils.versionUpdate.CustomVersionDialogActivity;
import com.velmemex.tiandin.sharehouse.utils.versionUpdate.VerionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The version server is played by the JDK's HTTP server, on SysConstant's address, with stubs/server's files. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in serve(). Every test calls serve first, because stopServer uses it after each test to
     * free the port.
     */
    private HttpServer server;
    private WebActivity main;

    private void serve(final String versionInfo) throws Exception {
        URI base = URI.create(SysConstant.BASE_IP);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File("stubs/server" + path);
            // A non-null versionInfo replaces only paths ending in version.json. Every other path
            // is read from stubs/server, and a path with no file there gives null.
            byte[] body = versionInfo != null && path.endsWith("version.json") ? versionInfo.getBytes(StandardCharsets.UTF_8)
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 tells the JDK server that no body follows, which goes with the 404. A
            // 200 sends the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Storage allowed, the main screen checks the version: the system runs the service it starts. */
    private VerionService check() throws Exception {
        // Storage is granted before logIn, so it is already in place when the main screen starts
        // the check.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = TestApp.logIn().get();
        // Robolectric only records the service intent and does not run the service, so the test
        // builds the service from that intent and starts it itself (flags 0, start id 1).
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VerionService.class.getName(), started.getComponent().getClassName());
        VerionService service = Robolectric.buildService(VerionService.class, started).create().startCommand(0, 1).get();
        // await polls up to 200 times, 25 ms apart (about five seconds), running the main looper
        // each time, until the service has called stopSelf.
        await(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private CustomVersionDialogActivity versionDialog() {
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomVersionDialogActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(CustomVersionDialogActivity.class, shown).setup().get();
    }

    @Test
    public void aNewerVersionIsShownAndUpdateDownloadsTheApkWithProgressThenOpensTheInstaller() throws Exception {
        serve(null);
        check();
        // serve(null) makes version.json come from stubs/server, whose content gives the 1.1 title
        // and the two-line message.
        CustomVersionDialogActivity update = versionDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("检测到新版本(1.1)", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("1. 修复蓝牙开锁偶尔失败\n2. 优化页面加载速度", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());

        // The click must finish the main screen and begin the download. The installer intent comes
        // later from the download, so the test waits for it.
        dialog.findViewById(R.id.btn_update).performClick();
        TestApp.idle();
        assertTrue(main.isFinishing());
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data is the downloaded file, which must begin with the "placeholder" text
        // served from stubs/server.
        assertTrue(new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())).startsWith("placeholder"));
        // loadingView is read by reflection. After a successful download, its progress text must
        // show 100%.
        View loading = ReflectionHelpers.getField(update, "loadingView");
        TextView progress = (TextView) loading.findViewById(R.id.tv_progress);
        assertEquals("下载进度：100%", progress.getText().toString());
    }

    @Test
    public void aVersionNotAboveTheAppsShowsNoDialog() throws Exception {
        // A serverVersion of 1 is not above the app's own version, so no dialog activity starts
        // and the main screen stays open.
        serve("{\"serverVersion\":1,\"apkPath\":\"/sharehouse/appdownload/sharehouse.apk\",\"versionName\":\"1.0\",\"updContent\":\"\"}");
        check();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aFailedDownloadShowsTheFailDialog() throws Exception {
        // apkPath names a file that stubs/server lacks, so the server answers 404 and the download
        // fails. serverVersion 3 still makes the dialog appear.
        serve("{\"serverVersion\":3,\"apkPath\":\"/sharehouse/appdownload/missing.apk\",\"versionName\":\"1.2\",\"updContent\":\"\"}");
        check();
        versionDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_update).performClick();
        // The fail dialog appears only after the download reports failure, so the test waits for
        // it. Afterwards, no installer intent may be started.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("下载失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
