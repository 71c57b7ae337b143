package melsano.ihtkk.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IHTKKUtils {

    /**
     * Formats a calendar after an Oracle-style pattern such as "DD/MM/YYYY HH:MI:SS"
     * (DD day, MM month, YYYY year, HH hour of the day, MI minutes, SS seconds).
     */
    public static String convertDateToString(Calendar cal, String pattern) {
        // In SimpleDateFormat DD would be day of year and YYYY week year; HH and MM already mean
        // hour and month.
        String javaPattern = pattern.replace("DD", "dd").replace("YYYY", "yyyy").replace("MI", "mm").replace("SS", "ss");
        SimpleDateFormat format = new SimpleDateFormat(javaPattern);
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }
}
