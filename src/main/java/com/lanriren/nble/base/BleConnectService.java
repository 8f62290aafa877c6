/*
 * Keeps a BLE device connection going in the background. A thread wakes at growing intervals and
 * reconnects to the stored MAC address when the app package is not found among the running tasks.
 * Three flags gate each attempt. The first allows connecting; it is cleared on connection and set
 * again after a disconnect. The second is an external stop flag, and the third tracks whether
 * Bluetooth is enabled, driven by adapter broadcasts. The connection listener and the thread share
 * the sleep interval.
 */
package com.lanriren.nble.base;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BleConnectService extends Service {

    private final static String TAG = "jxr202";

    /**
     * Cleared on connection, so the thread stops reconnecting. Only mStartRunnable sets it again,
     * after a disconnect.
     */
    private AtomicBoolean mTryConnect = new AtomicBoolean(true);

    //外部是否让停止连接
    private AtomicBoolean mStopConnect = new AtomicBoolean(false);

    /**
     * Follows the adapter state from broadcasts. It starts true, so attempts can begin before any
     * broadcast arrives.
     */
    private AtomicBoolean mBleEnable = new AtomicBoolean(true);

    /**
     * Base interval in seconds. The thread and the disconnect handler both compare against it and
     * reset to it.
     */
    private static final int SLEEP_INTERVAL = 10;

    /**
     * Written by the keep thread and by listener callbacks on the main thread, hence atomic.
     */
    private AtomicInteger mRealSleepTime = new AtomicInteger(SLEEP_INTERVAL);

    /**
     * Runs mStartRunnable on the main thread. Each removeCallbacks below cancels a pending run
     * before anything is rescheduled.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


    private final SimpleConnectionChangeListener mConnectListener = new SimpleConnectionChangeListener() {
        @Override
        public void onConnected() {
            Log.i(TAG, "BleConnectService 连接成功");
            mHandler.removeCallbacks(mStartRunnable);
            mTryConnect.getAndSet(false);
            // Resets the interval, so the next disconnect re-enables attempts at once.
            mRealSleepTime.getAndSet(SLEEP_INTERVAL);
        }

        @Override
        public void onConnecting() {
            Log.i(TAG, "BleConnectService 连接中");
        }

        @Override
        public void onDisconnected() {
            Log.i(TAG, "BleConnectService 连接断开,6s后尝试重新连接");
            mHandler.removeCallbacks(mStartRunnable);
            // At the base value of 10, attempts are re-enabled immediately. If the thread has
            // grown the value, say to 16, re-enabling waits 10000 ms and the value drops back to
            // 10. Either way, the thread acts only on its next pass, after the sleep already in
            // progress.
            if (mRealSleepTime.get() <= SLEEP_INTERVAL) {
                mHandler.postDelayed(mStartRunnable, 0);
            } else {
                mHandler.postDelayed(mStartRunnable, 10000);
                mRealSleepTime.getAndSet(SLEEP_INTERVAL);
            }
        }

        @Override
        public void onConnectedFailed(int errCode) {
            Log.i(TAG, "BleConnectService 连接失败");
            // Clearing the stored MAC address makes the thread's empty-address check skip every
            // later attempt until an address is stored again.
            AppConfig.setDeviceName("");
            AppConfig.setDeviceMacAddress("");
        }
    };

    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            mTryConnect.getAndSet(true);
        }
    };



    private static final String PACKAGE_NAME = "com.lanriren.heywatch";
    private Thread mKeepThread;
    private void setupKeepThread() {
        Log.i(TAG , "setupKeepThread -------->");
        mKeepThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until onDestroy interrupts it.
                while (true) {
                    Log.i(TAG , "setupKeepThread loop  -------->");
                    int status = getAppStatus(getApplication());
                    //  1=前台运行   2=后台运行 3=未运行
                    if (status == 3 && !mStopConnect.get() && mTryConnect.get() && mBleEnable.get() && !TextUtils.isEmpty(AppConfig.getDeviceMacAddress())) {
                        Log.i(TAG, "发起自动重连机制.. appStatus: " + status);
                        Log.i(TAG, "mac = " + AppConfig.getDeviceMacAddress());
                        Log.i(TAG, "name = " + AppConfig.getDeviceName());
                        // The connection model is replaced on each attempt, and then a direct
                        // connect to the same MAC address starts.
                        BleOperateManager.getInstance(BleConnectService.this).setConnModel(new MyConnModel(AppConfig.getDeviceMacAddress(), AppConfig.getDeviceName(), true));
                        BleOperateManager.getInstance(BleConnectService.this).connectDirectly(AppConfig.getDeviceMacAddress());
                    }

                    try {
                        // Sleeps 10, 12, 14 … 238 s, then the value hits 240 and resets. One full
                        // cycle is 115 passes, 14260 s. An interrupt ends the thread.
                        Thread.sleep(mRealSleepTime.get() * 1000);
                        mRealSleepTime.addAndGet(2);
                        if (mRealSleepTime.get() >= 240) {
                            mRealSleepTime.getAndSet(SLEEP_INTERVAL);
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mKeepThread.start();
    }
    /**
     * Checks up to 20 running tasks. It returns 1 if the package owns the top task and 2 if it
     * owns any other task. It returns 3 if the list is empty or unavailable, if no task matches,
     * or if an exception occurs.
     */
    private int getAppStatus(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = null;
            if (manager != null) {
                tasks = manager.getRunningTasks(20);
            }
            if (tasks == null || tasks.size() == 0) {
                return 3;
            }
            //应用进入前台
            String packageName = tasks.get(0).topActivity.getPackageName();
            if (packageName.equals(PACKAGE_NAME)) {
                return 1;
            }
            //应用进入后台
            for (ActivityManager.RunningTaskInfo runningTaskInfo : tasks) {
                if (runningTaskInfo.topActivity.getPackageName().equals(PACKAGE_NAME)) {
                    return 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //应用未开启
        return 3;
    }



    private void registerBluetoothBroadcast() {
        Log.i(TAG , "registerBluetoothBroadcast...");
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mMyBleReceiver, filter);
    }

    private void unregisterBluetoothBroadcast() {
        Log.i(TAG , "unregisterBluetoothBroadcast...");
        unregisterReceiver(mMyBleReceiver);
    }

    private void onBluetoothTurnOff() {
        Log.i(TAG , "onBluetoothTurnOff...");
        mBleEnable.getAndSet(false);
    }

    private void onBluetoothTurnOn() {
        Log.i(TAG , "onBluetoothTurnOn...");
        mBleEnable.getAndSet(true);
    }

    private final MyBleReceiver mMyBleReceiver = new MyBleReceiver(this);
    /**
     * Holds the service only through a weak reference, so broadcasts are ignored once the service
     * has been collected.
     */
    private static class MyBleReceiver extends BroadcastReceiver {
        private WeakReference<BleConnectService> mReference;
        public MyBleReceiver(BleConnectService service) {
            mReference = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BleConnectService service = mReference.get();
            if (service != null) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Reacts to the turning states, so the flag flips as soon as the adapter
                    // starts to change. Other states leave the flag as it is.
                    if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        service.onBluetoothTurnOff();
                    } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        service.onBluetoothTurnOn();
                    }
                }
            }
        }
    }

    /**
     * The listener and receiver registered here are removed in onDestroy. The keep thread starts
     * once per service instance and ends there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "BleConnectService.onCreate()");
        BleOperateManager.getInstance(this).addOnConnectionChangeListener(mConnectListener);
        registerBluetoothBroadcast();
        setupKeepThread();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG , "onDestroy...");
        BleOperateManager.getInstance(this).removeOnConnectionChangeListener(mConnectListener);
        unregisterBluetoothBroadcast();
        // An interrupt during the sleep makes the thread return. An interrupt that arrives outside
        // the sleep makes the next sleep call throw, with the same result.
        mKeepThread.interrupt();
        Log.i(TAG , "onDestroy... ");
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG , "onBind...");
        // Binding is not offered, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG , "onStartCommand...");
        // Asks the system to recreate the service after it is killed, which reruns onCreate and
        // starts a new keep thread.
        return START_STICKY;
    }

}
