// Stand-in for the host server's logger: a java.util.logging.Logger registered with the LogManager.
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JeusLogger extends Logger {
    protected JeusLogger(String name) {
        super(name, null);
    }

    public static synchronized JeusLogger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        Logger logger = manager.getLogger(name);
        if (logger == null) {
            logger = new JeusLogger(name);
            manager.addLogger(logger);
        }
        return (JeusLogger) logger;
    }

    /** The message is a java.text.MessageFormat pattern for the arguments. */
    @Override
    public void log(Level level, String msg, Object... params) {
        super.log(level, msg, params);
    }
}
