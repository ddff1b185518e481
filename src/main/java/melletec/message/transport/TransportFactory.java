/*
 * Resolves a URI to the transport factory registered for its scheme and delegates the creation of
 * client transports and servers to it. The registry is a static ConcurrentHashMap that receives a
 * tcp factory when the class loads; other schemes must be registered before use. Lookup lowercases
 * the URI scheme, so entries can be reached only under lower-case keys.
 */
package melletec.message.transport;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import melletec.message.transport.tcp.TcpTransportFactory;
import melletec.util.StringUtil;

public class TransportFactory {
	private static final ConcurrentHashMap<String, ITransportFactory> TRANSPORT_FACTORIES = new ConcurrentHashMap<>();

	static {
		registerTransportFactory("tcp", new TcpTransportFactory());
	}

	/**
	 * 加入一部传送工厂
	 * 
	 * @param scheme URL中的协议名称，例如：tcp
	 * @param tf     ITransportFactory的实例化实例
	 */
	public static void registerTransportFactory(String scheme,
			ITransportFactory tf) {
		// Replaces any factory already registered under the same scheme; ConcurrentHashMap rejects
		// a null scheme or a null factory with a NullPointerException.
		TRANSPORT_FACTORIES.put(scheme, tf);
	}

	/**
	 * 建立服务监听，服务器通过此实例对象接收客户端调用
	 * 
	 * @param location        服务监听的IP地址
	 * @param transportFormat 数据传送格式
	 * @return 服务监听实例对象
	 */
	public static ITransportServer createTransportServer(URI location,
			ITransportFormat transportFormat) throws Exception {
		
		// 通信传输工厂对象
		ITransportFactory tf = createTransportFactory(location);
		return tf.createTransportServer(location,transportFormat);
		
	}

	/**
	 * 连接远程的服务器
	 * 
	 * @param location 远程服务连接地址
	 * @param transportFormat 
	 * @return
	 * @throws Exception
	 */
	public static ITransport createTransport(URI location, ITransportFormat transportFormat)throws Exception {
		ITransportFactory tf = createTransportFactory(location);

		return tf.createTransport(location, transportFormat);
	}

	/**
	 * 根据URI中的协议获得通信传输工厂
	 * 
	 * @param location TCP地址
	 * @return 传送地址对象
	 * @throws Exception 
	 */
	private static ITransportFactory createTransportFactory(URI location) throws Exception
			 {
		/* 获得传送协议 */
		String scheme = location.getScheme();
		// A relative URI has a null scheme and is rejected here, before any lookup.
		if (StringUtil.isNullOrEmpty(scheme)) {
			throw new Exception(String.format(					"Transport scheme invalid: [%s]", location.toString()));
		}

		/* 创建通信传输工厂类 */
		ITransportFactory factory = null;
		try {
			factory = newInstance(scheme.toLowerCase());
		} catch (Exception e) {
			throw new Exception("Error creating transport.",e);
		}

		if (null == factory) {
			throw new Exception("Unable to create a transport.");
		}

		return factory;
	}

	/**
	 * 按协议名称查找ITransportFactory
	 * @param scheme URL中的协议名称，例如：tcp
	 * @return ITransportFactory实例
	 * @throws Exception
	 */
	private static ITransportFactory newInstance(String scheme)
			throws Exception {
		ITransportFactory factory = findTransportFactory(scheme);
		if (factory == null) {
			throw new Exception("NewInstance failed to find a match for id = " + scheme);
		} 

		return factory;
	}

	/**
	 * 寻找满足要求的工厂类
	 * @param scheme TCP地址的解析
	 * @return ITransportFactory实例
	 * @throws Exception 
	 */
	private static ITransportFactory findTransportFactory(String scheme) throws Exception
			 {		
		// An unregistered scheme throws rather than returning null.
		if (TRANSPORT_FACTORIES.containsKey(scheme)) {
			return TRANSPORT_FACTORIES.get(scheme);
		} else {
			throw new Exception("Failed to find Factory for Transport type: " + scheme);
		}
		
	}
}
