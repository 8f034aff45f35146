/*
 * Drives JavaScriptBridge's lock calls as the page would and plays the lock and the system by
 * calling the captured callbacks. It then checks the javascript:LockResult URL last loaded into
 * page 0 and the state of the newest GATT link. Helpers share fields: lockAnswers sets notify,
 * which reply then fills with the lock's bytes. Replies are framed from an AA byte to an AF byte,
 * and failures reach the page as result 0 with a numeric code.
 */
package com.velmemex.tiandin.sharehouse;

import static com.velmemex.tiandin.sharehouse.TestApp.idle;
import static com.velmemex.tiandin.sharehouse.TestApp.lastUrl;
import static com.velmemex.tiandin.sharehouse.TestApp.page;
import static com.velmemex.tiandin.sharehouse.TestApp.pass;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.webkit.WebView;

import com.velmemex.tiandin.sharehouse.main.WebActivity;
import com.velmemex.tiandin.sharehouse.main.service.BluetoothLeService;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The lock is played through Robolectric's Bluetooth shadows: scan results, GATT link, replies. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * A well-formed Bluetooth address, unlike "lock-1", which the 1002 test uses.
     */
    private static final String LOCK = "C8:FD:19:4A:20:01";
    /**
     * Hex text as the page sends it; the tests expect it written as the bytes 0xAA 0x01 0x01 0xAF.
     */
    private static final String OPEN = "AA0101AF";

    private ActivityController<WebActivity> controller;
    private WebActivity main;
    private BluetoothAdapter adapter;
    private JavaScriptBridge fun;
    private WebView page;
    private BluetoothGattCharacteristic notify;

    /**
     * Before each test: logged in through TestApp, the adapter switched on, and page 0 kept as the
     * WebView that lock results reach.
     */
    @Before
    public void logIn() {
        controller = TestApp.logIn();
        main = controller.get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        fun = JavaScriptBridge.getInstance();
        page = page(main, 0);
    }

    private void assertResult(int result, String msg, int request) throws JSONException {
        assertEquals(msg, result(result, request).getString("msg"));
    }

    /** The lock result the page was handed last: javascript:LockResult(json, request). */
    private JSONObject result(int result, int request) throws JSONException {
        String url = lastUrl(page);
        assertTrue(url, url.startsWith("javascript:LockResult(") && url.endsWith("," + request + ")"));
        // The JSON is the text between the first '(' and the last ','. For
        // LockResult({"result":1,"msg":"AA01"},3) that is the object, and commas inside it do no
        // harm because only the last one splits off the request.
        JSONObject json = new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(',')));
        assertEquals(result, json.getInt("result"));
        return json;
    }

    /**
     * Each connectGatt adds a BluetoothGatt to the device's shadow list, so the last entry is the
     * latest attempt's link.
     */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(LOCK)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The lock accepts the link and offers its service; the app discovers it and sends the order. */
    private BluetoothGatt lockAnswers() throws InterruptedException {
        BluetoothGatt gatt = gatt();
        // Offers both characteristics and the notify descriptor, so get_connected_status scores 1
        // + 2 + 2 = 5.
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_LOCK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_LOCK_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_LOCK_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reports the link as up; the app then discovers services, switches notifications on and
        // writes the order, which the tests expect done after pass(700).
        shadowOf(gatt).notifyConnection(LOCK);
        idle();
        pass(700);
        return gatt;
    }

    /** The page asks to operate the lock (request 3), and the lock answers the link. */
    private BluetoothGatt operate(String order, int sendTime) throws InterruptedException {
        // sendTime bounds the wait for a reply, which the 1005 test shortens to 300.
        fun.startBluetooth(LOCK, order, 5000, sendTime, 3);
        return lockAnswers();
    }

    /**
     * Parses hex with Integer.parseInt, not hexToBytes, so the bytes fed to the callback don't
     * depend on the code under test.
     */
    private void reply(BluetoothGatt gatt, String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        notify.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        idle();
    }

    /**
     * After the written order and a complete reply, the page gets result 1 for request 3, and by
     * pass(1100) the link is disconnected and closed.
     */
    @Test
    public void operateConnectsSendsTheOrderUntilTheReplyHandsItToThePageThenDropsTheLink() throws Exception {
        BluetoothGatt gatt = operate(OPEN, 5000);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x01, 0x01, (byte) 0xAF}, shadowOf(gatt).getLatestWrittenBytes());

        reply(gatt, "AA00000001000000AF");
        assertResult(1, "AA00000001000000AF", 3);
        pass(1100);
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void operateWithBluetoothOffAsksToTurnItOnAndConnectsOnceItIsOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        fun.startBluetooth(LOCK, OPEN, 5000, 5000, 4);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(402, request.requestCode);

        // Pause, adapter turning on, RESULT_OK, resume: this is the order of events around the
        // system prompt, and afterwards the app connects with the order it was given.
        controller.pause();
        shadowOf(adapter).setEnabled(true);
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.resume();
        idle();
        BluetoothGatt gatt = lockAnswers();
        assertTrue(shadowOf(gatt).isConnected());
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x01, 0x01, (byte) 0xAF}, shadowOf(gatt).getLatestWrittenBytes());
        reply(gatt, "AA00000001000000AF");
        assertResult(1, "AA00000001000000AF", 4);
    }

    @Test
    public void scanReportsBluetoothOffOrTheFirstLockFoundOrAnEmptyListAfterTheDelay() throws Exception {
        // With the adapter off, the scan answers at once with result 0 and 1001.
        shadowOf(adapter).setEnabled(false);
        fun.scannBluetooth(3000, 1);
        assertResult(0, "1001", 1);

        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fun.scannBluetooth(3000, 2);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // The other device is skipped; the lock-named one is reported as a JSON array of name and
        // address, and scanning stops.
        scan.onLeScan(device("11:22:33:44:55:66", "Band"), -60, new byte[0]);
        scan.onLeScan(device(LOCK, "A_K-MAX01"), -50, new byte[0]);
        JSONObject found = new JSONArray(result(1, 2).getString("msg")).getJSONObject(0);
        assertEquals("A_K-MAX01", found.getString("name"));
        assertEquals(LOCK, found.getString("address"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        fun.scannBluetooth(300, 3);
        pass(500);
        assertResult(1, "[]", 3);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * With Bluetooth off, tureOnBluetooth opens the system prompt with code 402; refusing it gives
     * result 0 and 1000 under request 0.
     */
    @Test
    public void turnOnShowsTheSystemRequestAndARefusalReports1000() throws Exception {
        shadowOf(adapter).setEnabled(false);
        fun.tureOnBluetooth();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(402, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertResult(0, "1000", 0);
    }

    @Test
    public void aReplyIsCollectedFromItsAAFrameStartToItsAFEnd() throws Exception {
        BluetoothGatt gatt = operate(OPEN, 5000);
        page.loadUrl("about:blank");
        // 0102AF has no AA start and is dropped. AA000000 opens a frame without AF, so the page is
        // untouched, and 01000000AF closes it, handing over the joined AA00000001000000AF.
        reply(gatt, "0102AF");
        reply(gatt, "AA000000");
        assertEquals("about:blank", lastUrl(page));
        reply(gatt, "01000000AF");
        assertResult(1, "AA00000001000000AF", 3);
    }

    @Test
    public void aFrameTooShortToHoldAKindIsPassedOnAndEndsTheLink() throws Exception {
        BluetoothGatt gatt = operate(OPEN, 5000);
        // AA12 and 34AF join into AA1234AF, too short to hold a kind, yet it reaches the page and
        // the link ends.
        reply(gatt, "AA12");
        reply(gatt, "34AF");
        assertResult(1, "AA1234AF", 3);
        pass(1100);
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void aRepeatedReplyIsIgnoredButKind07IsAlwaysPassedOn() throws Exception {
        BluetoothGatt gatt = operate(OPEN, 5000);
        reply(gatt, "AA00000001000000AF");
        page.loadUrl("about:blank");
        // The repeated frame leaves the page at about:blank; the kind 07 frame that follows is
        // passed on.
        reply(gatt, "AA00000001000000AF");
        assertEquals("about:blank", lastUrl(page));
        reply(gatt, "AA00000007000000AF");
        assertResult(1, "AA00000007000000AF", 3);
    }

    @Test
    public void kind02With00EndsTheLink() throws Exception {
        BluetoothGatt gatt = operate(OPEN, 5000);
        // 00 as the kind 02 result ends the link; in the next test, 01 passes the frame on and
        // keeps the link.
        reply(gatt, "AA0000000200000000AF");
        pass(1100);
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void kind02WithAnotherResultKeepsTheLink() throws Exception {
        BluetoothGatt gatt = operate(OPEN, 5000);
        reply(gatt, "AA0000000200000001AF");
        assertResult(1, "AA0000000200000001AF", 3);
        pass(1100);
        assertTrue(shadowOf(gatt).isConnected());
    }

    @Test
    public void aLinkLostWhileConnectingIsRetriedTwiceThenReports1003() throws Exception {
        fun.startBluetooth(LOCK, OPEN, 5000, 5000, 3);
        // Each attempt is dropped with status 133 before connecting. After pass(600) the link
        // count is 2 after the first drop and 3 after the second, and it stays 3 after the third,
        // when retrying stops.
        for (int attempt = 1; attempt <= 3; attempt++) {
            page.loadUrl("about:blank");
            BluetoothGatt gatt = gatt();
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            pass(600);
            assertEquals(attempt < 3 ? attempt + 1 : 3, shadowOf(adapter.getRemoteDevice(LOCK)).getBluetoothGatts().size());
        }
        assertResult(0, "1003", 3);
    }

    @Test
    public void anAddressThatIsNotABluetoothAddressReports1002() throws Exception {
        fun.startBluetooth("lock-1", OPEN, 5000, 5000, 3);
        assertResult(0, "1002", 3);
    }

    @Test
    public void noReplyWithinTheSendTimeReports1005OnceAndDropsTheLink() throws Exception {
        // sendTime 300 with no reply: pass(400) brings result 0, 1005 and a dropped link, and
        // later the last result is still 1005.
        BluetoothGatt gatt = operate(OPEN, 300);
        pass(400);
        assertResult(0, "1005", 3);
        assertFalse(shadowOf(gatt).isConnected());
        pass(1500);
        assertResult(0, "1005", 3);
    }

    @Test
    public void anOrderThatIsNotAnEvenRunOfHexDigitsReports1006() throws Exception {
        // AZ01 has a non-hex character and AA010 an odd length; hexToBytes rejects both, giving
        // 1006 and a dropped link.
        for (String order : new String[]{"AZ01", "AA010"}) {
            BluetoothGatt gatt = operate(order, 5000);
            assertResult(0, "1006", 3);
            assertFalse(shadowOf(gatt).isConnected());
            idle();
        }
    }
}
