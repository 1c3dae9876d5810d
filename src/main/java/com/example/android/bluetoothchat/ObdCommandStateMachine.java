/*
 * Drives an ELM327-style adapter through a fixed chain of commands, sending one each time the
 * expected prompt comes back, and turns the replies into DTC lists, deterioration values, params
 * readings or an engine-brake level on the owning activity. start() sends the first command and
 * starts the sender thread. After that, each incoming chunk goes to onResponse, which appends it
 * to buffer and, through checkTimeout and checkPrompt, calls advance once the expected text
 * appears. advance is a switch on state in which each case sends a command, parses buffer, or
 * both, and sets the next state. dataType picks the path after the shared setup steps, and
 * activity.readMode picks which part of the params loop repeats. A run ends with
 * sender.stopRunning and state 0, after which checkPrompt never advances.
 */
package com.example.android.bluetoothchat;

import android.os.Handler;
import android.view.WindowManager;

// this class sends the OBD commands one step at a time
// and helps sort out the responses
final class ObdCommandStateMachine {

    /**
     * Every per-run field starts empty or zero, and activity.dataReceived is cleared, so the debug
     * posts and DTC list lines gated on it show again for this run. initialDeteriorationDate
     * starts at -1 so that the first parsed deterioration value is kept as the baseline.
     */
    public ObdCommandStateMachine(ObdChatActivity obdChatActivity, Handler handler, int dataType) {
        activity = obdChatActivity;

        this.dataType = dataType;

        state = 0;
        expectedPrompt = "";

        buffer = "";
        appending = false;


        // The command thread gets the same handler; start() starts it, and stop() or a terminal
        // state of advance() stops it.
        sender = new ObdCommandThread(activity, handler);
        activity.dataReceived = false;
        awdResponse = "";
        coolantResponse = "";
        fuelResponse = "";
        injPulseResponse = "";
        engSpeedResponse = "";
        vehicleSpeedResponse = "";
        ecuDtcResponse = "";
        cvtDtcChecked = false;
        deteriorationChecked = false;
        cvtDtcCount = 0;
        deteriorationDate = 0;
        initialDeteriorationDate = -1;
        timeoutCounter = 0;

    }

    final ObdChatActivity activity;

    ObdCommandThread sender;
    /**
     * dataType picks the path in advance(): 1 ends after the CVT DTC read, 2 after the
     * deterioration read, 3 loops through CVT DTCs, deterioration and params, 4 ends after the ECU
     * DTC read, and 5 ends after the engine-brake params read.
     */
    int dataType;
    /**
     * state holds the case that advance() runs at the next prompt; 0 means stopped, because
     * checkPrompt refuses to advance then.
     */
    int state;
    /**
     * While expectedPrompt is empty, onResponse drops incoming chunks and checkPrompt never fires,
     * so replies to commands sent from terminal states are ignored.
     */
    String expectedPrompt;

    /**
     * buffer collects chunks since the last advance; checkPrompt clears it after each advance, so
     * a result case reads only the reply to the previous command.
     */
    String buffer;
    boolean appending;
    /**
     * These raw reply texts from the engine and AWD steps are kept until state 101 or 240 hands
     * them to ObdReading; state 101 clears six of them, but ecuDtcResponse carries over between
     * loops.
     */
    String awdResponse;
    String coolantResponse;
    String fuelResponse;
    String injPulseResponse;
    String engSpeedResponse;
    String vehicleSpeedResponse;
    String ecuDtcResponse;
    /**
     * These flags let the shared state 70 send dataType 3 through CVT DTCs, then deterioration,
     * then params; 101 clears both when the full path reruns.
     */
    boolean cvtDtcChecked;
    boolean deteriorationChecked;
    int cvtDtcCount;
    int deteriorationDate;
    int initialDeteriorationDate;

    /**
     * Counts checkTimeout calls since the last reply; a reply resets it to 0, and the checkTimeout
     * call that follows makes it 1.
     */
    public int timeoutCounter;//for timeout


    public void start() {
        // Calling advance directly sends the reset command and arms the "ELM327" prompt before the
        // sender thread starts.
        state = 10;
        advance();
        sender.startRunning();
    }

    public void stop() {
        if (null != sender) {
            // Only the sender is stopped; state, buffer and expectedPrompt keep their values.
            sender.stopRunning();
        }
    }

    public void onResponse(String message) {
        timeoutCounter = 0; // Any response resets this counter.
        // Chunks are kept only while a prompt is expected, so replies to the clear commands sent
        // after a stop never reach buffer.
        if (0 < expectedPrompt.length()) {
            appending = true;
            buffer += message;
            appending = false;
        }

        checkTimeout();
    }

    public void checkTimeout() {
        timeoutCounter++;
        // The watcher is considered only when the count equals exactly 30, the activity has not
        // yet handled a timeout, and canDrive is true. If those flags block it at 30, later calls
        // go past 30 and the watcher is not tried again until a reply resets the count.
        if (30 == timeoutCounter) {
            if ((!activity.timeoutHandled) && (activity.canDrive)) {
                timeoutCounter = 0;

                activity.timeoutWatcher.onTimeout();
                activity.timeoutHandled = true;

            }
        }

        checkPrompt();
    }

    public void checkPrompt() {
        // lastIndexOf searches everything collected since the last advance, so a prompt split
        // across chunks is still found once its last part arrives; for example "ELM3" followed by
        // "27 v1.5\r>" completes "ELM327".
        if (    (0 != state) //used in the process
                && (!appending)
                && (0 < expectedPrompt.length())
                && (-1 != buffer.lastIndexOf(expectedPrompt))) {

            advance();

            // The buffer is cleared after advance, not before, because result cases read buffer
            // inside advance, including cases reached by advance calling itself.
            buffer = "";
        }
    }

    private void advance() {
        switch (state) {
            case 10:

                //clear the dtc list
                activity.dtcList.clear();
                // A new run clears the DTC list and the CVT flag but leaves deteriorationChecked
                // as it is.
                cvtDtcChecked = false;

                activity.sendCommand(" ATZ\r");
                expectedPrompt = "ELM327";
                state = 11;
                break;
            case 11:
                activity.sendCommand(" ATE0\r");
                expectedPrompt = ">";
                state = 12;
                break;
            case 12:
                activity.sendCommand(" ATE0\r"); // testing 2nd echo...
                expectedPrompt = ">";
                state = 20;
                break;
            case 20:
                activity.sendCommand(" ATAL\r");
                expectedPrompt = ">";
                state = 30;
                break;
            case 30:
                activity.sendCommand(" ATST32\r");
                expectedPrompt = ">";
                state = 40;
                break;
            case 40:
                activity.sendCommand(" ATSW00\r");
                expectedPrompt = ">";
                // dataType 4 skips the 50–101 group and goes straight to the header setup at 110,
                // ending with the ECU DTC parse at 180.
                if (4 == dataType) {
                    state = 110;
                } else {
                    state = 50;
                }
                break;

            // ALL READ DATA PATH
            case 50:
                activity.sendCommand(" ATSP6\r");
                expectedPrompt = ">";
                state = 60;
                break;
            case 60:
                activity.sendCommand(" ATSH7E1\r");
                expectedPrompt = ">";
                state = 70;
                break;
            case 70:
                activity.sendCommand("10C0\r");
                expectedPrompt = ">";
                // For dataType 3 the two flags give the order CVT DTCs (80), deterioration (90),
                // then params (100); each result case sends the machine back here, and this
                // command is resent each time before the next branch is taken.
                if ((1 == dataType) || ((3 == dataType) && (!cvtDtcChecked))) {
                    state = 80;
                } else if ((2 == dataType) || ((3 == dataType) && (!deteriorationChecked))) {
                    state = 90;
                } else if (3 == dataType) {
                    state = 100;
                } else if (5 == dataType) {
                    state = 230;
                }
                break;

            // READ & CLEAR CVT DTCS
            case 80:
                activity.sendCommand(" 17FF00\r");
                expectedPrompt = ">";
                state = 81;
                break;
            case 81:
                // buffer still holds the 17FF00 reply. expectedPrompt is emptied because this step
                // sends nothing itself unless it loops back through 70.
                String cvtDtcResponse = buffer;
                expectedPrompt = "";

                cvtDtcResponse = cvtDtcResponse.replace("\r", " ");
                cvtDtcResponse = cvtDtcResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "DTC RESULT: " + cvtDtcResponse,
                            activity.messageHandler);
                }
                cvtDtcChecked = true;

                // Only hex digits and colons are kept, so a reply like "57 00 \r>" becomes "5700",
                // which counts as the no-DTC answer.
                String workingCvtDtcResponse = cvtDtcResponse.replaceAll("[^0-9A-F:]", "");
                // no CVT DTC frame check
                if ((workingCvtDtcResponse.length() == 4)
                        && (workingCvtDtcResponse.substring(0, 4).equals("5700"))) {
                    if (!activity.dataReceived) {
                        activity.dtcList.add(" ");
                        activity.dtcList.add("OK: NO CVT DTC");
                    }
                } else {
                    // check for a single CVT DTC frame, or take the first frame
                    if ((5 <= workingCvtDtcResponse.length()) && (workingCvtDtcResponse.substring(4, 5).contains(":"))) {
                        workingCvtDtcResponse = workingCvtDtcResponse.substring(3).replaceAll(".:", "");
                    }

                    // load CVT DTCs
                    if ((4 <= workingCvtDtcResponse.length()) && (workingCvtDtcResponse.substring(0, 2).equals("57"))) {
                        String tempCvtDtcFrame = workingCvtDtcResponse.substring(2);
                        cvtDtcCount = Integer.parseInt(tempCvtDtcFrame.substring(0, 2), 16);
                        tempCvtDtcFrame = tempCvtDtcFrame.substring(2);
                        String actualDtc = "";
                        while (4 <= tempCvtDtcFrame.length()) {
                            actualDtc += tempCvtDtcFrame.substring(0, 4) + " ";
                            tempCvtDtcFrame = tempCvtDtcFrame.substring(4);
                            if (2 <= tempCvtDtcFrame.length()) {
                                tempCvtDtcFrame = tempCvtDtcFrame.substring(2);
                            }
                        }

                        // drop empty slots, replace D000 & D001 with U1000 and U1001
                        actualDtc = actualDtc.replaceAll("0000", "");
                        actualDtc = actualDtc.replaceAll("D000", "U1000");
                        actualDtc = actualDtc.replaceAll("D001", "U1001");

                        String dtcString = String.format("%d CVT DTC DETECTED: ", cvtDtcCount);
                        dtcString += actualDtc;

                        //only add this to the dtc-reporting structure
                        if (!activity.dataReceived) {
                            activity.dtcList.add(" ");
                            activity.dtcList.add(dtcString);
                            activity.dtcList.add("Hold Read button to clear (reset) CVT DTC");
                        }
                    }
                }

                // dataType 3 goes straight back to 70, which resends 10C0 and then moves on
                // because cvtDtcChecked is now set. Every other dataType stops here; with
                // readAction 2 it then sends the clear command, whose reply is dropped because
                // expectedPrompt is empty.
                if (3 == dataType) {
                    state = 70;
                    advance();
                } else {
                    sender.stopRunning();
                    state = 0;

                    if (2 == activity.readAction) {
                        activity.readAction = 0;
                        activity.sendCommand(" 14FF00\r");
                    }
                }
                break;

            // READ DETERIORATION DATE (CVTF Life)
            case 90:
                activity.sendCommand(" 2103\r");
                expectedPrompt = ">";
                state = 91;
                break;
            case 91:
                String deteriorationResponse = buffer;
                expectedPrompt = "";
                // state is zeroed first and is overwritten below only for dataType 3.
                state = 0;

                deteriorationResponse = deteriorationResponse.replace("\r", " ");
                deteriorationResponse = deteriorationResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "DETERIORATION RESULT: " + deteriorationResponse,
                            activity.messageHandler);
                }
                deteriorationChecked = true;

                deteriorationResponse = deteriorationResponse.replaceAll("[^0-9A-F]", "");
                // Worked example: "61030001E240" passes the prefix check and gives 0x0001E240 =
                // 123456, which is below 210000, so no fluid warning is added. Eight hex digits
                // above 7FFFFFFF are outside int range, and parseInt would throw on them.
                if ((12 <= deteriorationResponse.length()) && (deteriorationResponse.substring(0, 4).equals("6103"))) {
                    deteriorationDate = Integer.parseInt(deteriorationResponse.substring(4, 12), 16);

                    // The -1 sentinel means only the first successful read on this instance
                    // becomes the baseline passed to ObdReading.
                    if (-1 == initialDeteriorationDate) {
                        initialDeteriorationDate = deteriorationDate;
                    }

                    if (!activity.dataReceived) {
                        String message = String.format("CVTF DETERIORATION DATE: %d", deteriorationDate);
                        if (deteriorationDate > 210000) {
                            message += "  CHANGE CVT FLUID!";
                        }
                        ObdChatActivity.postMessage(1, message, activity.messageHandler);
                        activity.dtcList.add(" ");
                        activity.dtcList.add(message);
                        activity.dtcList.add("Hold Read button to clear (reset) DETERIORATION DATE ");
                    }
                }

                // Same routing as the CVT step: dataType 3 loops back through 70, while other
                // types stop and, with readAction 2, send the reset command.
                if (3 == dataType) {
                    state = 70;
                    advance();
                } else {
                    sender.stopRunning();
                    state = 0;

                    if (2 == activity.readAction) {
                        activity.readAction = 0;
                        activity.sendCommand(" 3B0200000000\r");
                    }
                }
                break;

            // READ PARAMS
            case 100:
                activity.sendCommand(" 2101\r");
                expectedPrompt = ">";
                state = 101;
                break;
            case 101:
                String readParamsResponse = buffer;
                expectedPrompt = "";

                readParamsResponse = readParamsResponse.replace("\r", " ");
                readParamsResponse = readParamsResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "READPARAMS RESULT: " + readParamsResponse,
                            activity.messageHandler);
                }
                // The params reply is combined with every stored engine, AWD and ECU reply and
                // with the latest counts to form one reading.
                ObdReading readingFrame = new ObdReading(
                        activity,
                        readParamsResponse,
                        activity.readMode,
                        awdResponse,
                        coolantResponse,
                        fuelResponse,
                        injPulseResponse,
                        engSpeedResponse,
                        vehicleSpeedResponse,
                        ecuDtcResponse,
                        cvtDtcCount,
                        deteriorationDate,
                        initialDeteriorationDate);
                // These are reset so that the next reading only gets engine and AWD replies
                // collected after this one.
                awdResponse = "";
                coolantResponse = "";
                fuelResponse = "";
                injPulseResponse = "";
                engSpeedResponse = "";
                vehicleSpeedResponse = "";

                if (readingFrame.isValid()) {
                    // A valid frame resets the dropped count and sets dataReceived, which
                    // suppresses later debug posts and DTC list additions. It also enables
                    // canDrive and replaces the DTC list with the frame's summary.
                    activity.droppedFrames = 0;
                    activity.setStatus("connected, data ok");


                    // In readMode 21, state 101 is reached from 170 with fixed buffer text instead
                    // of a 2101 reply, and those frames are not posted as type 2 messages.
                    if (21 != activity.readMode) {
                        ObdChatActivity.postMessage(2,
                                readingFrame.getMessage(),
                                activity.messageHandler);
                    }

                    activity.dataReceived = true;

                    //change the canDrive
                    activity.canDrive = true;

                    //android:keepScreenOn="true" in main.xml or...
                    activity.getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    activity.dtcList.clear();
                    activity.dtcList.add(readingFrame.getSummary());
                    activity.listAdapter.setDataValid(true);

                    // set reading in listAdapter
                    activity.listAdapter.setReading(readingFrame);

                } else {
                    // An invalid frame only raises the counter; the loop below still continues.
                    ++activity.droppedFrames;
                    activity.setStatus(String.format("connected, data frames dropped: %d",
                            activity.droppedFrames));
                }

                // readMode 10 repeats only the params read. 21 resumes at the coolant request, 31
                // resumes at the AWD request, and any other mode reruns the full path from 110 with
                // both checked flags reset.
                if (activity.singleReading) {
                    // one reading only
                    activity.canDrive = false;
                    sender.stopRunning();
                    // advance() is still called below with state 0, which matches no case, so a
                    // single reading ends here.
                    state = 0;

                } else if (10 == activity.readMode) {
                    state = 70;

                } else if (21 == activity.readMode) {
                    state = 130;

                } else if (31 == activity.readMode) {
                    state = 210;

                } else {
                    state = 110;
                    cvtDtcChecked = false;
                    deteriorationChecked = false;
                }
                // The chosen state's send step runs at once instead of waiting for another prompt;
                // each of those states only sends, so the old buffer is not read again.
                advance();
                break;

            // ALL READ DATA PATH
            case 110:
                activity.sendCommand(" ATSP5\r");
                expectedPrompt = ">";
                state = 120;
                break;
            case 120:
                activity.sendCommand(" ATSH8110FC\r");
                expectedPrompt = ">";
                state = 130;
                break;
            case 130:
                activity.sendCommand(" 2211010401\r");
                expectedPrompt = ">";
                state = 140;
                break;

            // READ ENGINE DATA
            case 140:
                // This local hides the field of the same name, so the reply is stored through
                // this.coolantResponse; the other engine and AWD steps use the same pattern.
                String coolantResponse = buffer;
                expectedPrompt = "";

                coolantResponse = coolantResponse.replace("\r", " ");
                coolantResponse = coolantResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "CoolanTemp RESULT: " + coolantResponse,
                            activity.messageHandler);
                }
                this.coolantResponse = coolantResponse;

                // Each engine step parses the reply to the previous request and sends the next one
                // in the same call, so states 130 to 170 chain five requests.
                activity.sendCommand(" 2211140401\r");
                expectedPrompt = ">";
                state = 141;
                break;

            case 141:
                String fuelResponse = buffer;
                expectedPrompt = "";

                fuelResponse = fuelResponse.replace("\r", " ");
                fuelResponse = fuelResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "Fuel RESULT: " + fuelResponse,
                            activity.messageHandler);
                }
                this.fuelResponse = fuelResponse;

                activity.sendCommand(" 2212060401\r");
                expectedPrompt = ">";
                state = 150;
                break;

            case 150:
                String injPulseResponse = buffer;
                expectedPrompt = "";

                injPulseResponse = injPulseResponse.replace("\r", " ");
                injPulseResponse = injPulseResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "InjPulse RESULT: " + injPulseResponse,
                            activity.messageHandler);
                }
                this.injPulseResponse = injPulseResponse;

                activity.sendCommand(" 2212010401\r");
                expectedPrompt = ">";
                state = 160;
                break;

            case 160:
                String engSpeedResponse = buffer;
                expectedPrompt = "";

                engSpeedResponse = engSpeedResponse.replace("\r", " ");
                engSpeedResponse = engSpeedResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "EngSpeed RESULT: " + engSpeedResponse,
                            activity.messageHandler);
                }
                this.engSpeedResponse = engSpeedResponse;

                activity.sendCommand(" 2211020401\r");
                expectedPrompt = ">";
                state = 170;
                break;

            case 170:
                String vehicleSpeedResponse = buffer;
                expectedPrompt = "";

                vehicleSpeedResponse = vehicleSpeedResponse.replace("\r", " ");
                vehicleSpeedResponse = vehicleSpeedResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "VehicleSpeed RESULT: " + vehicleSpeedResponse,
                            activity.messageHandler);
                }
                this.vehicleSpeedResponse = vehicleSpeedResponse;

                // readMode 20 switches to 21 after its first full engine pass, so later loops
                // repeat only 130–170.
                if (20 == activity.readMode) {
                    activity.readMode = 21;
                }

                if (21 == activity.readMode) {
                    // State 101 runs at once on the fixed text below, with no 2101 request sent.
                    // It builds a reading from the fresh engine replies and then goes back to 130.
                    state = 101;
                    buffer = "046  0: 00 00 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00";
                    advance();
                } else {
                    // Other modes follow the engine replies with the ECU DTC request.
                    activity.sendCommand(" A330\r");
                    expectedPrompt = ">";
                    state = 180;
                }
                break;

            case 180:
                String ecuDtcResponse = buffer;
                expectedPrompt = "";

                ecuDtcResponse = ecuDtcResponse.replace("\r", " ");
                ecuDtcResponse = ecuDtcResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "ECU DTC RESULT: " + ecuDtcResponse,
                            activity.messageHandler);
                }
                this.ecuDtcResponse = ecuDtcResponse;

                // READ ALL DTCS
                if (4 == dataType) {

                    // A leading colon is dropped, and then the same frame checks as the CVT path
                    // apply, with "E300" as the no-DTC answer; unlike that path, only D000 is
                    // renamed here.
                    String workingEcuDtcResponse = ecuDtcResponse.replaceAll("[^0-9A-F:]", "");
                    if (workingEcuDtcResponse.startsWith(":")) {
                        workingEcuDtcResponse = workingEcuDtcResponse.substring(1);
                    }

                    // no ECU DTC frame check
                    if ((4 <= workingEcuDtcResponse.length()) && (workingEcuDtcResponse.substring(0, 4).equals("E300"))) {
                        if (!activity.dataReceived) {
                            activity.dtcList.add(" ");
                            activity.dtcList.add("OK: NO ECU DTC");
                        }
                    } else {
                        // check for a single ECU DTC frame, or take the first frame
                        if ((5 <= workingEcuDtcResponse.length()) && (workingEcuDtcResponse.substring(4, 5).contains(":"))) {
                            workingEcuDtcResponse = workingEcuDtcResponse.substring(3).replaceAll(".:", "");
                        }

                        // load ECU DTCs
                        if ((4 <= workingEcuDtcResponse.length()) && (workingEcuDtcResponse.substring(0, 2).equals("E3"))) {
                            String tempEcuDtcFrame = workingEcuDtcResponse.substring(2);
                            int ecuDtcCount = Integer.parseInt(tempEcuDtcFrame.substring(0, 2), 16);

                            tempEcuDtcFrame = tempEcuDtcFrame.substring(2);
                            String actualDtc = "";

                            while (4 <= tempEcuDtcFrame.length()) {
                                actualDtc += tempEcuDtcFrame.substring(0, 4) + " ";
                                tempEcuDtcFrame = tempEcuDtcFrame.substring(4);
                                if (2 <= tempEcuDtcFrame.length()) {
                                    tempEcuDtcFrame = tempEcuDtcFrame.substring(2);
                                }
                            }

                            // drop empty slots, replace D000 with U1000
                            actualDtc = actualDtc.replaceAll("0000", "");
                            actualDtc = actualDtc.replaceAll("D000", "U1000");

                            String dtcString = String.format("%d ECU DTC DETECTED: ", ecuDtcCount);
                            dtcString += actualDtc;

                            //only add this to the dtc-reporting structure
                            if (!activity.dataReceived) {
                                activity.dtcList.add(" ");
                                activity.dtcList.add(dtcString);
                                activity.dtcList.add("Hold Read button to clear (reset) ECU DTC");
                            }
                        }
                    }

                    sender.stopRunning();
                    // The ECU DTC read always ends the run; with readAction 2 the clear command
                    // follows, and its reply is dropped.
                    state = 0;

                    if (2 == activity.readAction) {
                        activity.readAction = 0;
                        activity.sendCommand(" 14A1\r");
                    }

                } else { // READ ALL DATA

                    // For other data types the ECU reply is only stored, and the path goes on
                    // through 190 into the AWD read.
                    state = 190;
                    advance();
                }
                break;

            case 190:
                // States 190 and 191 send two protocol commands in turn before the header at 200.
                activity.sendCommand(" ATSP6\r");
                expectedPrompt = ">";
                state = 191;
                break;
            case 191:
                activity.sendCommand(" ATSP5\r");
                expectedPrompt = ">";
                state = 200;
                break;
            case 200:
                activity.sendCommand(" ATSH8522FC\r");
                expectedPrompt = ">";
                state = 210;
                break;
            case 210:
                activity.sendCommand(" 2211100401\r");
                expectedPrompt = ">";
                state = 220;
                break;

            // READ AWD
            case 220:
                String awdResponse = buffer;
                expectedPrompt = "";

                awdResponse = awdResponse.replace("\r", " ");
                awdResponse = awdResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "READAWD RESULT: " + awdResponse,
                            activity.messageHandler);
                }
                this.awdResponse = awdResponse;

                // readMode 30 switches to 31 after its first full pass, so later loops repeat only
                // the AWD request.
                if (30 == activity.readMode) {
                    activity.readMode = 31;
                }

                if (31 == activity.readMode) {
                    // In readMode 31, state 101 runs on fixed text and then returns to 210. Any
                    // other mode goes back to 50 and 70, where the flags cleared at 101 send
                    // dataType 3 back to the CVT DTC read.
                    state = 101;
                    buffer = "046  0: 00 00 00 00 00 00  1: 00 00 00 00 00 00 00  2: 00 00 00 00 00 FF 00  3: 00 00 00 00 00 00 00  4: 00 00 00 00 00 00 00  5: 00 00 00 00 00 00 00  6: 00 00 00 00 00 00 00  7: 00 00 00 00 00 00 00  8: 00 00 00 00 00 00 00  9: 00 00 00 00 00 00 00  A: 00 00 00 00 00 00 00";
                } else {
                    state = 50;
                }
                advance();
                break;

            // READ ENGINE BRAKE LEVEL
            case 230:
                activity.sendCommand(" 2101\r");
                expectedPrompt = ">";
                state = 240;
                break;
            case 240:
                String engineBrakeResponse = buffer;
                expectedPrompt = "";

                engineBrakeResponse = engineBrakeResponse.replace("\r", " ");
                engineBrakeResponse = engineBrakeResponse.replace("\n", " ");

                if (!activity.dataReceived) {
                    ObdChatActivity.postMessage(1,
                            "READ ENGINE BRAKE (PARAMS) RESULT: " + engineBrakeResponse,
                            activity.messageHandler);
                }

                // With readAction 2 the stored level is written instead of read, appended as
                // decimal text, so level 3 sends " 3B0103\r".
                if (2 == activity.readAction) {
                    activity.readAction = 0;
                    activity.sendCommand(" 3B010" + activity.engineBrakeLevel + "\r");
                } else {
                    // readingFrame is the local declared in case 101; all cases of a switch share
                    // one scope, so here it is only assigned.
                    readingFrame = new ObdReading(activity,
                            engineBrakeResponse,
                            activity.readMode,
                            this.awdResponse,
                            this.coolantResponse,
                            this.fuelResponse,
                            this.injPulseResponse,
                            this.engSpeedResponse,
                            this.vehicleSpeedResponse,
                            this.ecuDtcResponse,
                            cvtDtcCount,
                            deteriorationDate,
                            initialDeteriorationDate);

                    if (readingFrame.isValid()) {
                        //AT LAST, SUCCESS!
                        activity.engineBrakeLevel = readingFrame.engineBrakeLevel;

                    } else {
                        //No Engine Brake Level Meaningless to the algorithm to handle so set -1
                        activity.engineBrakeLevel = -1;
                    }
                    // The callback runs after either outcome, with -1 when the frame was invalid.
                    activity.onEngineBrakeLevelRead();
                }

                // Both branches end the run here, so dataType 5 never loops.
                sender.stopRunning();
                state = 0;
                break;
        }
    }
}
