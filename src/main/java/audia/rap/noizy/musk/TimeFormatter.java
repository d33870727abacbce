/*
 * Turns milliseconds into whole seconds, dropping any fraction, and then splits them into hours,
 * minutes and seconds.
 */
package audia.rap.noizy.musk;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as m:ss, or h:mm:ss from one hour on. 61500 ms
 * gives "1:01"; a negative time gives "0:00".
 */
public class TimeFormatter {

    public static String format(int time) {
        int seconds = Math.max(time, 0) / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, printed as
        // "1:02:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
