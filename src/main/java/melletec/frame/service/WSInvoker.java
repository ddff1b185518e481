/*
 * Wraps each CXF JAX-WS service call in a fixed sequence around a shared InvokerHelper. The module
 * check runs first, and a non-null result from it is returned in place of invoking the method.
 * Otherwise the helper prepares the call, the method runs, and any exception becomes the helper's
 * reply. Post handling then runs whether or not the call threw.
 */
package melletec.frame.service;

import java.lang.reflect.Method;

import melletec.net.WSResult;

import org.apache.cxf.jaxws.JAXWSMethodInvoker;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.service.invoker.Factory;
import org.apache.log4j.Logger;

public class WSInvoker extends JAXWSMethodInvoker {
	private static final Logger logger = Logger.getLogger(WSInvoker.class);

	/**
	 * One helper per invoker, used by every call made through this invoker.
	 */
	private final InvokerHelper helper = new InvokerHelper();

	public WSInvoker(Object obj) {
		super(obj);
	}

	public WSInvoker(Factory f) {
		super(f);
	}

	@Override
	protected Object performInvocation(Exchange exchange, Object resource, Method m, Object[] paramArray) throws Exception {
		// 模块检查（已禁用并返回）
		WSResult result = helper.checkModuleEnable(resource);
		// On this early return neither prepareHandle nor postHandle runs.
		if (result != null) {
			return result;
		}

		logger.debug("service invoke begin:" + resource.getClass().getName() + "." + m.getName());
		// 输入参数检查，命令参数执行下列语句语句
		helper.prepareHandle(exchange, paramArray);

		try {
			// 执行接口方法
			// 正常结束报文
			return super.performInvocation(exchange, resource, m, paramArray);
		} catch (Exception e) {
			// 异常结束报文
			return helper.exceptionHandle(e);
		} finally {
			// Runs after both a normal return and a handled exception.
			helper.postHandle();
			logger.debug("service invoke end:" + resource.getClass().getName() + "." + m.getName());
		}
	}
}
