package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the platform's log factory: hands on to java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return logger::info;
    }
}
