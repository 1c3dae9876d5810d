package com.example.android.bluetoothchat;

import java.util.ArrayList;
import java.util.List;

// one reading of live data, built from the adapter's replies
final class ObdReading {

    // The params reply (to 2101) must hold at least this many bytes.
    private static final int PARAMS_LENGTH = 0x46;

    private final String params;
    private final int readMode;
    private final String[] values;
    private final String ecuDtc;
    private final int cvtDtcCount;
    private final int deteriorationDate;
    private final int initialDeteriorationDate;

    int engineBrakeLevel;

    ObdReading(ObdChatActivity activity, String paramsResponse, int readMode,
               String awdResponse, String coolantResponse, String fuelResponse,
               String injPulseResponse, String engSpeedResponse, String vehicleSpeedResponse,
               String ecuDtcResponse, int cvtDtcCount, int deteriorationDate,
               int initialDeteriorationDate) {
        params = toHex(paramsResponse);
        this.readMode = readMode;
        values = new String[] {
                "COOLANT", toHex(coolantResponse),
                "FUEL", toHex(fuelResponse),
                "INJ PULSE", toHex(injPulseResponse),
                "ENGINE SPEED", toHex(engSpeedResponse),
                "VEHICLE SPEED", toHex(vehicleSpeedResponse),
                "AWD", toHex(awdResponse)};
        ecuDtc = toHex(ecuDtcResponse);
        this.cvtDtcCount = cvtDtcCount;
        this.deteriorationDate = deteriorationDate;
        this.initialDeteriorationDate = initialDeteriorationDate;
        engineBrakeLevel = isValid() ? Integer.parseInt(params.substring(4, 6), 16) : -1;
    }

    // Keeps the hex digits of a reply, as the state machine does with the DTC replies: a
    // multi-frame reply loses its 3-digit length and its frame indexes ("0:", "1:" ...).
    static String toHex(String response) {
        String hex = response.replaceAll("[^0-9A-F:]", "");
        if ((5 <= hex.length()) && (':' == hex.charAt(4))) {
            hex = hex.substring(3).replaceAll(".:", "");
        }
        return hex.replace(":", "");
    }

    public boolean isValid() {
        return PARAMS_LENGTH * 2 <= params.length();
    }

    public String getMessage() {
        List<String> lines = new ArrayList<>();
        // In readMode 21 and 31 the params are a fixed frame, not the car's.
        if ((21 != readMode) && (31 != readMode)) {
            lines.add("ENGINE BRAKE LEVEL: " + engineBrakeLevel);
        }
        for (int i = 0; i < values.length; i += 2) {
            // 62, the two id bytes, then the value
            String hex = values[i + 1];
            if (hex.startsWith("62") && (6 < hex.length())) {
                lines.add(values[i] + ": " + Integer.parseInt(hex.substring(6), 16));
            }
        }
        return String.join("\n", lines);
    }

    public String getSummary() {
        String summary = String.format("CVT DTC: %d  ", cvtDtcCount);
        if (ecuDtc.startsWith("E3") && (4 <= ecuDtc.length())) {
            summary += String.format("ECU DTC: %d  ", Integer.parseInt(ecuDtc.substring(2, 4), 16));
        }
        summary += String.format("CVTF DETERIORATION DATE: %d", deteriorationDate);
        if (-1 != initialDeteriorationDate) {
            summary += String.format(" (+%d)", deteriorationDate - initialDeteriorationDate);
        }
        return summary;
    }
}
