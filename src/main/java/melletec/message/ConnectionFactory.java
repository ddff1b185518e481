/*
 * Holds a URI and a request timeout and builds client or server endpoints from them. Each create
 * call obtains a fresh transport or transport server from TransportFactory for the given format,
 * wraps it in a Connection or ConnectionServer, and copies the timeout onto it. The returned
 * object is not started, so the caller must call start. The user name and password are only stored
 * here; the create methods copy only the timeout.
 */
package melletec.message;

import java.net.URI;

import melletec.message.transport.ITransport;
import melletec.message.transport.ITransportFormat;
import melletec.message.transport.ITransportServer;
import melletec.message.transport.TransportFactory;

/**
 * ConnectionFactory
 * 
 */
public class ConnectionFactory implements IConnectionFactory {
	private URI connectUri;
	private String connectionUserName;
	private String connectionPassword;
	/**
	 * Used in milliseconds, and replaces the Integer.MAX_VALUE default of Connection and
	 * ConnectionServer on each object created.
	 */
	private int requestTimeout = 15000;

	/**
	 * 构造方法
	 * 
	 * @param connectUri
	 * @throws Exception
	 */
	public ConnectionFactory(String connectUri) throws Exception {
		// new URI throws URISyntaxException for a malformed string, which is why this constructor
		// declares Exception.
		this(new URI(connectUri));
	}

	/**
	 * 构造方法
	 * 
	 * @param connectUri
	 */
	public ConnectionFactory(URI connectUri) {
		this.connectUri = connectUri;
	}

	/**
	 * 创建连接
	 * 
	 * @param transportFormat
	 * @return
	 * @throws Exception
	 */
	public IConnection createConnection(ITransportFormat transportFormat) throws Exception {
		// Each call makes a new transport, so two calls give two independent connections.
		ITransport transport = TransportFactory.createTransport(connectUri, transportFormat);
		Connection connection = new Connection(connectUri, transport);
		connection.setRequestTimeout(requestTimeout);
		return connection;
	}

	/**
	 * 创建连接服务
	 * 
	 * @param transportFormat
	 * @return
	 * @throws Exception
	 */
	public IConnectionServer createConnectionServer(ITransportFormat transportFormat) throws Exception {
		// The server is not started here, so no transports are accepted until its start is called.
		ITransportServer transportServer = TransportFactory.createTransportServer(connectUri, transportFormat);
		ConnectionServer connectionServer = new ConnectionServer(connectUri, transportServer);
		connectionServer.setRequestTimeout(requestTimeout);
		return connectionServer;
	}

	/**
	 * 获取Uri
	 * 
	 * @return
	 */
	public URI getConnectUri() {
		return connectUri;
	}

	/**
	 * 设置Uri
	 * 
	 * @param value
	 */
	public void setConnectUri(URI value) {
		// Only later create calls use the new URI; objects already created keep the old one.
		connectUri = value;
	}

	/**
	 * 获取用户名
	 * 
	 * @return
	 */
	public String getUserName() {
		return connectionUserName;
	}

	/**
	 * 设置用户名
	 * 
	 * @param value
	 */
	public void setUserName(String value) {
		this.connectionUserName = value;
	}

	/**
	 * 获取密码
	 * 
	 * @return
	 */
	public String getPassword() {
		return connectionPassword;
	}

	/**
	 * 设置密码
	 * 
	 * @param value
	 */
	public void setPassword(String value) {
		this.connectionPassword = value;
	}

	/**
	 * 获取超时时间
	 * 
	 * @return
	 */
	public int getRequestTimeout() {
		return requestTimeout;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param value
	 */
	public void setRequestTimeout(int value) {
		requestTimeout = value;
	}
}
