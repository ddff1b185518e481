/*
 * Keeps a map of named values for each thread, which lasts until the values are removed. Each
 * thread gets its own HashMap on first use, so get, set and remove only see the calling thread's
 * entries.
 */
package melletec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程数据容器，每个线程各自保存，直到移除
 */
public class ThreadLocalUtil {
    // 线程数据容器
    private static final ThreadLocal<Map<String, Object>> dataMap = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            // Created on first use in each thread. On pooled threads, entries stay for whatever
            // runs next on that thread unless they are removed.
            return new HashMap<String, Object>();
        }
    };

    /**
     * 从容器中获取对象
     */
    public static Object get(String key) {
        return dataMap.get().get(key);
    }

    /**
     * 存入对象到容器
     */
    public static void set(String key, Object value) {
        dataMap.get().put(key, value);
    }

    /**
     * 移除对象
     */
    public static Object remove(String key) {
        // Returns the removed value, or null if the key was absent.
        return dataMap.get().remove(key);
    }
}
