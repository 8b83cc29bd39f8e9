package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the platform's exception utilities.
 */
public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
