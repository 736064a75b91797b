package com.elvalio.app.util;

import java.util.Random;

public class SyncUtil {

    /**
     * Construct a unique temp id for setting local only properties
     * <p>
     * Format: "TID" followed by the current time in milliseconds and a random number.
     * @return a unique temp id
     */
    public static String constructUniqueTempId() {
        long currentTime = System.currentTimeMillis();
        // The suffix is 0 to 999999 with no padding, e.g. time 1500000000000 and 42 give
        // TID150000000000042.
        int random = (new Random()).nextInt(1000000);
        return String.format("TID%s%d", Long.toString(currentTime), random);
    }

}
