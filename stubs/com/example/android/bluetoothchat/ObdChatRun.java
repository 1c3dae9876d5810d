package com.example.android.bluetoothchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.UUID;

// The launcher, a stand-in for a phone: it starts ObdChatActivity under Robolectric with one
// paired device named OBDII whose socket the adapter stand-in answers, performs the steps given
// with -Dsteps="..." (-Dcar=FILE for another car file) and prints the screen after each.
@RunWith(RobolectricTestRunner.class)
public class ObdChatRun {

    ActivityController<ObdChatActivity> controller;
    ObdChatActivity activity;
    BluetoothDevice device;
    Elm327StandIn car;
    private int logShown;
    private int commandsShown;

    @Test
    public void run() throws Exception {
        open(System.getProperty("car", "stubs/car.properties"));
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                System.out.print(step(step));
            }
        }
        close();
    }

    void open(String carFile) throws Exception {
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("OBDII");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // the app asks for the same shared socket
        car = new Elm327StandIn(carFile, device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        car.start();
        controller = Robolectric.buildActivity(ObdChatActivity.class).setup();
        activity = controller.get();
    }

    void close() {
        controller.pause().stop().destroy();
    }

    // performs the steps and returns what the screen shows after the last
    String steps(String steps) throws Exception {
        String shown = "";
        for (String step : steps.split(" ")) {
            shown = step(step);
        }
        return shown;
    }

    String step(String step) throws Exception {
        String[] parts = step.split(":");
        String argument = (1 < parts.length) ? parts[1] : "";
        int seconds = 1;
        switch (parts[0]) {
            case "connect":
                activity.findViewById(R.id.connect).performClick();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if ((null != dialog) && dialog.isShowing()) {
                    shadowOf(dialog).clickOnItem(0);
                }
                break;
            case "choose":
                ((Spinner) activity.findViewById(R.id.read_choice)).setSelection(Integer.parseInt(argument));
                break;
            case "single":
                activity.findViewById(R.id.single_reading).performClick();
                break;
            case "level":
                ((EditText) activity.findViewById(R.id.engine_brake_level)).setText(argument);
                break;
            case "read":
                activity.findViewById(R.id.read).performClick();
                break;
            case "hold":
                activity.findViewById(R.id.read).performLongClick();
                break;
            case "stop":
                activity.findViewById(R.id.stop).performClick();
                break;
            case "drop":
                car.dropNextReply();
                break;
            case "wait":
                seconds = Integer.parseInt(argument);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        pass(seconds * 1000L);
        return screen(step);
    }

    // lets the time pass, running what the app posts to its main thread
    void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private String screen(String step) {
        StringBuilder shown = new StringBuilder("== " + step + "\nstatus: " + status() + "\n");
        Adapter log = ((ListView) activity.findViewById(R.id.log)).getAdapter();
        for (; logShown < log.getCount(); logShown++) {
            shown.append("log: ").append(log.getItem(logShown)).append('\n');
        }
        Adapter list = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            shown.append("list: ").append(list.getItem(i)).append('\n');
        }
        shown.append("level: ").append(((EditText) activity.findViewById(R.id.engine_brake_level)).getText()).append('\n');
        for (; commandsShown < car.received.size(); commandsShown++) {
            shown.append("sent: ").append(car.received.get(commandsShown)).append('\n');
        }
        return shown.toString();
    }
}
