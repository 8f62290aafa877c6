/*
 * Robolectric tests that reach every part the way the app joins it: module and view manager come
 * from a new HeyWatchPackage, and the service is built from the intent MainApplication queued.
 * Module calls read the promise's result right after getHrv or getPpg return, so they count on it
 * being settled by then; service tests poll in real time for a GATT to open and idle the main
 * looper to run what the service posts or receives there.
 */
package com.lanriren.heywatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.lanriren.ecg.EcgModule;
import com.lanriren.hearing.HearingManager;
import com.lanriren.hearing.HearingView;
import com.lanriren.nble.base.AppConfig;
import com.lanriren.nble.base.BleConnectService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

/** Each part as the app joins it: HeyWatchPackage's module and view, MainApplication's service. */
@RunWith(RobolectricTestRunner.class)
public class HeyWatchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);

    private static final String MAC = "00:11:22:AA:BB:CC";

    /**
     * Relies on getRemoteDevice giving back the device the service connects through, so its GATTs
     * show up here.
     */
    private final ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));

    /**
     * Shared by every call: each resolve or reject overwrites it, and a call that settles neither
     * returns the previous value.
     */
    private Object result;

    private ServiceController<BleConnectService> service;

    /** Calls getHrv or getPpg of "EcgBeltAlgo"; returns the resolved map or the rejection's code. */
    private Object call(boolean hrv, int count, IntUnaryOperator value) {
        EcgModule module = (EcgModule) new HeyWatchPackage().createNativeModules(reactContext).get(0);
        WritableNativeArray array = new WritableNativeArray();
        IntStream.range(0, count).map(value).forEach(array::pushInt);
        Promise promise = new Promise() {
            @Override
            public void resolve(Object value) {
                result = value;
            }

            @Override
            public void reject(String code, String message) {
                result = code;
            }
        };
        if (hrv) {
            module.getHrv(array, promise);
        } else {
            module.getPpg(array, promise);
        }
        return result;
    }

    @Test
    public void getHrvResolvesTheHrvValuesAndLabel() {
        // 1000 ms and 750 ms in turn: mean 880 ms, every successive difference 250 ms.
        assertEquals("{fatigueLabel=0, meanRR=880, meanHR=68.18, sdnn=127.48, rmssd=250, pnn50=100}",
                call(true, 25, i -> 128 - i % 2 * 32).toString());
        // One interval fewer than above makes the module reject, with code "2".
        assertEquals("2", call(true, 24, i -> 128 - i % 2 * 32));
    }

    @Test
    public void fatigueLabelFollowsTheModelThresholds() {
        // SDNN 15.9 ms is under 50 while RMSSD 31.3 ms is over 30.
        assertEquals(1, ((Map<?, ?>) call(true, 25, i -> 100 + i % 2 * 4)).get("fatigueLabel"));
        // A slow ramp: SDNN 113 ms is over 50 while RMSSD 15.6 ms is under 30.
        assertEquals(1, ((Map<?, ?>) call(true, 25, i -> 100 + i * 2)).get("fatigueLabel"));
    }

    @Test
    public void getPpgFindsEachPulsePeak() {
        // Four beats of 96 samples at 128 Hz, each at its top 40 samples in; then under a second of data.
        assertEquals("{ppgIndexArray=[40, 136, 232, 328]}",
                call(false, 384, i -> i % 96 <= 40 ? 20 * (i % 96) : 800 - 14 * (i % 96 - 40)).toString());
        // A flat signal resolves with an empty array rather than rejecting.
        assertEquals("{ppgIndexArray=[]}", call(false, 100, i -> 0).toString());
    }

    @Test
    public void audioWavePropsStartAndStopTheTone() throws Exception {
        HearingManager manager = (HearingManager) new HeyWatchPackage().createViewManagers(reactContext).get(0);
        HearingView view = manager.createViewInstance(new ThemedReactContext(app));
        // Gives every data source a 1000 ms duration so the shadow player can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each created player in creation order, so get(1) is the one made after the
        // first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        manager.setPlaySource(view, "500");
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        // Switching to "default" ends the first player, whose shadow state becomes END.
        manager.setPlaySource(view, "default");
        assertEquals(END, shadowOf(players.get(0)).getState());
        manager.setPlaySource(view, "0500");
        // close ends the second player, the one "0500" started, the same way.
        manager.close(view, true);
        assertEquals(END, shadowOf(players.get(1)).getState());
        manager.setPlaySource(view, "abc");
        assertEquals(2, players.size());
    }

    /** Starts the service as MainApplication asked, with a saved device; waits up to 1 s to connect. */
    private void startService() throws InterruptedException {
        AppConfig.setDeviceMacAddress(MAC);
        AppConfig.setDeviceName("band");
        // Takes the intent MainApplication.onCreate queued, so the saved device has to be set
        // before the service is built.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleConnectService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(BleConnectService.class, started).create().startCommand(0, 1);
        // Polls up to 20 × 50 ms = 1 s, since the connection is opened off the test thread; when
        // no GATT appears the full second passes.
        for (int i = 0; i < 20 && device.getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Reads a private field of the running service by reflection; the name must match its
     * declaration exactly.
     */
    private Object field(String name) throws Exception {
        Field field = BleConnectService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service.get());
    }

    private boolean flag(String name) throws Exception {
        return ((AtomicBoolean) field(name)).get();
    }

    @After
    public void destroyService() {
        // Tests that destroy the service themselves set the field to null so it is not destroyed
        // twice.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void serviceReconnectsToTheSavedDeviceAndFollowsItsConnection() throws Exception {
        startService();
        assertEquals(1, device.getBluetoothGatts().size());
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertFalse(flag("mTryConnect"));
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Runs what the disconnect posted to the main thread before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flag("mTryConnect"));
        Thread keep = (Thread) field("mKeepThread");
        service.destroy();
        service = null;
        // Destroying the service must stop the mKeepThread thread within the 1 s join.
        keep.join(1000);
        assertFalse(keep.isAlive());
    }

    @Test
    public void serviceForgetsTheDeviceOnFailureAndHoldsWhileBluetoothIsOff() throws Exception {
        startService();
        // Status 133 before any connection is a failed attempt for BleOperateManager.
        device.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // Both values must be empty strings: a null one would concatenate as "null".
        assertEquals("", AppConfig.getDeviceMacAddress() + AppConfig.getDeviceName());
        for (int state : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_TURNING_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            // Delivers the adapter-state broadcast; mBleEnable must be false while turning off and
            // true while turning on.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(state == BluetoothAdapter.STATE_TURNING_ON, flag("mBleEnable"));
        }
    }

    @Test
    public void serviceDoesNotReconnectWhileTheAppRuns() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.lanriren.heywatch", "MainActivity");
        // A running task whose top activity is in the app's package; with it the service opens no
        // GATT, and startService waits its full second.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        startService();
        assertTrue(device.getBluetoothGatts().isEmpty());
    }
}
