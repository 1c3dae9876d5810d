package com.example.android.bluetoothchat;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// A plain stand-in for the ELM327 adapter and the car's control units (a device, not rebuilt).
// It reads the commands that the app writes on the Bluetooth socket and answers each from the
// car's state, which it loads from a properties file (stubs/car.properties by default).
final class Elm327StandIn extends Thread {

    // the live data requests and the values that answer them
    private static final Map<String, String> LIVE = Map.of(
            "2211010401", "coolant", "2211140401", "fuel", "2212060401", "injpulse",
            "2212010401", "rpm", "2211020401", "speed", "2211100401", "awd");

    final Properties state = new Properties();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final InputStream commands;
    private final OutputStream replies;
    private volatile boolean dropNextReply;

    Elm327StandIn(String carFile, BluetoothSocket socket) throws IOException {
        try (FileReader reader = new FileReader(carFile)) {
            state.load(reader);
        }
        commands = shadowOf(socket).getOutputStreamSink();
        replies = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    void dropNextReply() {
        dropNextReply = true;
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            for (int c = commands.read(); -1 != c; c = commands.read()) {
                if ('\r' != c) {
                    command.append((char) c);
                    continue;
                }
                String text = command.toString().trim();
                command.setLength(0);
                received.add(text);
                String reply = reply(text);
                if (dropNextReply) {
                    dropNextReply = false;
                } else {
                    replies.write((reply + "\r\r>").getBytes());
                    replies.flush();
                }
            }
        } catch (IOException e) {
            // the app has gone
        }
    }

    private String reply(String command) {
        if ("ATZ".equals(command)) {
            return "ELM327 v1.5";
        } else if (command.startsWith("AT")) {
            return "OK";
        }
        switch (command) {
            case "10C0":
                return frames("50C0");
            case "17FF00":
                return frames("57" + codes("cvt.dtc"));
            case "14FF00":
                state.setProperty("cvt.dtc", "");
                return frames("54");
            case "2103":
                return frames(String.format("6103%08X", value("deterioration")));
            case "3B0200000000":
                state.setProperty("deterioration", "0");
                return frames("7B02");
            case "2101":
                return frames(String.format("6101%02X", value("engine.brake")) + "00".repeat(67));
            case "A330":
                return frames("E3" + codes("ecu.dtc"));
            case "14A1":
                state.setProperty("ecu.dtc", "");
                return frames("54");
            default:
                break;
        }
        if (command.matches("3B010[0-9]")) {
            state.setProperty("engine.brake", command.substring(5));
            return frames("7B01");
        }
        if (LIVE.containsKey(command)) {
            return frames("62" + command.substring(2, 6) + String.format("%04X", value(LIVE.get(command))));
        }
        return "?";
    }

    private int value(String name) {
        return Integer.parseInt(state.getProperty(name).trim());
    }

    // the count, then each code and a 00 byte
    private String codes(String name) {
        List<String> codes = new ArrayList<>();
        for (String code : state.getProperty(name, "").trim().split("[\\s,]+")) {
            if (!code.isEmpty()) {
                codes.add(code + "00");
            }
        }
        return String.format("%02X", codes.size()) + String.join("", codes);
    }

    // Hex pairs, each followed by a space. More than 7 bytes are laid out as a multi-frame CAN
    // reply: the byte count, then "0: " with 6 bytes, "1: " with 7 and so on, padded with 00.
    static String frames(String hex) {
        List<String> bytes = new ArrayList<>();
        for (int i = 0; i < hex.length(); i += 2) {
            bytes.add(hex.substring(i, i + 2) + " ");
        }
        if (7 >= bytes.size()) {
            return String.join("", bytes);
        }
        StringBuilder reply = new StringBuilder(String.format("%03X\r", bytes.size()));
        while (0 != (bytes.size() - 6) % 7) {
            bytes.add("00 ");
        }
        for (int start = 0, end = 6, frame = 0; start < bytes.size(); start = end, end += 7, frame++) {
            reply.append(Integer.toHexString(frame % 16).toUpperCase()).append(": ")
                    .append(String.join("", bytes.subList(start, end))).append('\r');
        }
        return reply.toString();
    }
}
