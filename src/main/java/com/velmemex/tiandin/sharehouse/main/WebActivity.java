/*
 * Drives a tabbed screen whose first tab hosts a WebView, and carries out the Bluetooth LE lock
 * operations and scans the page asks for through the JavaScript bridge. Each request ends with a
 * JSON string passed to the page's LockResult function. An operation runs as a chain of callbacks:
 * operateBle, or a turn-on broadcast, leads to connectDevice; the service's broadcasts move
 * connect_status from STATU_NULL through STATU_CONNECTING and STATU_CONNECTED to STATU_READY;
 * sendMessage writes the order; disposeData assembles the reply before the link is dropped. Five
 * java.util.Timer fields guard the connect, write, reply, scan and disconnect steps, and each is
 * cancelled and replaced as the chain moves on. On startup the activity also asks for storage
 * permission and then starts a forced version check.
 */
package com.velmemex.tiandin.sharehouse.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import butterknife.BindArray;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.allenliu.versionchecklib.core.AllenChecker;
import com.allenliu.versionchecklib.core.VersionParams;
import com.orhanobut.logger.Logger;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;
import com.velmemex.tiandin.sharehouse.R;
import com.velmemex.tiandin.sharehouse.customView.NoScrollViewPager;
import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.main.adapter.FragmentAdapter;
import com.velmemex.tiandin.sharehouse.main.fragment.DeviceFragment;
import com.velmemex.tiandin.sharehouse.main.fragment.EventFragment;
import com.velmemex.tiandin.sharehouse.main.fragment.FriendFragment;
import com.velmemex.tiandin.sharehouse.main.fragment.MineFragment;
import com.velmemex.tiandin.sharehouse.main.fragment.StoreFragment;
import com.velmemex.tiandin.sharehouse.main.service.BluetoothLeService;
import com.velmemex.tiandin.sharehouse.main.service.JavaScriptBridge;
import com.velmemex.tiandin.sharehouse.utils.MixUtils;
import com.velmemex.tiandin.sharehouse.utils.versionUpdate.CustomVersionDialogActivity;
import com.velmemex.tiandin.sharehouse.utils.versionUpdate.VerionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one operation or scan at a time: address, order, delay and request are single fields, so
 * each new call replaces the values that later callbacks will read.
 */
@SuppressLint("NewApi")
public class WebActivity extends AppCompatActivity {

    @BindView(R.id.tab_container)
    NoScrollViewPager tab_container;
    @BindView(R.id.tab_title)
    TabLayout tab_title;
    @BindArray(R.array.tabName_main)
    String[] tabName;

    private FragmentAdapter fAdapter;
    private List<Fragment> list_fragment;
    /**
     * Static flag shared by all instances; it is true for two seconds after the first back press,
     * and a second press in that window finishes the activity.
     */
    private static Boolean isExit = false;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static WebActivity mainActivity;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Target lock address, kept so that disconnect retries and the turn-on broadcast can reconnect
     * to it without the caller.
     */
    private String address;
    /**
     * Command text written by sendMessage on each resend tick.
     */
    private String order;
    /**
     * Cleared after each write and set by the first complete reply, so repeated answers to resent
     * orders are logged and dropped.
     */
    private boolean hasReply;
    private JavaScriptBridge jsBridge;
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    /**
     * Caller's source code, echoed as the second LockResult argument so the page can tell which
     * request a result belongs to.
     */
    private int request;
    /**
     * Milliseconds shared by both flows: the reply timeout for operateBle and the scan length for
     * startScanLeDevice.
     */
    private int delay;
    /**
     * Each timer runs its task on its own background thread; the connect, send, reply and scan
     * tasks hop back with runOnUiThread before touching state.
     */
    private Timer timer_connect;
    private Timer timer_send;
    private Timer timer_reciver;
    private Timer timer_scan;
    private Timer timer_disconnect;

    /**
     * Link state: STATU_NULL when idle, STATU_CONNECTING after a connect request, STATU_CONNECTED
     * after the GATT connected broadcast, and STATU_READY after the enable broadcast. sendMessage
     * writes only in STATU_READY.
     */
    private int connect_status = STATU_NULL;
    private static final int STATU_NULL = -1;
    private static final int STATU_CONNECTING = 0;
    private static final int STATU_CONNECTED = 1;
    private static final int STATU_READY = 2;

    /**
     * Collects the pieces of one reply frame that arrive in separate notifications; it is emptied
     * once a piece ending in AF completes the frame.
     */
    private StringBuffer operateResult = new StringBuffer();
    /**
     * Counts operateBle calls, for the log only.
     */
    private int operateCount = 0;

    /**
     * initData must run before initUI, because the pager adapter is built from list_fragment.
     * initBluetooth sets mBluetoothAdapter, which the receiver's handlers use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ButterKnife.bind(this);
        mainActivity = this;

        initData();
        initUI();
        initBluetooth();
        initService();
    }

    /**
     * Holds the bound BluetoothLeService. Until onServiceConnected runs, mBluetoothLeService is
     * null, so connectDevice neither connects nor reports a result.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialize ends the activity, since every Bluetooth step below goes through
            // this service.
            if (!mBluetoothLeService.initialize()) {
                Logger.e("不能正常初始化蓝牙");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private void initService() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // Both the bind and the receiver are set up once, in onCreate, and released in onDestroy:
        // set up again on every resume, each broadcast would arrive once per registration.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_ENABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    /**
     * Releases what initService set up and cancels every pending timer, so no scheduled task fires
     * into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        unregisterReceiver(mGattUpdateReceiver);
        mBluetoothLeService = null;
        cancelTimer(timer_connect);
        cancelTimer(timer_disconnect);
        cancelTimer(timer_send);
        cancelTimer(timer_reciver);
        cancelTimer(timer_scan);
        // A match in the scan callback nulls timer_scan, so a non-null field means a scan was
        // started and not ended by a match; stopLeScan ends it if it is still running.
        if (timer_scan != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }


    /**
     * Starts the storage permission request first, then gives the shared JavaScriptBridge instance
     * this activity and passes it to all five tab fragments.
     */
    private void initData() {
        requestPermission();
        jsBridge = JavaScriptBridge.getInstance();
        jsBridge.setContext(this);
        list_fragment = new ArrayList<>();
        // Position matters: setLockResult reads the WebView from index 0 and casts that entry to
        // DeviceFragment.
        list_fragment.add(new DeviceFragment(jsBridge));
        list_fragment.add(new FriendFragment(jsBridge));
        list_fragment.add(new EventFragment(jsBridge));
        list_fragment.add(new StoreFragment(jsBridge));
        list_fragment.add(new MineFragment(jsBridge));
    }

    private void initUI() {
        fragmentChange();
    }

    /**
     * Viewpage 界面切换
     */
    private void fragmentChange() {
        fAdapter = new FragmentAdapter(getSupportFragmentManager(), list_fragment);
        // An offscreen limit equal to the tab count keeps every page alive, so the DeviceFragment
        // WebView that receives results survives while other tabs are shown.
        tab_container.setOffscreenPageLimit(tabName.length);
        tab_container.setScroll(false);
        tab_container.setAdapter(fAdapter);
        tab_title.setupWithViewPager(tab_container);

        // Assumes five tabs: getTabAt returns null and tabName fails to index if the adapter or
        // the array has fewer than five entries.
        tab_title.getTabAt(0).setText(tabName[0]).setIcon(R.drawable.tabhost_device);
        tab_title.getTabAt(1).setText(tabName[1]).setIcon(R.drawable.tabhost_friend);
        tab_title.getTabAt(2).setText(tabName[2]).setIcon(R.drawable.tabhost_event);
        tab_title.getTabAt(3).setText(tabName[3]).setIcon(R.drawable.tabhost_store);
        tab_title.getTabAt(4).setText(tabName[4]).setIcon(R.drawable.tabhost_mine);
    }

    /**
     * 蓝牙状态改变监听
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread, so each step below is serialized with the timers' runOnUiThread
        // tasks. SERVICES_DISCOVERED only logs the time since startTime; the next step waits for
        // ACTION_GATT_ENABLE.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:// 蓝牙开关状态改变
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    disposeBluetoothOnOff(blueState);
                    break;
                case BluetoothLeService.ACTION_GATT_CONNECTED:
                    Logger.e("Gatt连接成功");
                    disposeGattConnected();
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    Logger.e("Gatt连接中断");
                    disposeGattDisconnected();
                    break;
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    Logger.i("连接成功：" + (System.currentTimeMillis() - startTime));
                    break;
                // The order is sent only after this broadcast, through displayGattServices.
                case BluetoothLeService.ACTION_GATT_ENABLE:
                    Logger.i("描述值设置：" + (System.currentTimeMillis() - startTime));
                    displayGattServices();
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    String msg = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);
                    disposeData(msg);
                    break;
            }
        }
    };

    /**
     * Retries used after a dropped or failed connection; reset to zero on each GATT connect and on
     * each enable broadcast.
     */
    int retryCount = 0;

    /**
     * 处理蓝牙开关状态
     */
    private void disposeBluetoothOnOff(int blueState) {
        // Bluetooth on/off transitions resume pending work. A turn-on requested by operateBle
        // (isStart) connects to the saved address. A turn-off started by the disconnect timer
        // (isReset) asks the user to switch Bluetooth back on. Each flag is cleared first, so a
        // later transition does not repeat the step.
        switch (blueState) {
            case BluetoothAdapter.STATE_TURNING_ON:
                Logger.e("STATE_TURNING_ON");
                if (isStart) {
                    isStart = false;
                    connectDevice(address);
                }
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Logger.e("STATE_TURNING_OFF");
                if (isReset) {
                    isReset = false;
                    tureOnBluetooth();
                }
                break;
        }
    }

    /**
     * 处理Gatt连接后续
     */
    private void disposeGattConnected() {
        // The connect timeout is no longer needed once the link is up. A connect that arrives
        // outside STATU_CONNECTING, for example after the 17 s timeout has set STATU_NULL, is
        // dropped at once.
        cancelTimer(timer_connect);
        timer_connect = null;
        retryCount = 0;
        if (connect_status == STATU_CONNECTING) {
            connect_status = STATU_CONNECTED;
            Logger.i("Gatt连接：" + (System.currentTimeMillis() - startTime));
            // Service discovery starts 500 ms after the connect broadcast, posted through a
            // Handler on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.e("dddd");
                    WebActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.e("aaaa");
                            mBluetoothLeService.discoverServices();
                        }
                    });
                }
            }, 500);
        } else {
            Logger.e("断开莫名回复的连接");
            disconnectBluetooth();
        }

    }

    /**
     * 处理蓝牙断开连接
     */
    private void disposeGattDisconnected() {
        // Closes the GATT client on every disconnect, then decides whether to retry from the state
        // the link had.
        cancelTimer(timer_disconnect);
        timer_disconnect = null;
        mBluetoothLeService.close();
        if (connect_status == STATU_CONNECTED || connect_status == STATU_CONNECTING) {
            cancelTimer(timer_connect);
            timer_connect = null;
            if (connect_status == STATU_CONNECTED) {
                Logger.e("意外中断进入连接+++++++++++++++");
            } else {
                Logger.e("连接失败重连+++++++++++++++");
            }

            // Two reconnects at most. With retryCount at 0 and then 1, the link is retried after
            // 500 ms, so a lock that never connects gets three attempts in all. On the third drop
            // retryCount is 2, the counter is reset and RESULT_CONNECT_ERROR is reported.
            if (retryCount < 2) {
                retryCount++;
                // STATU_NULL lets connectDevice pass its CONNECTED/READY check and start a fresh
                // CONNECTING attempt.
                connect_status = STATU_NULL;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectDevice(address);
                            }
                        });
                    }
                }, 500);
            } else {
                retryCount = 0;
                setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_CONNECT_ERROR));
            }
        } else {
            // A disconnect seen in STATU_NULL or STATU_READY, such as the one disconnectBluetooth
            // requests, only resets the state.
            connect_status = STATU_NULL;
        }
    }

    /**
     * 处理找到蓝牙特征值
     */
    private void displayGattServices() {
        // A null service list from the service counts as a failed connection. Otherwise the link
        // turns STATU_READY only when the list is non-empty and get_connected_status returns more
        // than 4. In any other case no state change and no write follow from here.
        retryCount = 0;
        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
        if (gattServices == null) {
            Logger.e("连接蓝牙锁失败");
            setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_CONNECT_ERROR));
        } else {
            int statu = mBluetoothLeService.get_connected_status(gattServices);
            if (gattServices.size() > 0 && statu > 4) {
                connect_status = STATU_READY;
                // A 100 ms pause comes before the first write of the order.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage();
                            }
                        });
                    }
                }, 100);
            }
        }
    }

    /**
     * Reply frames start with AA and end with AF and may arrive split over several notifications,
     * for example "AA0102" then "0304AF". The pieces are joined in operateResult before the frame
     * is handled.
     */
    private void disposeData(String str) {
        Logger.e("蓝牙返回数据：" + str);
        // A piece without the AA start is accepted only as a continuation, when part of a frame is
        // already buffered.
        if (!(str.startsWith("AA") || str.startsWith("aa")) && operateResult.length() == 0) {
            Logger.e("无效数据：" + str);
            return;
        }

        // Any accepted piece stops both the reply timeout and the resend timer, so the order is
        // not written again while the rest of the frame arrives.
        cancelTimer(timer_reciver);
        timer_reciver = null;
        cancelTimer(timer_send);
        timer_send = null;
        operateResult.append(str);
        if (str.endsWith("AF") || str.endsWith("af")) {
            String s = operateResult.toString();
            Logger.e("组合数据：" + s);
            operateResult.setLength(0);
            // Characters 8 to 10 of the full frame select the reply kind (none in a shorter frame).
            // Kind "07" is always passed on; any other kind is passed on only for the first reply
            // after a write, because resends can bring duplicate answers.
            String question = s.length() >= 10 ? s.substring(8, 10) : "";
            // Setting hasReply here sends a resend's duplicate answer of another kind to the
            // repeat branch.
            if (question.equalsIgnoreCase("07") || !hasReply) {// 重复信息
                hasReply = true;
                setLockResult(generateOperateResult(true, s));
                if (question.equalsIgnoreCase("02")) {
                    // For kind "02", characters 16 to 18 equal to "00" end the session. Any other
                    // value, or none in a shorter frame, keeps the link open.
                    String result = s.length() >= 18 ? s.substring(16, 18) : "";
                    // Both delayed disconnects run one second after the result has been handed to
                    // the page; disconnectBluetooth then schedules its own five-second adapter
                    // shutdown.
                    if (result.equalsIgnoreCase("00")) {
                        Logger.e("断开蓝牙");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disconnectBluetooth();
                            }
                        }, 1000);
                    } else {
                        Logger.e("有开锁记录");
                    }
                } else {
                    Logger.e("断开蓝牙");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnectBluetooth();
                        }
                    }, 1000);
                }
            } else {
                Logger.e("重复消息");
            }
        } else {
            Logger.e("数据未接收完成...");
        }
    }

    /**
     * Set by the disconnect timer just before it disables the adapter; the STATE_TURNING_OFF
     * broadcast that follows reads it and asks for Bluetooth to be turned back on.
     */
    boolean isReset;

    /**
     * 关闭蓝牙
     */
    private void disconnectBluetooth() {
        // Always asks the service to disconnect, but only a link that reached STATU_CONNECTED or
        // STATU_READY starts the shutdown timer.
        mBluetoothLeService.disconnect();
        if (connect_status == STATU_CONNECTED || connect_status == STATU_READY) {
            Logger.e("开启关闭蓝牙计时");
            Logger.e("为空:" + (timer_disconnect == null));
            cancelTimer(timer_disconnect);
            timer_disconnect = new Timer();
            // Five seconds after a disconnect, this resets the state, closes the GATT client and
            // switches the adapter off, which leads to the turn-on request through isReset. This
            // task runs on the timer thread, not the main thread.
            timer_disconnect.schedule(new TimerTask() {
                @Override
                public void run() {
                    isReset = true;
                    Logger.e("关闭蓝牙功能");
                    connect_status = STATU_NULL;
                    mBluetoothLeService.close();
                    mBluetoothAdapter.disable();
                }
            }, 5000);
        }
    }

    /**
     * 初始化蓝牙
     */
    private void initBluetooth() {
        // A device without a Bluetooth adapter gets a toast and the activity finishes.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MixUtils.showToast("不支持蓝牙");
            finish();
        }
    }

    /**
     * 开蓝牙
     */
    public void tureOnBluetooth() {
        // Does nothing when the adapter reports enabled. Otherwise it starts the system dialog
        // with request code 402, and onActivityResult reports a refusal as RESULT_REFUSE_TURNON.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mIntent, 402);
        }
    }

    /**
     * Set by operateBle when Bluetooth was off, so the STATE_TURNING_ON broadcast knows to
     * connect.
     */
    boolean isStart;
    /**
     * Start of the current operation or scan; the log timings and the total time in setLockResult
     * are measured from it.
     */
    long startTime;

    /**
     * 直接连接蓝牙锁，发送数据
     *
     * @param adr 蓝牙地址
     * @param order 发送数据
     * @param conTime 连接时间
     * @param sendTime 接收时间
     * @param request 消息来源
     */
    public void operateBle(String adr, String order, int conTime, int sendTime, int request) {
        // Saves the target and order in fields that later callbacks read. It then either connects
        // at once or first asks for Bluetooth and lets the turn-on broadcast connect. sendTime
        // becomes the reply timeout used by sendMessage.
        startTime = System.currentTimeMillis();
        operateCount++;
        Logger.i("第" + operateCount + "次：" + order + "\t" + adr);
        this.request = request;
        address = adr;
        this.order = order;
        delay = sendTime;
        if (!mBluetoothAdapter.isEnabled()) {
            isStart = true;
            tureOnBluetooth();
        } else {
            isStart = false;
            connectDevice(address);
        }
    }

    /**
     * 扫描蓝牙锁
     */
    public void startScanLeDevice(int delay, int request) {
        // Reports RESULT_BULETOOTH_ISCLOSE at once if Bluetooth is off. Otherwise the scan starts
        // only after the location permission is granted, and delay becomes the scan length in ms.
        startTime = System.currentTimeMillis();
        this.delay = delay;
        this.request = request;
        Logger.e("蓝牙是否开启" + mBluetoothAdapter.isEnabled());
        if (!mBluetoothAdapter.isEnabled()) {
            setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_BULETOOTH_ISCLOSE));
        } else {
            requestLocationPermission();
        }
    }

    /**
     * 搜索蓝牙
     */
    private void scannBluetooth() {
        // Starts a fresh scan with an empty device list. If no match stops it earlier, the timeout
        // after delay ms stops the scan and reports what was found, an empty array when nothing
        // matched.
        deviceList.clear();
        cancelTimer(timer_scan);
        timer_scan = new Timer();
        timer_scan.schedule(new TimerTask() {
            @Override
            public void run() {
                WebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        setLockResult(generateScannResult());
                    }
                });
            }
        }, delay);
        // The timer is scheduled before the scan starts, so even a scan that finds nothing ends
        // after delay ms.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    //根据mac地址连接（使用Timer组建）
    public void connectDevice(final String BLEAddress) {
        // Closes any earlier GATT client before connecting. A false from the service's connect
        // reports RESULT_BULETOOTH_NOFOUND. A true starts a 17 s timeout that disconnects and
        // reports RESULT_CONNECT_OUTTIME unless disposeGattConnected cancels it first.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
            // With the state already at STATU_CONNECTED or STATU_READY, no new connect is started.
            if (connect_status == STATU_CONNECTED || connect_status == STATU_READY) {
                Logger.e("异常进入");
            } else {
                //根据地址连接目标设备
                if (!mBluetoothLeService.connect(BLEAddress)) {
                    connect_status = STATU_NULL;
                    cancelTimer(timer_connect);
                    timer_connect = null;
                    setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_BULETOOTH_NOFOUND));
                } else {
                    connect_status = STATU_CONNECTING;
                    Logger.e("开启连接计时器");
                    cancelTimer(timer_connect);
                    timer_connect = new Timer();
                    timer_connect.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            WebActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.e("连接超时");
                                    cancelTimer(timer_connect);
                                    timer_connect = null;
                                    disconnectBluetooth();
                                    connect_status = STATU_NULL;
                                    setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_CONNECT_OUTTIME));
                                }
                            });
                        }
                    }, 17000);

                }
            }
        }
    }

    /**
     * 发送数据,接收到开启数据接收计时器
     */
    public void sendMessage() {
        // Starts two timers together. The reply timeout fires once after delay ms, while the send
        // timer writes the order at once and again every 1500 ms until disposeData cancels both.
        // With delay 5000, writes go out at about 0, 1.5, 3 and 4.5 s; if no reply piece arrives,
        // the timeout reports RESULT_RECEIVE_OUTTIME and disconnects at 5 s.
        Logger.e("发送");
        cancelTimer(timer_reciver);
        timer_reciver = new Timer();
        timer_reciver.schedule(new TimerTask() {
            @Override
            public void run() {
                WebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.e("消息超时");
                        cancelTimer(timer_send);
                        timer_send = null;
                        setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_RECEIVE_OUTTIME));
                        disconnectBluetooth();
                    }
                });
            }
        }, delay);
        cancelTimer(timer_send);
        timer_send = new Timer();
        timer_send.schedule(new TimerTask() {
            @Override
            public void run() {
                WebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A link lost between ticks stops the resends and reports
                        // RESULT_CONNECT_ERROR instead of writing again.
                        if (connect_status == STATU_READY) {
                            try {
                                Logger.e("order:" + order);
                                mBluetoothLeService.writeOrder(order);
                                // Reset after every write, so the first complete reply to each
                                // write is passed on.
                                hasReply = false;
                            } catch (IllegalArgumentException e) {
                                // An order the service rejects with IllegalArgumentException stops
                                // both timers, disconnects and reports RESULT_ORDER_ERROR.
                                Logger.e("指令异常");
                                cancelTimer(timer_reciver);
                                timer_reciver = null;
                                cancelTimer(timer_send);
                                timer_send = null;
                                disconnectBluetooth();
                                setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_ORDER_ERROR));
                            }
                        } else {
                            Logger.e("设备未连接");
                            cancelTimer(timer_reciver);
                            timer_reciver = null;
                            cancelTimer(timer_send);
                            timer_send = null;
                            setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_CONNECT_ERROR));
                        }
                    }
                });
            }
        }, 0, 1500);
    }

    /**
     * Each scan result is handled on the main thread. The first device whose name, or address when
     * it has no name, starts with A_K-MAX ends the scan and is reported at once, so a scan stopped
     * by a match reports one device.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            WebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = "";
                    if (device.getName() == null) {
                        name = device.getAddress();
                    } else {
                        name = device.getName();
                    }
                    Logger.e("找到设备：" + name + "---" + device.getAddress());
                    // The contains check keeps a device already listed in this scan from being
                    // added twice.
                    if (name.startsWith("A_K-MAX") && !deviceList.contains(device)) {
                        deviceList.add(device);
                        cancelTimer(timer_scan);
                        timer_scan = null;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        setLockResult(generateScannResult());
                    }
                }
            });
        }
    };

    /**
     * Running totals of successful and failed results built by generateOperateResult, for the log
     * only.
     */
    int succeed = 0;
    int failure = 0;

    /**
     * 赋值到页面
     */
    public void setLockResult(String msg) {
        // Hands the result to the page by loading a javascript: URL that calls LockResult(msg,
        // request) in the first tab's WebView. msg is JSON object text, so the page receives it as
        // an object literal.
        Logger.i(msg + "\n");
        String message = "总用时:" + (System.currentTimeMillis() - startTime) + "\n";
        Logger.i(message);

        WebView mWebView = ((DeviceFragment) list_fragment.get(0)).getmWebView();
        // Example: a scan that found nothing, with request 3, gives
        // javascript:LockResult({"result":1,"msg":"[]"},3).
        String url = "javascript:LockResult(" + msg + "," + request + ")";
        Logger.e("url:" + url);
        mWebView.loadUrl(url);
    }


    /**
     * 生成扫描结果
     */
    public String generateScannResult() {
        // Lists each found device as an object with name and address. Android's JSONObject.put
        // removes the key for a null value, so a nameless device carries only its address. The
        // array is then passed on as text, so msg holds a JSON string, not a nested array.
        Logger.e("生成扫描结果");
        JSONArray arr = new JSONArray();
        for (int i = 0; i < deviceList.size(); i++) {
            JSONObject obj = new JSONObject();
            BluetoothDevice device = deviceList.get(i);
            try {
                obj.put("name", device.getName());
                obj.put("address", device.getAddress());
                arr.put(i, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String resultData = generateOperateResult(true, arr.toString());
        Logger.e("拼接结果:" + resultData);
        return resultData;
    }

    /**
     * 拼接字符串
     */
    public String generateOperateResult(boolean isSucceed, String msg) {
        // Each result built here also bumps one of the counters. The flag is wrapped as 1 or 0
        // beside the message, so generateOperateResult(true, "AA..AF") gives
        // {"result":1,"msg":"AA..AF"}.
        if (isSucceed) {
            succeed++;
        } else {
            failure++;
        }
        Logger.e("操作统计：  成功：" + succeed + "    失败：" + failure);
        int result = isSucceed ? 1 : 0;
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", result);
            obj.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * 定时器取消
     */
    private void cancelTimer(Timer timer) {
        // Only cancels the timer; callers that test the field later set it to null themselves. A
        // cancelled Timer cannot schedule again, which is why each step creates a new one.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * GONE removes the tab bar from the layout, not only from view.
     */
    public void setTabVisibility(boolean isVisibility) {
        if (isVisibility) {
            tab_title.setVisibility(View.VISIBLE);
        } else {
            tab_title.setVisibility(View.GONE);
        }
    }


    //----------------------------------------权限管理--------------------------------------------------------

    public void requestLocationPermission() {
        // Runs a scan only after ACCESS_FINE_LOCATION is granted. If the user denied it for good,
        // the settings dialog opens with request code 401, and onActivityResult rechecks the
        // permission and scans. A plain denial sends nothing to the page.
        AndPermission.with(this)
                .requestCode(100)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        Logger.e("showRequestPermissionRationale");
                        AndPermission.rationaleDialog(WebActivity.this, rationale).show();
                    }
                })
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                        scannBluetooth();
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        Logger.e("onFailed");
                        if (AndPermission.hasAlwaysDeniedPermission(WebActivity.this, deniedPermissions)) {
                            AndPermission.defaultSettingDialog(WebActivity.this, 401).show();
                        }
                    }
                }).start();
    }

    /**
     * Same pattern for storage: once the permission is granted, here or later through the settings
     * dialog with code 400, the version check runs.
     */
    public void requestPermission() {
        AndPermission.with(this)
                .requestCode(100)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        Logger.e("showRequestPermissionRationale");
                        AndPermission.rationaleDialog(WebActivity.this, rationale).show();
                    }
                })
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                        Logger.e("onSucceed");
                        updateVersion();
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        Logger.e("onFailed");
                        if (AndPermission.hasAlwaysDeniedPermission(WebActivity.this, deniedPermissions)) {
                            AndPermission.defaultSettingDialog(WebActivity.this, 400).show();
                        }
                    }
                }).start();
    }

    private void updateVersion() {
        VersionParams.Builder builder = new VersionParams.Builder();
        builder.setRequestUrl(SysConstant.VERSION_INFO_URL)
                .setService(VerionService.class);
        // Stops any VerionService still running, so the new check begins with that service
        // stopped.
        stopService(new Intent(this, VerionService.class));
        CustomVersionDialogActivity.isUseCustomVersionDialog = true;
        CustomVersionDialogActivity.isUseCustomDownloadDialog = true;
        CustomVersionDialogActivity.isForceUpdate = true;
        builder.setCustomDownloadActivityClass(CustomVersionDialogActivity.class);
        AllenChecker.startVersionCheck(this, builder.build());
    }

    /**
     * Routes the results of the three screens started here: 400 and 401 are the settings dialogs
     * for storage and location, and 402 is the Bluetooth enable request. Only a refused 402
     * reports to the page; an accepted one is followed by the STATE_TURNING_ON broadcast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 400:
                if (AndPermission.hasPermission(WebActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    updateVersion();
                break;
            case 401:
                if (AndPermission.hasPermission(WebActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    scannBluetooth();
                break;
            case 402:
                if (resultCode != RESULT_OK)
                    setLockResult(generateOperateResult(false, JavaScriptBridge.RESULT_REFUSE_TURNON));
                break;
        }
    }


    /**
     * Returns false for every key; the back key also goes through exitBy2Click.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }

    /**
     * 再按一次退出程序
     */
    private void exitBy2Click() {
        // The first press sets isExit, and a two-second timer clears it; a second press within
        // that window finishes the activity.
        if (!isExit) {
            isExit = true;
            MixUtils.showToast("再按一次退出程序");
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }
}
