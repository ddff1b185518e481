package melletec.message;

import java.net.URI;

import melletec.message.transport.ITransportFormat;

/**
 * IConnectionFactory
 * 
 */
public interface IConnectionFactory {
	/**
	 * 创建连接
	 * 
	 * @param transportFormat
	 * @return
	 * @throws Exception
	 */
	IConnection createConnection(ITransportFormat transportFormat) throws Exception;

	/**
	 * 创建连接服务
	 * 
	 * @param transportFormat
	 * @return
	 * @throws Exception
	 */
	IConnectionServer createConnectionServer(ITransportFormat transportFormat) throws Exception;

	/**
	 * 获取连接Uri
	 * 
	 * @return
	 */
	URI getConnectUri();

	/**
	 * 设置连接Uri
	 * 
	 * @param connectUri
	 */
	void setConnectUri(URI connectUri);
}
