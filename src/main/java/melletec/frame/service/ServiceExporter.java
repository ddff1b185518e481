/*
 * When Spring passes it the application context, this class publishes each @WebService bean as its
 * own JAX-WS endpoint and all @Path beans together as one JAX-RS server at /rest, using the CXF
 * factory beans. Invokers, data bindings and the REST provider are optional and applied only when
 * set. They must be set before setApplicationContext runs, which Spring ensures for property
 * injection on an ApplicationContextAware bean.
 */
package melletec.frame.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.ws.rs.Path;

import melletec.util.StringUtil;

import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.lifecycle.SingletonResourceProvider;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.service.invoker.Invoker;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 服务发布，发布Webservice及REST服务
 * 
 * 
 */
public class ServiceExporter implements ApplicationContextAware {
	/** 是否不导出Webservice服务 */
	private boolean isUnexportWs;
	/** WS拦截器 */
	private Invoker wsInvoker;
	/** WS数据绑定器 */
	private DataBinding wsDataBinding;
	/** 是否不导出 rest 服务 */
	private boolean isUnexportRs;
	/** RS拦截器 */
	private Invoker rsInvoker;
	/** RS数据绑定器 */
	private DataBinding rsDataBinding;
	/** RS Provider */
	private Object rsProvider;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Both flags default to false, so both kinds of service are exported unless one is turned
		// off.
		if (!isUnexportWs) {
			Map<String, Object> map = context.getBeansWithAnnotation(WebService.class);
			for (Object obj : map.values()) {
				// Class.getAnnotation does not look at superclasses for @WebService. A bean that
				// only inherits the annotation, such as a subclass of BaseService without its own,
				// gives null here and is skipped.
				WebService wsService = obj.getClass().getAnnotation(WebService.class);
				if (wsService == null) {
					continue;
				}

				exportWsService(wsService, obj);
			}
		}

		if (!isUnexportRs) {
			Map<String, Object> rsMap = context.getBeansWithAnnotation(Path.class);
			exportRsService(rsMap.values());
		}
	}

	/**
	 * 发布 Webservice 服务
	 * 
	 * @param wsService
	 *            WebService标记
	 * @param obj
	 *            服务实现对象
	 */
	private void exportWsService(WebService wsService, Object obj) {
		JaxWsServerFactoryBean factoryBean = new JaxWsServerFactoryBean();
		factoryBean.setServiceClass(obj.getClass());
		factoryBean.setServiceBean(obj);

		// An empty name falls back to the simple class name, and a leading slash is added if
		// missing. So "/BaseService" stays as it is, and a bean of class OrderService with no name
		// is published at /OrderService.
		String serviceName = wsService.name();
		if (StringUtil.isNullOrEmpty(serviceName)) {
			serviceName = obj.getClass().getSimpleName();
		}
		if (!serviceName.startsWith("/")) {
			serviceName = "/" + serviceName;
		}
		factoryBean.setAddress(serviceName);
		if (wsInvoker != null) {
			factoryBean.setInvoker(wsInvoker);
		}
		if (wsDataBinding != null) {
			factoryBean.setDataBinding(wsDataBinding);
		}

		// Each bean gets its own server, created and started by this call.
		factoryBean.create();
	}

	/**
	 * 发布 REST 服务
	 * 
	 * @param objs
	 *            服务实现对象列表
	 */
	private void exportRsService(Collection<Object> objs) {
		JAXRSServerFactoryBean factoryBean = new JAXRSServerFactoryBean();
		// All resource classes share one server. Each class is served by its single Spring bean
		// through SingletonResourceProvider, not by a new object per request.
		List<Class<?>> classes = new ArrayList<Class<?>>();

		for (Object obj : objs) {
			// As with @WebService, a bean that only inherits @Path is skipped.
			if (obj.getClass().getAnnotation(Path.class) == null) {
				continue;
			}
			classes.add(obj.getClass());
			factoryBean.setResourceProvider(obj.getClass(), new SingletonResourceProvider(obj));
		}

		factoryBean.setResourceClasses(classes);

		// With BaseService's @Path("/BaseService"), its endpoints end up under /rest/BaseService,
		// for example /rest/BaseService/commonXmlQuery.
		factoryBean.setAddress("/rest");
		if (rsInvoker != null) {
			factoryBean.setInvoker(rsInvoker);
		}
		if (rsDataBinding != null) {
			factoryBean.setDataBinding(rsDataBinding);
		}
		if (rsProvider != null) {
			// Only one provider object can be set through this property.
			factoryBean.setProvider(rsProvider);
		}

		factoryBean.create();
	}

	public Invoker getWsInvoker() {
		return wsInvoker;
	}

	public void setWsInvoker(Invoker wsInvoker) {
		this.wsInvoker = wsInvoker;
	}

	public DataBinding getWsDataBinding() {
		return wsDataBinding;
	}

	public void setWsDataBinding(DataBinding wsDataBinding) {
		this.wsDataBinding = wsDataBinding;
	}

	public Invoker getRsInvoker() {
		return rsInvoker;
	}

	public void setRsInvoker(Invoker rsInvoker) {
		this.rsInvoker = rsInvoker;
	}

	public DataBinding getRsDataBinding() {
		return rsDataBinding;
	}

	public void setRsDataBinding(DataBinding rsDataBinding) {
		this.rsDataBinding = rsDataBinding;
	}

	public Object getRsProvider() {
		return rsProvider;
	}

	public void setRsProvider(Object rsProvider) {
		this.rsProvider = rsProvider;
	}

	public boolean isUnexportWs() {
		return isUnexportWs;
	}

	/**
	 * Bound to the Spring property unexportWs; true skips the JAX-WS loop entirely, and
	 * setUnexportRs works the same way for REST.
	 */
	public void setUnexportWs(boolean isUnexportWs) {
		this.isUnexportWs = isUnexportWs;
	}

	public boolean isUnexportRs() {
		return isUnexportRs;
	}

	public void setUnexportRs(boolean isUnexportRs) {
		this.isUnexportRs = isUnexportRs;
	}
}
