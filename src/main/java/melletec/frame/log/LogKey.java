package melletec.frame.log;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志关键字
 * 
 */
public class LogKey
{
    // 值
    private String value = "";

    // 选项
    private Map<String, Object> options = new HashMap<String, Object>();

    /**
     * 获取值.
     * 
     * @return
     */
    public String getValue()
    {
        // Defaults to "", so a fresh LogKey yields the bare permission key in
        // BusinessInterceptor.getAuthKeys.
        return value;
    }

    /**
     * 设置值.
     * 
     * @param value
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * 获取选项.
     * 
     * @param optionName
     * @return
     */
    public Object getOptions(String optionName)
    {
        return options.get(optionName);
    }

    /**
     * 设置选项.
     * 
     * @param optionName
     * @param obj
     */
    public void setOptions(String optionName, Object obj)
    {
        // A second call with the same name replaces the earlier value.
        options.put(optionName, obj);
    }

    /**
     * 是否包含选项.
     * 
     * @param optionName
     * @return
     */
    public boolean containsOption(String optionName)
    {
        // True even when the option was stored with a null value, which getOptions alone cannot
        // distinguish.
        return options.containsKey(optionName);
    }
}
