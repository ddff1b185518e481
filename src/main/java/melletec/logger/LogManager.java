/*
 * Returns an ILog whose debug call passes the message and throwable to the log4j logger of that
 * name.
 */
package melletec.logger;

import org.apache.log4j.Logger;

/**
 * 日志管理，交给log4j输出
 */
public class LogManager {
    /**
     * 获取指定名称的日志
     */
    public static ILog getLogger(String name) {
        // Looked up once per getLogger call and captured by the anonymous class.
        final Logger logger = Logger.getLogger(name);
        return new ILog() {
            @Override
            public void debug(String message, Throwable t) {
                logger.debug(message, t);
            }
        };
    }
}
