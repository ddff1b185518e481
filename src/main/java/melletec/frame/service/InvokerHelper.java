/*
 * Holds the steps that web service and REST interceptors both run around a service call.
 * checkModuleEnable may answer early with an error result. prepareHandle copies the token, data
 * type, servlet request and an empty log record list into thread-local storage. exceptionHandle
 * turns a failure into a WSResult. postHandle removes exactly the keys prepareHandle set, so it
 * must run after every call, or a reused thread keeps the previous request's data.
 */
package melletec.frame.service;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import melletec.frame.exception.OperException;
import melletec.frame.log.LogRecord;
import melletec.net.WSResult;
import melletec.util.ThreadLocalUtil;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.log4j.Logger;

/**
 * 服务调用辅助类，WS及RS拦截器共用
 * 
 * 
 */
public class InvokerHelper {
	private static final Logger logger = Logger.getLogger(InvokerHelper.class);

	/** 线程数据名称 */
	private static final String[] THREAD_KEYS = { "UserToken", "DataType", "HTTP_REQUEST", "LOG_RECORDS" };

	/**
	 * 模块检查，模块未授权时返回错误结果，否则返回null
	 * 
	 * @param service
	 *            服务对象
	 * @return WSResult 错误结果
	 */
	public WSResult checkModuleEnable(Object service) {
		// Services not derived from BaseService are always allowed.
		if (service instanceof BaseService && !((BaseService) service).isModuleEnable()) {
			WSResult result = new WSResult();
			result.setErrorCode(OperException.NODOG);
			result.setErrorString(OperException.getDesc(OperException.NODOG));
			return result;
		}
		return null;
	}

	/**
	 * 调用前处理，设置线程数据
	 * 
	 * @param exchange
	 *            消息交换
	 * @param params
	 *            调用参数
	 */
	public void prepareHandle(Exchange exchange, Object[] params) {
		HttpServletRequest request = (HttpServletRequest) exchange.getInMessage().get(AbstractHTTPDestination.HTTP_REQUEST);
		// For UserToken the header wins over the request parameter, while for DataType the
		// parameter wins over the header.
		String userToken = request.getHeader("UserToken");
		if (userToken == null) {
			userToken = request.getParameter("UserToken");
		}
		String dataType = request.getParameter("DataType");
		if (dataType == null) {
			dataType = request.getHeader("DataType");
		}
		ThreadLocalUtil.set("UserToken", userToken);
		ThreadLocalUtil.set("DataType", dataType);
		ThreadLocalUtil.set("HTTP_REQUEST", request);
		// A fresh list on each call, so records from one request never carry into the next one on
		// the same thread.
		ThreadLocalUtil.set("LOG_RECORDS", new ArrayList<LogRecord>());
	}

	/**
	 * 异常处理，将异常转为结果对象
	 * 
	 * @param e
	 *            异常
	 * @return WSResult 错误结果
	 */
	public WSResult exceptionHandle(Exception e) {
		Throwable ex = e;
		if (ex instanceof InvocationTargetException) {
			// Reflective calls wrap the service's own exception; unwrapping it lets its code and
			// message reach the result.
			ex = ((InvocationTargetException) ex).getTargetException();
		}
		logger.error("service invoke error", ex);

		WSResult result = new WSResult();
		if (ex instanceof OperException) {
			result.setErrorCode(((OperException) ex).getErrorcode());
		} else {
			result.setErrorCode(OperException.UNKNOWFAILED);
		}
		// The message comes from the unwrapped exception and can be null.
		result.setErrorString(ex.getMessage());
		return result;
	}

	/**
	 * 调用后处理，移除线程数据
	 */
	public void postHandle() {
		for (String key : THREAD_KEYS) {
			ThreadLocalUtil.remove(key);
		}
	}
}
