/*
 * Gives static access to the Spring ApplicationContext and to a context.properties file on the
 * classpath. Spring fills the shared static context by calling setApplicationContext when this
 * class is registered as a bean. Until then the bean lookups return null and getMessage returns
 * the key. The properties are loaded once, on the first getContextProperty call, while holding the
 * class lock.
 */
package melletec.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring上下文工具类，无上下文时各方法仍可调用
 */
public class SpringContextUtil implements ApplicationContextAware {
    // 上下文配置文件
    private static final String CONTEXT_PROPERTIES = "context.properties";

    // Spring上下文
    private static ApplicationContext context = null;

    // 上下文配置
    private static Properties properties = null;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * 获取对象，不存在时返回null
     */
    public static Object getBean(String name) {
        // containsBean is checked first, so a missing name gives null instead of a Spring
        // exception.
        if (context == null || name == null || !context.containsBean(name)) {
            return null;
        }
        return context.getBean(name);
    }

    /**
     * 获取指定类型的对象，不存在时返回null
     */
    public static <T> T getBean(String name, Class<T> type) {
        if (context == null || name == null || !context.containsBean(name)) {
            return null;
        }
        return context.getBean(name, type);
    }

    /**
     * 获取资源文件消息，不存在时返回key
     */
    public static String getMessage(String key) {
        if (context == null) {
            return key;
        }
        // The key also serves as the default message, so an unknown code comes back unchanged.
        return context.getMessage(key, null, key, Locale.getDefault());
    }

    /**
     * 获取context.properties中的配置，不存在时返回null
     */
    public static synchronized String getContextProperty(String key) {
        if (properties == null) {
            // The field is set before loading, so a missing file leaves an empty set and every
            // lookup returns null.
            properties = new Properties();
            InputStream in = SpringContextUtil.class.getClassLoader().getResourceAsStream(CONTEXT_PROPERTIES);
            if (in != null) {
                // The file is read as UTF-8 through a reader, so non-ASCII values need no escapes,
                // and closing the reader closes the stream.
                try (InputStreamReader reader = new InputStreamReader(in, "UTF-8")) {
                    properties.load(reader);
                } catch (Exception e) {
                    throw new IllegalStateException("读取" + CONTEXT_PROPERTIES + "出错", e);
                }
            }
        }
        return properties.getProperty(key);
    }
}
