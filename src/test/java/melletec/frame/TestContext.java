/*
 * Builds one Spring context from applicationContext.xml, shared by every test in the JVM, and runs
 * plain JDBC queries against its dataSource bean. get() must come before any bean lookup, and each
 * call also gives the calling thread a fresh LOG_RECORDS list. LogCapture attaches to a log4j
 * logger when it is built and detaches on close, so tests open it in setup and close it in
 * teardown.
 */
package melletec.frame;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import melletec.util.SpringContextUtil;
import melletec.util.ThreadLocalUtil;

import org.apache.cxf.BusFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The application context that the tests share, as the program wires it, and small helpers to read what a job left.
 */
public class TestContext {
    /**
     * Built lazily, once; get() is synchronized so two threads cannot build it twice.
     */
    private static ApplicationContext context;

    /**
     * The shared context; also makes it SpringContextUtil's again, should another test have started a web application.
     * Sets the thread's LOG_RECORDS, as a service call would.
     */
    public static synchronized ApplicationContext get() {
        if (context == null) {
            // Its own CXF bus, not one that a web application started earlier left on this thread.
            BusFactory.setThreadDefaultBus(null);
            context = new ClassPathXmlApplicationContext("applicationContext.xml");
        }
        new SpringContextUtil().setApplicationContext(context);
        // A new list on each call, so records from an earlier test on this thread do not reach the
        // next one.
        ThreadLocalUtil.set("LOG_RECORDS", new ArrayList<Object>());
        return context;
    }

    /**
     * The first column of each row of a query that takes its values as parameters.
     */
    public static List<Object> column(String sql, Object... params) throws Exception {
        List<Object> values = new ArrayList<Object>();
        try (Connection conn = get().getBean("dataSource", DataSource.class).getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds the first ?.
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            // The result set is not closed by name, but it closes with its statement when the try
            // block ends.
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        }
        return values;
    }

    /**
     * Collects what a log4j logger writes.
     */
    public static class LogCapture extends AppenderSkeleton {
        public final List<String> messages = new ArrayList<String>();
        private final Logger logger;

        public LogCapture(Class<?> cls) {
            logger = Logger.getLogger(cls);
            logger.addAppender(this);
        }

        @Override
        protected void append(LoggingEvent event) {
            // Keeps the rendered message alone; because requiresLayout returns false, log4j
            // accepts this appender without a layout.
            messages.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
            logger.removeAppender(this);
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    }
}
