/*
 * Wraps every JAX-RS call made through CXF. InvokerHelper.checkModuleEnable can answer the request
 * with its own WSResult before the resource method runs. Otherwise prepareHandle runs, the real
 * method is called, any Exception is turned into a return value by exceptionHandle instead of
 * being thrown on, and postHandle always runs last.
 */
package melletec.frame.service;

import java.lang.reflect.Method;

import melletec.net.WSResult;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.message.Exchange;
import org.apache.log4j.Logger;

/**
 * 服务调用，拦截器
 * 
 * 
 */
public class RSInvoker extends JAXRSInvoker {
	private static final Logger logger = Logger.getLogger(RSInvoker.class);

	private final InvokerHelper helper = new InvokerHelper();

	@Override
	protected Object performInvocation(Exchange exchange, Object serviceObject, Method m, Object[] paramArray) throws Exception {
		// A non-null result ends the call at once: nothing is logged and postHandle does not run.
		WSResult result = helper.checkModuleEnable(serviceObject);
		if (result != null) {
			return result;
		}

		logger.debug("service invoke begin:" + serviceObject.getClass().getName() + "." + m.getName());

		helper.prepareHandle(exchange, paramArray);
		try {
			// 调用原来的方法
			return super.performInvocation(exchange, serviceObject, m, paramArray);
		} catch (Exception e) {
			return helper.exceptionHandle(e);
		} finally {
			helper.postHandle();

			logger.debug("service invoke end:" + serviceObject.getClass().getName() + "." + m.getName());
		}
	}
}
