package com.example.android.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the rules that a reading follows when it reduces the adapter's replies
public class ObdReadingTest {

    private static ObdReading reading(String params, int readMode, String coolant, String ecuDtc,
                                      int initialDeteriorationDate) {
        return new ObdReading(null, params, readMode, "", coolant, "", "", "", "", ecuDtc, 2, 215100,
                initialDeteriorationDate);
    }

    @Test
    public void multiFrameParamsAndSingleFrameValues() {
        // 3 + 67 = 70 bytes, exactly PARAMS_LENGTH (0x46), so the reading is valid. The third
        // byte, 05, becomes the level, and 00 5A after 62 11 01 gives coolant 90.
        ObdReading reading = reading(Elm327StandIn.frames("610105" + "00".repeat(67)) + "\r\r>", 0,
                "62 11 01 00 5A \r\r>", "", -1);
        assertTrue(reading.isValid());
        assertEquals(5, reading.engineBrakeLevel);
        assertEquals("ENGINE BRAKE LEVEL: 5\nCOOLANT: 90", reading.getMessage());
        // the params are a fixed frame in readMode 21 and 31
        assertEquals("COOLANT: 90", reading(Elm327StandIn.frames("00".repeat(70)), 21,
                "62 11 01 00 5A \r\r>", "", -1).getMessage());
    }

    @Test
    public void shortParamsAndFailedRepliesAreLeftOut() {
        // 3 bytes are far below 70, so the level is -1. The 7F reply does not start with 62, so no
        // COOLANT line is added.
        ObdReading reading = reading("61 01 05 \r\r>", 0, "7F 22 12 \r\r>", "", -1);
        assertFalse(reading.isValid());
        assertEquals(-1, reading.engineBrakeLevel);
        assertEquals("ENGINE BRAKE LEVEL: -1", reading.getMessage());
    }

    @Test
    public void summaryCountsEcuDtcAndTheRiseOfTheDate() {
        // E3 01 gives 1 ECU DTC, and 215100 - 215000 gives +100.
        assertEquals("CVT DTC: 2  ECU DTC: 1  CVTF DETERIORATION DATE: 215100 (+100)",
                reading("", 0, "", "E3 01 03 40 00 \r\r>", 215000).getSummary());
        // A reply without E3 drops the ECU part, and -1 as the initial date drops the (+n) part.
        assertEquals("CVT DTC: 2  CVTF DETERIORATION DATE: 215100",
                reading("", 0, "", "7F A3 11 \r\r>", -1).getSummary());
    }
}
