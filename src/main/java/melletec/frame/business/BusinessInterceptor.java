/*
 * Wraps calls on methods annotated with Business whose target extends BaseBusiness, in this order:
 * a permission check, an optional transaction, then a success or error log entry. The log keys
 * parsed during the permission check are passed on to the logging step so they are not parsed
 * twice; when the check is skipped they stay null and the logging helper parses them itself. The
 * permission checker and logger are fetched from the Spring context on each call, and their steps
 * are skipped when the bean is absent.
 */
package melletec.frame.business;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melletec.frame.dataaccess.IDao;
import melletec.frame.exception.OperException;
import melletec.frame.log.ILog;
import melletec.frame.log.LogHelper;
import melletec.frame.log.LogKey;
import melletec.frame.security.IUserAuth;
import melletec.util.SpringContextUtil;
import melletec.util.StringUtil;
import melletec.util.ThreadLocalUtil;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * 业务代理类
 */
public class BusinessInterceptor implements MethodInterceptor
{
    private static final Logger logger = Logger.getLogger(BusinessInterceptor.class);

    /**
     * 拦截具体方法, 添加事务, 权限等
     * 
     * @param invoke
     * @return
     * @throws Throwable
     */
    @Override
    public Object invoke(MethodInvocation invoke) throws Throwable
    {
        Method method = invoke.getMethod();
        Business bus = method.getAnnotation(Business.class);
        Object target = invoke.getThis();
        // 无业务注解或非业务类直接调用
        if (bus == null || !(target instanceof BaseBusiness))
        {
            return invoke.proceed();
        }

        List<List<LogKey>> logKeys = null;
        if (bus.auth())
        {
            // Without a "userAuth" bean the permission check is skipped entirely rather than
            // failed.
            IUserAuth auth = SpringContextUtil.getBean("userAuth", IUserAuth.class);
            if (auth != null)
            {
                String busMethod = target.getClass().getSimpleName() + "." + method.getName();
                String authKey = StringUtil.isNullOrEmpty(bus.authKey()) ? busMethod : bus.authKey();
                logKeys = LogHelper.parseKeys(busMethod, invoke, null);

                List<String> authKeys = getAuthKeys(authKey, logKeys);
                // The user token comes from the current thread's "UserToken" entry; any non-zero
                // result is treated as a failure code.
                int result = auth.userValidate((String) ThreadLocalUtil.get("UserToken"),
                        authKeys);
                if (result != 0)
                {
                    // The checker's code becomes the exception's error code, and its text is
                    // looked up under "errorcode." plus that code.
                    throw OperException.create(result);
                }
            }
        }

        if (bus.trans())
        {
            return transInvoke(invoke, bus, ((BaseBusiness) target).getDao(), logKeys);
        }
        else
        {
            // An exception thrown by the success log itself also reaches this catch and is
            // recorded as an error before being rethrown.
            try
            {
                Object result = invoke.proceed();
                if (bus.log())
                {
                    log(invoke, result, logKeys);
                }

                return result;
            }
            catch (Throwable e)
            {
                // Errors are logged even when the annotation sets log to false.
                logError(invoke, e.getMessage());
                throw e;
            }
        }
    }

    /**
     * 获取权限键.
     * 
     * @param authKey
     * @param logKeys
     * @return
     */
    private List<String> getAuthKeys(String authKey, List<List<LogKey>> logKeys)
    {
        // 多个日志key, 将logkey的value加入到authKey中.
        List<String> authKeys = new ArrayList<String>();
        // parseKeys always returns at least one list holding at least one key, so this yields one
        // or more entries; e.g. authKey "OrderBusiness.save" with key values "" and "7" gives
        // "OrderBusiness.save" and "OrderBusiness.save.7".
        for (List<LogKey> keys : logKeys)
        {
            for (LogKey key : keys)
            {
                if (StringUtil.isNullOrEmpty(key.getValue()))
                {
                    authKeys.add(authKey);
                }
                else
                {
                    authKeys.add(authKey + "." + key.getValue());
                }
            }
        }

        return authKeys;
    }

    /**
     * 事务调用
     * 
     */
    private Object transInvoke(MethodInvocation invoke, Business bus, IDao dao, List<List<LogKey>> logKeys) throws Throwable, Exception
    {
        // When the DAO is already inside a transaction, this call joins it and neither begins,
        // commits nor rolls back, leaving that to the outer owner.
        boolean isTrans = dao.isTransaction();
        Object result = null;
        Throwable e = null;

        try
        {
            if (!isTrans)
            {
                dao.beginTransation();
            }
            result = invoke.proceed();
            if (!isTrans)
            {
                dao.commitTransation();
            }

            return result;
        }
        catch (Throwable ex)
        {
            if (!isTrans)
            {
                dao.rollbackTransation();
            }
            // Recording the throwable lets the finally block choose the error log instead of the
            // success log.
            e = ex;
            throw ex;
        }
        finally
        {
            // Logging runs after commit or rollback, so a logging failure cannot undo a committed
            // transaction.
            if (e == null)
            {
                if (bus.log())
                {
                    log(invoke, result, logKeys);
                }
            }
            else
            {
                logError(invoke, e.getMessage());
            }
        }
    }

    /**
     * 业务日志
     * 
     */
    private void log(MethodInvocation invoke, Object result, List<List<LogKey>> logKeys)
    {
        ILog log = SpringContextUtil.getBean("logBusiness", ILog.class);
        if (log != null)
        {
            List<String> msgs = LogHelper.getLogMsg(invoke, result, logKeys);
            for (String msg : msgs)
            {
                log.logOperator(msg);
            }
        }
    }

    /**
     * 错误日志
     * 
     */
    private void logError(MethodInvocation invoke, String error)
    {
        ILog log = SpringContextUtil.getBean("logBusiness", ILog.class);
        if (log != null)
        {
            String businessName = invoke.getThis().getClass().getSimpleName();
            String methodName = invoke.getMethod().getName();
            String moduleName = SpringContextUtil.getMessage(businessName);
            String errorMsg = methodName + ":" + error;
            // The user name is passed empty and the level is fixed at LOG_LEVEL0; the module name
            // is the message resource keyed by the target's simple class name.
            log.logError("", moduleName, new Date(), errorMsg, ILog.LOG_LEVEL0);
        }
    }
}
