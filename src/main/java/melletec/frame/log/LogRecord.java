/*
 * Pairs an optional key with a map of log values; getFinalKey joins the key onto a business method
 * name to form a message resource key.
 */
package melletec.frame.log;

import java.util.Map;

import melletec.util.StringUtil;

/**
 * 日志记录
 * 
 */
public class LogRecord
{
    // 日志关键字
    private String key;

    // 日志数据
    private Map<String, String> value;

    /**
     * 构造函数
     * 
     * @param key
     *            日志关键字
     * @param value
     *            日志数据
     */
    public LogRecord(String key, Map<String, String> value)
    {
        this.key = key;
        this.value = value;
    }

    /**
     * 获取日志数据.
     * 
     * @return
     */
    public Map<String, String> getValue()
    {
        return value;
    }

    /**
     * 获取消息资源键: busMethod, 关键字不为空时为busMethod.key
     * 
     * @param busMethod
     * @return
     */
    public String getFinalKey(String busMethod)
    {
        // Example: busMethod "order.save" with key "ok" gives "order.save.ok", while a null or
        // empty key gives "order.save".
        return StringUtil.isNullOrEmpty(key) ? busMethod : busMethod + "." + key;
    }
}
