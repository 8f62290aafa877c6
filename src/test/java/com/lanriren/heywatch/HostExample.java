/*
 * Plays the host's part for each piece and prints what it returns instead of asserting. It picks
 * the module and view manager by name from HeyWatchPackage, feeds getHrv and getPpg default data
 * or the rr and ppg system properties, sets and then closes the tone from the tone property, then
 * saves the mac property as the device, starts BleConnectService from MainApplication's queued
 * intent and simulates a successful connection.
 */
package com.lanriren.heywatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanriren.ecg.EcgModule;
import com.lanriren.hearing.HearingManager;
import com.lanriren.hearing.HearingView;
import com.lanriren.nble.base.AppConfig;
import com.lanriren.nble.base.BleConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The README's start: plays the hosts' part and prints what each part gives back. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        for (NativeModule module : new HeyWatchPackage().createNativeModules(reactContext)) {
            if (module.getName().equals("EcgBeltAlgo")) {
                // 100 + 50·sin(πi/64) repeats every 128 samples: 384 values hold three waves,
                // peaking at 150 at i = 32, 160 and 288; the seed "100" is the value at i = 0.
                StringBuilder ppg = new StringBuilder("100");
                for (int i = 1; i < 384; i++) {
                    ppg.append(',').append(Math.round(100 + 50 * Math.sin(Math.PI * i / 64)));
                }
                // Fifteen copies of the pair give 30 intervals alternating 128 and 96 samples.
                String rr = String.join(",", Collections.nCopies(15, "128,96"));
                ((EcgModule) module).getHrv(ints(System.getProperty("rr", rr)), printer("getHrv"));
                ((EcgModule) module).getPpg(ints(System.getProperty("ppg", ppg.toString())), printer("getPpg"));
            }
        }

        // Gives every source a 1000 ms duration for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (ViewManager manager : new HeyWatchPackage().createViewManagers(reactContext)) {
            if (manager.getName().equals("AudioWave")) {
                HearingManager hearing = (HearingManager) manager;
                HearingView view = hearing.createViewInstance(new ThemedReactContext(app));
                hearing.setPlaySource(view, System.getProperty("tone", "1000"));
                // Prints the first shadow's state, or "nothing plays" when the tone value made no
                // player.
                System.out.println("AudioWave after playSource: " + (players.isEmpty() ? "nothing plays" : players.get(0).getState()));
                hearing.close(view, true);
                System.out.println("AudioWave after close: " + (players.isEmpty() ? "nothing plays" : players.get(0).getState()));
            }
        }

        String mac = System.getProperty("mac", "00:11:22:AA:BB:CC");
        AppConfig.setDeviceMacAddress(mac);
        AppConfig.setDeviceName("band");
        // Needs the intent MainApplication queued; the device is saved first so the service finds
        // it on start.
        Robolectric.buildService(BleConnectService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        // Waits up to 50 × 100 ms = 5 s for the service to open a GATT; if none opens, get(0)
        // below throws IndexOutOfBoundsException.
        for (int i = 0; i < 50 && device.getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("BleConnectService connected over GATT to " + device.getBluetoothGatts().get(0).getDevice().getAddress());
        // Reports a successful connection through the GATT callback; nothing is printed after it.
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private static WritableNativeArray ints(String text) {
        WritableNativeArray array = new WritableNativeArray();
        for (String value : text.split(",")) {
            // Values are trimmed, so "128, 96" parses; an empty or non-numeric value throws
            // NumberFormatException.
            array.pushInt(Integer.parseInt(value.trim()));
        }
        return array;
    }

    /**
     * Prints each outcome with the method name: the resolved value, or the rejection's code and
     * message.
     */
    private static Promise printer(String method) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println("EcgBeltAlgo." + method + " resolved: " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println("EcgBeltAlgo." + method + " rejected: " + code + " " + message);
            }
        };
    }
}
