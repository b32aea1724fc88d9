package com.lorvivex.ghostsoundsuarahantu;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", for example 75000 as "1:15". */
public final class TimeFormatter {

    private TimeFormatter() {}

    public static String format(long milliseconds) {
        // Negative times show as "0:00"; minutes never wrap into hours, so 3600000 gives "60:00".
        long seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
