/*
 * Tests two helpers. CountDownTimerUtils drives a TextView's countdown on the main looper's clock,
 * and DataCleanUtils reports the total size of the internal and external cache directories.
 */
package com.velmemex.tiandin.sharehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.velmemex.tiandin.sharehouse.utils.CountDownTimerUtils;
import com.velmemex.tiandin.sharehouse.utils.DataCleanUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theCodeButtonCountsDownUnclickableThenOffersANewCode() {
        TextView code = new TextView(app);
        // 60 s in 1 s ticks. At 1.5 s the text shows 59 and the view is not clickable. After 54 s
        // more (55.5 s) it shows 05, zero-padded. After 5 s more (60.5 s) the view offers a new
        // code and is clickable again.
        new CountDownTimerUtils(code, 60000, 1000).start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("59秒后可重新发送", code.getText().toString());
        assertFalse(code.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(54));
        assertEquals("05秒后可重新发送", code.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("重新获取验证码", code.getText().toString());
        assertTrue(code.isClickable());
    }

    @Test
    public void theCacheSizeCountsBothCachesReadably() throws Exception {
        // Clearing first makes the total start at 0B, whatever earlier runs left behind.
        DataCleanUtils.clearAllCache(app);
        assertEquals("0B", DataCleanUtils.getTotalCacheSize(app));
        write(new File(app.getCacheDir(), "a"), 1024);
        File nested = new File(app.getExternalCacheDir(), "web/b");
        nested.getParentFile().mkdirs();
        write(nested, 512);
        // 1024 bytes plus 512 bytes nested under the external cache make 1536 bytes, shown as
        // 1.5KB, so files in subdirectories count too.
        assertEquals("1.5KB", DataCleanUtils.getTotalCacheSize(app));
    }

    private static void write(File file, int bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
    }
}
