package com.cyletix.cobiController2;

public class Converters {

    // Each command is framed by a start and an end character, so that several commands written
    // in one BLE write (at most 20 bytes) stay apart for the toy.
    private static final String COMMAND_START = "<";
    private static final String COMMAND_END = ">";

    /**
     * Example: "P199" becomes "<P199>", six of the 20 bytes.
     */
    public static String genCommand(String command) {
        return COMMAND_START + command + COMMAND_END;
    }
}
