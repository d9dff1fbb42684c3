/*
 * Host stand-in: loggers that write to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger l = Logger.getLogger(type.getName());
        // Unlike the host's logger, info is written at FINE, which java.util.logging's default
        // INFO level hides, and isInfoEnabled and isDebugEnabled are fixed false.
        return new Log() {
            @Override
            public void info(String msg) {
                l.fine(msg);
            }

            @Override
            public void info(String msg, Object... args) {
                l.fine(msg);
            }

            @Override
            public void warn(String msg) {
                l.warning(msg);
            }

            @Override
            public void debug(String msg) {
                l.finer(msg);
            }

            @Override
            public void debug(String msg, Object... args) {
                l.finer(msg);
            }

            @Override
            public void error(String msg) {
                l.severe(msg);
            }

            @Override
            public void error(Throwable t) {
                l.log(Level.SEVERE, String.valueOf(t), t);
            }

            @Override
            public void error(String msg, Throwable t) {
                l.log(Level.SEVERE, msg, t);
            }

            @Override
            public void error(String msg, Object... args) {
                l.severe(msg);
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
