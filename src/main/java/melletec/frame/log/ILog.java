package melletec.frame.log;

import java.util.Date;

import melletec.frame.security.UserProfileInfo;

/**
 * 日志接口
 * 
 */
public interface ILog
{
    /*--------------日志级别---------------*/
    public static final int LOG_LEVEL_IF = -1;// 既操作日志又是错误日志

    /**
     * Levels run from 0 to 10, plus -1 for a combined operation and error entry.
     * BusinessInterceptor always passes level 0 to logError.
     */
    public static final int LOG_LEVEL0 = 0;

    public static final int LOG_LEVEL1 = 1;

    public static final int LOG_LEVEL2 = 2;

    public static final int LOG_LEVEL3 = 3;

    public static final int LOG_LEVEL4 = 4;

    public static final int LOG_LEVEL5 = 5;

    public static final int LOG_LEVEL6 = 6;

    public static final int LOG_LEVEL7 = 7;

    public static final int LOG_LEVEL8 = 8;

    public static final int LOG_LEVEL9 = 9;

    public static final int LOG_LEVEL10 = 10;

    /**
     * 记录登录日志
     * 
     * @param userInfo
     *            用户信息
     */
    public void logLogin(UserProfileInfo userInfo);

    /**
     * 记录注销日志
     * 
     * @param userInfo
     *            用户信息
     */
    public void logLogout(UserProfileInfo userInfo);

    /**
     * 记录操作日志
     * 
     * @param logMsg
     *            操作日志消息
     */
    public void logOperator(String logMsg);

    /**
     * 记录错误日志
     * 
     * @param userName
     *            用户名
     * @param moduleName
     *            模块名
     * @param logTime
     *            日志时间
     * @param errorMsg
     *            错误消息
     * @param level
     *            日志级别
     */
    public void logError(String userName, String moduleName, Date logTime, String errorMsg, int level);
}
