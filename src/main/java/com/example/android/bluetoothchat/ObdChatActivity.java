/*
 * Lets the user pick a paired Bluetooth device, opens an RFCOMM serial-port socket to it and, on
 * Read or a long press of Read, builds a new ObdCommandStateMachine from the spinner's choice and
 * starts it. A background thread reads the socket and posts each chunk to the main looper, where
 * it goes to whichever state machine is current at that moment, so nothing reaches a machine after
 * stopReading has cleared the field. The state machine is handed this activity and messageHandler,
 * and the package-private fields stay open to it and to ObdCommandThread. Everything that touches
 * views runs on the main thread.
 */
package com.example.android.bluetoothchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// the screen: connects to the adapter and starts the reads that the state machine runs
public class ObdChatActivity extends Activity {

    // the serial port profile
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * This class only sets the watcher; the one built in onCreate shows "timeout" and calls
     * startRead, which replaces the current state machine with a fresh one.
     */
    interface TimeoutWatcher {
        void onTimeout();
    }

    boolean dataReceived;
    boolean timeoutHandled;
    boolean canDrive;
    boolean singleReading;
    int readAction;
    int readMode;
    /**
     * -1 means no level: onEngineBrakeLevelRead shows it as an empty field. onRead overwrites it
     * from the field before a long press when chosen(R.array.data_types) gives 5.
     */
    int engineBrakeLevel = -1;
    int droppedFrames;
    /**
     * The same list object is given to listAdapter, which shows these lines after the reading's.
     * Nothing in this class adds to it, and the adapter copies it only when notifyDataSetChanged
     * runs, which messageHandler does on every message.
     */
    final List<String> dtcList = new ArrayList<>();
    Handler messageHandler;
    TimeoutWatcher timeoutWatcher;
    ObdListAdapter listAdapter;
    ObdCommandStateMachine stateMachine;

    private TextView statusView;
    private Spinner readChoice;
    private CheckBox singleReadingBox;
    private EditText levelField;
    private ArrayAdapter<String> logAdapter;
    /**
     * Written by the connect thread and read on the main thread (onRead's null check, sendCommand,
     * onDestroy), hence volatile. It stays null until a connect succeeds and is null again after
     * onDestroy.
     */
    private volatile BluetoothSocket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        statusView = findViewById(R.id.status);
        readChoice = findViewById(R.id.read_choice);
        singleReadingBox = findViewById(R.id.single_reading);
        levelField = findViewById(R.id.engine_brake_level);

        logAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.log)).setAdapter(logAdapter);
        listAdapter = new ObdListAdapter(this, dtcList);
        ((ListView) findViewById(R.id.list)).setAdapter(listAdapter);

        // results (1) and readings (2) go to the log, and the list shows the dtcList lines
        messageHandler = new Handler(Looper.getMainLooper(), message -> {
            // message.what is not looked at here, so every message is handled alike; obj must be a
            // String, as postMessage builds it.
            logAdapter.add((String) message.obj);
            // Rebuilds the list's row copy on each message, so lines added to dtcList appear with
            // the log entry that came with them.
            listAdapter.notifyDataSetChanged();
            return true;
        });
        // a stalled read starts again from ATZ
        timeoutWatcher = () -> {
            setStatus("timeout");
            startRead();
        };

        findViewById(R.id.connect).setOnClickListener(v -> chooseDevice());
        View read = findViewById(R.id.read);
        read.setOnClickListener(v -> onRead(1));
        // hold Read to clear the codes, reset the date or write the engine brake level
        read.setOnLongClickListener(v -> {
            onRead(2);
            return true;
        });
        findViewById(R.id.stop).setOnClickListener(v -> {
            stopReading();
            // stopReading only drops the machine; canDrive is cleared separately, here and in
            // startRead.
            canDrive = false;
            setStatus("stopped");
        });
    }

    @Override
    protected void onDestroy() {
        stopReading();
        // The field is nulled before closing, so when the reader thread's read throws on the
        // closed socket, its connected == socket check fails and it posts no "connection lost".
        BluetoothSocket closing = socket;
        socket = null;
        if (null != closing) {
            try {
                closing.close();
            } catch (IOException ignored) {
                // it is closed either way
            }
        }
        super.onDestroy();
    }

    /**
     * Wraps text in a Message with the given what and queues it on handler; with messageHandler
     * the text ends up as one log row.
     */
    static void postMessage(int what, String text, Handler handler) {
        handler.obtainMessage(what, text).sendToTarget();
    }

    void setStatus(String status) {
        statusView.setText(status);
    }

    Activity getHostActivity() {
        return this;
    }

    void onEngineBrakeLevelRead() {
        // Maps the -1 sentinel to an empty field, so the user can tell a level that was not read
        // from a level of 0.
        levelField.setText((-1 == engineBrakeLevel) ? "" : Integer.toString(engineBrakeLevel));
    }

    /**
     * Expects socket to be set, and blocks the calling thread until the write is flushed. The
     * command goes out byte for byte in the default charset, so any line terminator must already
     * be in the string. The failure path touches the status view, so this must run on the main
     * thread.
     */
    void sendCommand(String command) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(command.getBytes());
            out.flush();
        } catch (IOException e) {
            setStatus("connection lost");
        }
    }

    private void chooseDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter) {
            setStatus("no Bluetooth adapter");
            return;
        }
        // Copies the bonded set into a list so the dialog's item index picks the same device whose
        // name was shown at that position.
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            setStatus("no paired device");
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setItems(names, (dialog, which) -> connect(devices.get(which)))
                .show();
    }

    // connects off the main thread, then hands what arrives to the current state machine
    private void connect(BluetoothDevice device) {
        setStatus("connecting...");
        // Connecting and reading block, so both run on this thread, and results come back to the
        // main thread only through messageHandler.post.
        new Thread(() -> {
            BluetoothSocket connected;
            try {
                connected = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                connected.connect();
            } catch (IOException e) {
                messageHandler.post(() -> setStatus("connection failed"));
                return;
            }
            // Set only after connect succeeds, so onRead keeps answering "not connected" while a
            // connect is still pending.
            socket = connected;
            messageHandler.post(() -> setStatus("connected to " + device.getName()));
            byte[] bytes = new byte[1024];
            try {
                InputStream in = connected.getInputStream();
                // read returns -1 at end of stream, and the loop also stops on a 0-byte read, so
                // either ends the connection just like an IOException does.
                for (int n = in.read(bytes); 0 < n; n = in.read(bytes)) {
                    // Each chunk is passed on as it arrives, with no joining here, so one reply
                    // may reach onResponse in several pieces.
                    String text = new String(bytes, 0, n);
                    messageHandler.post(() -> {
                        // stateMachine is read when the post runs, not when the chunk arrived, so
                        // after a stop or a restart the chunk goes to the new machine or is
                        // dropped.
                        if (null != stateMachine) {
                            stateMachine.onResponse(text);
                        }
                    });
                }
            } catch (IOException e) {
                // the connection is lost
            }
            // Reports the loss only while this socket is still the current one; after onDestroy or
            // a newer connect has replaced it, the thread ends silently.
            if (connected == socket) {
                messageHandler.post(() -> setStatus("connection lost"));
            }
        }).start();
    }

    private void onRead(int action) {
        if (null == socket) {
            setStatus("not connected");
            return;
        }
        // A long press (action 2) needs a level only for this data type. Integer.parseInt throws
        // on text that is not a decimal int.
        if ((2 == action) && (5 == chosen(R.array.data_types))) {
            String level = levelField.getText().toString();
            if (level.isEmpty()) {
                setStatus("enter an engine brake level");
                return;
            }
            engineBrakeLevel = Integer.parseInt(level);
        }
        // readAction stays set for later restarts by timeoutWatcher. timeoutHandled is reset only
        // here, not in startRead, so a restart keeps its value.
        readAction = action;
        timeoutHandled = false;
        startRead();
    }

    // starts the chosen read from ATZ with a new state machine
    private void startRead() {
        // The old machine must be stopped before a new one is built, so that two machines never
        // run at once.
        stopReading();
        canDrive = false;
        // readMode and singleReading are sampled once per start, so changing the spinner or the
        // box mid-read affects only the next start.
        readMode = chosen(R.array.read_modes);
        singleReading = singleReadingBox.isChecked();
        // Hides the previous reading's lines until the new read marks its data valid again.
        listAdapter.setDataValid(false);
        stateMachine = new ObdCommandStateMachine(this, messageHandler, chosen(R.array.data_types));
        stateMachine.start();
    }

    // the dataType or readMode of what the spinner shows
    private int chosen(int array) {
        // Both arrays are indexed by the same spinner position, so each must have an entry for
        // every spinner item; for example, position 3 gives the fourth int of each array.
        return getResources().getIntArray(array)[readChoice.getSelectedItemPosition()];
    }

    // later replies are ignored
    private void stopReading() {
        // The null check makes repeated calls harmless: onDestroy, Stop and startRead all call
        // this.
        if (null != stateMachine) {
            stateMachine.stop();
            stateMachine = null;
        }
    }
}
