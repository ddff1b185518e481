/*
 * Writes login, logout and operation events to log4j at info level, and errors at error level.
 */
package melletec.frame.log;

import java.util.Date;

import melletec.frame.security.UserProfileInfo;
import melletec.util.DateUtil;

import org.apache.log4j.Logger;

/**
 * 业务日志, 通过log4j输出
 * 
 */
public class LogBusiness implements ILog
{
    private static final Logger logger = Logger.getLogger(LogBusiness.class);

    @Override
    public void logLogin(UserProfileInfo userInfo)
    {
        logger.info("登录:" + userInfo);
    }

    @Override
    public void logLogout(UserProfileInfo userInfo)
    {
        logger.info("注销:" + userInfo);
    }

    @Override
    public void logOperator(String logMsg)
    {
        logger.info(logMsg);
    }

    @Override
    public void logError(String userName, String moduleName, Date logTime, String errorMsg, int level)
    {
        String time = DateUtil.formatDateString(logTime, "yyyy-MM-dd HH:mm:ss");
        // The line reads [level] time user module message, with the time formatted to the second.
        logger.error("[" + level + "] " + time + " " + userName + " " + moduleName + " " + errorMsg);
    }
}
