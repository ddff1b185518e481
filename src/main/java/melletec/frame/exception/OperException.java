/*
 * Checked exception that carries an integer error code and a message that is not plain text but a
 * jQuery.i18n.prop call string, which getDesc builds from a resource key and its arguments for a
 * browser script to resolve. When an exception is built from a code alone, the text is first
 * looked up under "errorcode." plus the code, and that text becomes the key inside the call.
 */
package melletec.frame.exception;

import melletec.util.SpringContextUtil;

/**
 * 操作异常
 * 
 */
public class OperException extends Exception
{
    private static final long serialVersionUID = 1L;

    // 错误码
    private int errorcode = OPERFAILED;

    /**
     * 未知错误
     */
    public static final int UNKNOWFAILED = -1;

    /**
     * 一般错误, 直接提示信息
     */
    public static final int OPERFAILED = 1;

    /**
     * 需要注销登录
     */
    public static final int LOGINFAILED = 50;

    /**
     * 没有权限
     */
    public static final int AUTHFAILED = 99;

    /**
     * 加密狗校验失败
     */
    public static final int NODOG = 100;

    /**
     * 构造函数
     * 
     * @param errorCode
     *            错误代码
     */
    public OperException(int errorCode)
    {
        // E.g. code 99 looks up "errorcode.99" and wraps the looked-up text in a call with no
        // argument list.
        this(errorCode, SpringContextUtil.getMessage("errorcode." + errorCode), new Object[0]);
    }

    /**
     * 构造函数.
     * 
     * @param key
     *            错误key, 错误消息
     * @param vals
     *            错误消息的动态变量值
     */
    public OperException(String key, Object... vals)
    {
        // An exception built from a key alone always uses the general OPERFAILED code.
        this(OPERFAILED, key, vals);
    }

    /**
     * 构造函数
     * 
     * @param errorCode
     *            错误代码
     * @param key
     *            错误消息
     * @param vals
     *            错误消息的动态变量值
     */
    public OperException(int errorCode, String key, Object... vals)
    {
        super(getDesc(key, vals));
        errorcode = errorCode;
    }

    /**
     * 根据错误代码创建异常.
     * 
     * @param errorCode
     * @return
     */
    public static OperException create(int errorCode)
    {
        return new OperException(errorCode);
    }

    /**
     * 读取资源文件消息.
     * 
     * @param errorCode
     * @return
     */
    public static String getDesc(int errorCode)
    {
        // Produces the same text as the message of an exception built from the same code.
        return getDesc(SpringContextUtil.getMessage("errorcode." + errorCode), new Object[0]);
    }

    /**
     * 格式化方法.
     * 
     * @param key
     *            资源文件键
     * @param vals
     *            资源文件动态值
     * @return
     */
    public static String getDesc(String key, Object... vals)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("jQuery.i18n.prop('").append(key).append("'");
        // Null or empty vals omit the argument array; e.g. getDesc("err.x", 3, "y") gives
        // jQuery.i18n.prop('err.x',['3','y']); while getDesc("err.x") gives
        // jQuery.i18n.prop('err.x');.
        if (vals != null && vals.length > 0)
        {
            builder.append(",[");
            boolean flag = false;
            for (Object val : vals)
            {
                if (flag)
                {
                    builder.append(",");
                }
                else
                {
                    // The flag puts a comma before every value except the first.
                    flag = true;
                }
                builder.append("'").append(String.valueOf(val)).append("'");
            }
            builder.append("]");
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * 获取错误代码
     * 
     * @return 错误代码
     */
    public int getErrorcode()
    {
        return errorcode;
    }

    /**
     * 设置错误代码
     * 
     * @param errorcode
     *            错误代码
     */
    public void setErrorcode(int errorcode)
    {
        this.errorcode = errorcode;
    }
}
