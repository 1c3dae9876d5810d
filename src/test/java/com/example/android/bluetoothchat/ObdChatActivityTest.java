package com.example.android.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

// the jobs, from the screen of ObdChatActivity against the adapter stand-in
@RunWith(RobolectricTestRunner.class)
public class ObdChatActivityTest {

    private final ObdChatRun run = new ObdChatRun();

    @Before
    public void open() throws Exception {
        run.open("stubs/car.properties");
    }

    @After
    public void close() {
        run.close();
    }

    // the commands that the stand-in received from the given one on
    private List<String> sentFrom(int first) {
        synchronized (run.car.received) {
            return new ArrayList<>(run.car.received.subList(first, run.car.received.size()));
        }
    }

    // the steps send no further command
    private void assertNothingSent(String steps) throws Exception {
        // This proves only that nothing new was sent within the steps' time, which is one second
        // for each step that has no wait.
        int sent = run.car.received.size();
        run.steps(steps);
        assertEquals(sent, run.car.received.size());
    }

    @Test
    public void connectsToThePairedAdapter() throws Exception {
        run.steps("read");
        assertEquals("not connected", run.status());
        assertTrue(run.car.received.isEmpty());
        run.steps("connect");
        assertEquals("connected to OBDII", run.status());
    }

    @Test
    public void connectErrorsShowOnTheStatusLine() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no bonded devices, chooseDevice stops before showing the dialog.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        run.steps("connect");
        assertEquals("no paired device", run.status());
        shadowOf(adapter).setBondedDevices(Collections.singleton(run.device));
        // The app asks for this same socket, so once it is closed the app's connect throws and the
        // status reads "connection failed".
        run.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        run.steps("connect");
        assertEquals("connection failed", run.status());
    }

    // reads, holds Read to clear (reset), and reads again
    private void readAndClear(int choice, String found, String clearCommand, String cleared) throws Exception {
        // choose:N sets spinner position N, which picks both the data type and the read mode
        // through the resource arrays.
        assertTrue(run.steps("connect choose:" + choice + " read").contains(found));
        run.steps("hold");
        // hold is a long click, which runs onRead(2).
        assertTrue(run.car.received.contains(clearCommand));
        assertTrue(run.steps("read").contains(cleared));
    }

    @Test
    public void readsAndClearsCvtDtc() throws Exception {
        readAndClear(0, "list: 2 CVT DTC DETECTED: U1000 1234", "14FF00", "list: OK: NO CVT DTC\n");
    }

    @Test
    public void readsAndResetsDeteriorationDate() throws Exception {
        readAndClear(1, "list: CVTF DETERIORATION DATE: 215000  CHANGE CVT FLUID!\n", "3B0200000000",
                "list: CVTF DETERIORATION DATE: 0\n");
    }

    @Test
    public void readsAndClearsEcuDtc() throws Exception {
        readAndClear(6, "list: 2 ECU DTC DETECTED: 0340 0500", "14A1", "list: OK: NO ECU DTC\n");
    }

    @Test
    public void readsAndWritesEngineBrakeLevel() throws Exception {
        // "level: 3" is the screen dump of the level field, which onEngineBrakeLevelRead fills
        // from the reading.
        assertTrue(run.steps("connect choose:7 read").contains("level: 3\n"));
        run.steps("level:4 hold");
        assertEquals("3B0104", run.car.received.get(run.car.received.size() - 1));
        assertEquals("4", run.car.state.getProperty("engine.brake"));

        // "level:" splits to ["level"] alone, so the argument is "" and the field is emptied;
        // onRead then refuses before any command goes out.
        assertNothingSent("level: hold");
        assertEquals("enter an engine brake level", run.status());
    }

    @Test
    public void stopEndsTheRead() throws Exception {
        // Stop clears the state machine, so the extra second afterwards must bring no command.
        run.steps("connect choose:2 read stop");
        assertEquals("stopped", run.status());
        assertNothingSent("wait:1");
    }

    @Test
    public void timeoutRestartsAStalledReadOnce() throws Exception {
        run.steps("connect choose:2 read drop");
        int sent = run.car.received.size();
        // Polls in 10 ms steps for up to 10 s, which is enough for a timeout of about 6 s.
        long end = System.currentTimeMillis() + 10000;
        while (!"timeout".equals(run.status()) && (System.currentTimeMillis() < end)) {
            run.pass(10);
        }
        assertEquals("timeout", run.status());
        run.steps("wait:2");
        // The restart goes through startRead, so the first command after the stall is ATZ.
        assertTrue(sentFrom(sent).contains("ATZ"));
        assertEquals("connected, data ok", run.status());

        // After one restart, a second stall must stay stalled: wait:8 outlasts the timeout, and no
        // command follows.
        run.steps("drop wait:8");
        assertNothingSent("wait:1");
    }

    @Test
    public void allDataShowsEngineAndAwdValues() throws Exception {
        String shown = run.steps("connect choose:2 read wait:3");
        assertEquals("connected, data ok", run.status());
        // The reading's lines come first, then the summary row; "(+0)" means an initial date was
        // recorded that equals the current one.
        assertTrue(shown.contains("list: ENGINE BRAKE LEVEL: 3\nlist: COOLANT: 90\nlist: FUEL: 40\n"
                + "list: INJ PULSE: 2500\nlist: ENGINE SPEED: 2000\nlist: VEHICLE SPEED: 60\nlist: AWD: 120\n"
                + "list: CVT DTC: 2  ECU DTC: 2  CVTF DETERIORATION DATE: 215000 (+0)\n"));
        assertTrue(run.car.received.contains("A330"));
        assertTrue(run.car.received.contains("2211100401"));
    }

    @Test
    public void cvtDataRepeatsOnlyTheParams() throws Exception {
        run.steps("connect choose:3 read wait:1");
        int sent = run.car.received.size();
        run.steps("wait:1");
        // Comparing as a set ignores order and repeats, so any number of cycles in the second
        // second passes.
        assertEquals(Set.of("10C0", "2101"), new HashSet<>(sentFrom(sent)));
    }

    @Test
    public void engineAndAwdDataRepeatOnlyTheirRequests() throws Exception {
        run.steps("connect choose:4 read wait:1");
        int sent = run.car.received.size();
        String shown = run.steps("wait:1");
        // This choice repeats the five live requests other than 2211100401.
        assertEquals(Set.of("2211010401", "2211140401", "2212060401", "2212010401", "2211020401"),
                new HashSet<>(sentFrom(sent)));
        assertTrue(shown.contains("list: COOLANT: 90\nlist: FUEL: 40\nlist: INJ PULSE: 2500\n"
                + "list: ENGINE SPEED: 2000\nlist: VEHICLE SPEED: 60\n"));

        // After switching to position 5, the repeated requests shrink to 2211100401, and the new
        // reading no longer lists COOLANT.
        run.steps("choose:5 read wait:2");
        sent = run.car.received.size();
        shown = run.steps("wait:1");
        assertEquals(Set.of("2211100401"), new HashSet<>(sentFrom(sent)));
        assertTrue(shown.contains("list: AWD: 120\n"));
        assertFalse(shown.contains("list: COOLANT"));
    }

    @Test
    public void singleReadingStopsAfterOneReading() throws Exception {
        // single ticks the checkbox before the read, and startRead samples it into singleReading.
        run.steps("connect single choose:2 read wait:1");
        assertEquals("connected, data ok", run.status());
        assertNothingSent("wait:1");
    }
}
