/*
 * Keeps process-wide values in one static concurrent map shared by all callers, with a second
 * level where a top-level value that is a Map holds sub-keyed entries. A null key or sub-key makes
 * reads and removals return null and makes writes do nothing.
 */
package melletec.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationUtil {
    // 全局数据容器
    private static Map<String, Object> dataMap = new ConcurrentHashMap<>();

    /**
     * 从容器中获取对象
     */
    public static Object get(String key) {
        if (key == null) {
            return null;
        }
        return dataMap.get(key);
    }

    /**
     * 存入对象到容器
     */
    public static void set(String key, Object value) {
        if (key == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so passing a null value throws
        // NullPointerException.
        dataMap.put(key, value);
    }

    /**
     * 移除对象
     */
    public static Object remove(String key) {
        if (key == null) {
            return null;
        }
        return dataMap.remove(key);
    }

    /**
     * 从容器中获取对象
     */
    public static Object get(String key, String subKey) {
        if (key == null || subKey == null) {
            return null;
        }
        Object obj = dataMap.get(key);
        if (obj instanceof Map) {
            return ((Map) obj).get(subKey);
        }
        return null;
    }

    /**
     * 存入对象到容器
     */
    public static void put(String key, String subKey, Object value) {
        if (key == null || subKey == null) {
            return;
        }
        Object obj = dataMap.get(key);
        if (obj instanceof Map) {
            ((Map) obj).put(subKey, value);
        }
        // Only an absent key gets a new nested map; a non-Map value under the key makes the call a
        // no-op.
        if (obj == null) {
            // putIfAbsent lets racing callers share whichever inner map wins, and the recursive
            // call then writes into it.
            dataMap.putIfAbsent(key, new ConcurrentHashMap<String, Object>());
            put(key, subKey, value);
        }
    }

    /**
     * 移除对象
     */
    public static Object remove(String key, String subKey) {
        if (key == null || subKey == null) {
            return null;
        }
        Object obj = dataMap.get(key);
        if (obj instanceof Map) {
            return ((Map) obj).remove(subKey);
        }
        return null;
    }
}
