/*
 * Accepts incoming transports from an ITransportServer and turns each one into a started
 * connection. When a connection listener is set, onTransport wraps the transport in
 * InnerConnection, starts it, tracks it, and passes it to the listener. An InnerConnection drops
 * itself from the tracked list when it closes. stop stops every tracked connection and then the
 * transport server, and close closes them and then the server. An error from the transport server
 * marks it failed and closes that server.
 */
package melletec.message;

import java.net.URI;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import melletec.logger.ILog;
import melletec.logger.LogManager;
import melletec.message.transport.ITransport;
import melletec.message.transport.ITransportServer;

/**
 * ConnectionServer
 * 
 */
public class ConnectionServer implements IConnectionServer, IExceptionListener, ITransportListener {
	private final AtomicBoolean started = new AtomicBoolean(false);
	private final AtomicBoolean connected = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final AtomicBoolean transportFailed = new AtomicBoolean(false);
	/**
	 * Copy-on-write, so stop and close iterate over a snapshot while InnerConnection.onClose
	 * removes entries.
	 */
	private final CopyOnWriteArrayList<IConnection> connections = new CopyOnWriteArrayList<IConnection>();
	private String userName;
	private String password;
	private URI connectUri;

	private ITransportServer transportServer;
	private int requestTimeout = Integer.MAX_VALUE;
	private Object myLock = new Object();

	private static final ILog logger = LogManager.getLogger("connection-server");

	public IConnectionListener connectionListener;
	public IExceptionListener exceptionListener;
	public IShutdownListener shutdownListener;

	/**
	 * 构造方法
	 * 
	 * @param connectionUri
	 * @param transportServer
	 */
	public ConnectionServer(URI connectionUri, ITransportServer transportServer) {
		this.connectUri = connectionUri;
		this.transportServer = transportServer;
		this.transportServer.setTransportListener(this);
		this.transportServer.setException(this);
	}

	/**
	 * 获取是否启动
	 * 
	 * @return
	 */
	public boolean isStarted() {
		return started.get();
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
	 * 获取传输服务器
	 * 
	 * @return
	 */
	public ITransportServer getTransportServer() {
		return transportServer;
	}

	/**
	 * 设置传输服务器
	 * 
	 * @param value
	 */
	public void setTransportServer(ITransportServer value) {
		transportServer = value;
	}

	/**
	 * 是否传输异常
	 * 
	 * @return
	 */
	public boolean isTransportFailed() {
		return transportFailed.get();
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

	/**
	 * 获取用户名
	 * 
	 * @return
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * 设置用户名
	 * 
	 * @param value
	 */
	public void setUserName(String value) {
		userName = value;
	}

	/**
	 * 获取密码
	 * 
	 * @return
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 设置密码
	 * 
	 * @param value
	 */
	public void setPassword(String value) {
		password = value;
	}

	/**
	 * 获取监听器
	 * 
	 * @return
	 */
	public IExceptionListener getExceptionListener() {
		return exceptionListener;
	}

	/**
	 * 设置监听器
	 * 
	 * @param exceptionListener
	 */
	public void setExceptionListener(IExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	/**
	 * 获取连接监听器
	 * 
	 * @return
	 */
	public IConnectionListener getConnectionListener() {
		return connectionListener;
	}

	/**
	 * 设置连接监听器
	 * 
	 * @param connectionListener
	 */
	public void setConnectionListener(IConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * 获取关闭监听器
	 * 
	 * @return
	 */
	public IShutdownListener getShutdownListener() {
		return shutdownListener;
	}

	/**
	 * 设置关闭监听器
	 * 
	 * @param shutdownListener
	 */
	public void setShutdownListener(IShutdownListener shutdownListener) {
		this.shutdownListener = shutdownListener;
	}

	/**
	 * compareAndSet makes repeated starts a no-op.
	 */
	public void start() throws Exception {
		if (started.compareAndSet(false, true)) {
			transportServer.start();
		}
	}

	/**
	 * Tracked connections only stop their transports here; they stay in the list.
	 */
	public void stop() throws Exception {
		if (started.compareAndSet(true, false)) {
			Iterator<IConnection> iterator = connections.iterator();
			while (iterator.hasNext()) {
				IConnection connection = iterator.next();
				connection.stop();
			}
			transportServer.stop();
		}
	}

	/**
	 * 关闭
	 */
	public void close() {
		// Each close triggers InnerConnection.onClose, which removes that connection, but the
		// snapshot iterator still visits every entry; clear then drops anything added meanwhile.
		synchronized (myLock) {
			if (closed.get()) {
				return;
			}

			Iterator<IConnection> iterator = connections.iterator();
			while (iterator.hasNext()) {
				IConnection connection = iterator.next();
				try {
					connection.close();
				} catch (Exception ex) {
					logger.debug("关闭连接", ex);
				}
			}
			connections.clear();
			try {
				transportServer.close();
			} catch (Exception ex) {
				logger.debug("关闭传输服务器", ex);
			} finally {
				closed.set(true);
				connected.set(false);
				started.set(false);
			}
		}
	}

	@Override
	public void onException(Exception ex) {
		transportFailed.set(true);
		try {
			transportServer.close();
		} catch (Exception e) {
			logger.debug("Disposing of TransportServer", e);
		}

		if (exceptionListener != null) {
			exceptionListener.onException(ex);
		}
	}

	protected void checkClosedOrFailed() throws Exception {
		if (closed.get()) {
			throw new ConnectionClosedException();
		}
		if (transportFailed.get()) {
			throw new ConnectionClosedException();
		}
	}

	@Override
	public void onTransport(ITransport transport) throws Exception {
		// Without a connection listener the incoming transport is neither wrapped nor closed.
		if (connectionListener != null) {
			IConnection connection = new InnerConnection(transport.getConnectUri(), transport);
			// Copied before start so the handshake uses the server's timeout.
			connection.setRequestTimeout(this.requestTimeout);
			// start may block up to requestTimeout waiting for the handshake; if it throws, the
			// connection is neither tracked nor handed to the listener. Its transport is closed and
			// the failure reported, and the server goes on accepting.
			try {
				connection.start();
			} catch (Exception ex) {
				transport.close();
				if (exceptionListener != null) {
					exceptionListener.onException(ex);
				}
				return;
			}
			// Added before the listener runs, so a close inside the listener still removes it
			// through onClose.
			connections.add(connection);
			connectionListener.onConnection(connection);
		}
	}

	/**
	 * A non-static inner class, so onClose can reach the enclosing server's list.
	 */
	class InnerConnection extends Connection {
		public InnerConnection(URI connectionUri, ITransport transport) {
			super(connectionUri, transport);
		}

		@Override
		protected void onClose() {
			connections.remove(this);
		}
	}
}
