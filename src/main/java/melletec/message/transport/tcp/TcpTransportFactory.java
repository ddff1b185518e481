/*
 * Builds client and server TCP transports and wraps each transport in a common stack of
 * decorators. createTransport first passes the location URI's query parameters to
 * IntrospectionSupport.setProperties with this factory object itself, not a copy, so whatever it
 * sets stays on the factory for later calls. It then connects a socket with the resulting buffer
 * sizes and timeout and wraps a TcpTransport with compositeConnect. createTransportServer only
 * binds a server socket; TcpTransportServer calls compositeConnect on each connection it accepts.
 */
package melletec.message.transport.tcp;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Map;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import melletec.message.transport.ITransport;
import melletec.message.transport.ITransportFactory;
import melletec.message.transport.ITransportFormat;
import melletec.message.transport.ITransportServer;
import melletec.message.transport.InactivityMonitor;
import melletec.message.transport.LoggingTransport;
import melletec.message.transport.MutexTransport;
import melletec.message.transport.ResponseCorrelator;
import melletec.message.transport.TransFormatNegotiator;
import melletec.message.transport.TransportFormat;
import melletec.message.util.IntrospectionSupport;
import melletec.message.util.URISupport;

/**
 * <pre>
 * 简述：Tcp传输工厂
 * </pre>
 */
public class TcpTransportFactory implements ITransportFactory {
	private boolean useLogging = false;
	/**
	 * On by default, unlike logging, so each transport gets an InactivityMonitor unless a URI
	 * option or setter turns it off.
	 */
	private boolean useInactivityMonitor = true;
	/**
	 * 8 * 1024 gives 8192 bytes, applied as the socket's receive buffer size; sendBufferSize uses
	 * the same default.
	 */
	private int receiveBufferSize = 8 * 1024;
	private int sendBufferSize = 8 * 1024;
	/**
	 * Used both as the connect timeout and as SO_TIMEOUT in milliseconds; 0 means wait without
	 * limit in both places.
	 */
	private int timeout = 0;

	/**
	 * use logging
	 * 
	 * @return true if use logging
	 */
	public boolean isUseLogging() {
		return useLogging;
	}

	/**
	 * if logging monitor is enabled
	 * 
	 * @param value
	 *            if true then enable logging monitor
	 */
	public void setUseLogging(boolean value) {
		useLogging = value;
	}

	/**
	 * use inactivity monitor
	 * 
	 * @return true if the inactivity monitoring required
	 */
	public boolean isUseInactivityMonitor() {
		return useInactivityMonitor;
	}

	/**
	 * use inactivity monitor
	 * 
	 * @param value
	 *            set true to enable the monitor
	 */
	public void setUseInactivityMonitor(boolean value) {
		useInactivityMonitor = value;
	}

	/**
	 * get receiveBufferSize
	 * 
	 * @return receiveBufferSize
	 */
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	/**
	 * set receiveBufferSize
	 * 
	 * @param value
	 *            to set
	 */
	public void setReceiveBufferSize(int value) {
		receiveBufferSize = value;
	}

	/**
	 * get sendBufferSize
	 * 
	 * @return sendBufferSize
	 */
	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * set sendBufferSize
	 * 
	 * @param value
	 *            to set
	 */
	public void setSendBufferSize(int value) {
		sendBufferSize = value;
	}

	/**
	 * get timeout
	 * 
	 * @return timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * set timeout
	 * 
	 * @param value
	 *            to set
	 */
	public void setTimeout(int value) {
		timeout = value;
	}

	@Override
	public ITransportServer createTransportServer(URI location, ITransportFormat transportFormat) throws Exception {
		final ServerSocket serverSocket = createSocketServer(location.getHost(), location.getPort());
		ITransportServer server = new TcpTransportServer(this, location, serverSocket);
		server.setTransportFormat(transportFormat);
		return server;
	}

	@Override
	public ITransport createTransport(URI location, ITransportFormat transportFormat) throws Exception {
		Map<String, String> options = URISupport.parseParameters(location);
		// Applied before the socket is created, so options in the URI take effect for this
		// connection's buffer sizes and timeout.
		IntrospectionSupport.setProperties(this, options);
		// 创建套接字
		final Socket socket = createSocket(location.getHost(), location.getPort());
		try {
			socket.setReceiveBufferSize(this.receiveBufferSize);
			socket.setSendBufferSize(this.sendBufferSize);
			// A nonzero value makes a blocking read on this socket throw SocketTimeoutException
			// after that many milliseconds.
			socket.setSoTimeout(this.timeout);
			// 创建传输
			ITransport transport = new TcpTransport(location, socket);
			transport.setTransportFormat(transportFormat);
			transport = compositeConnect(transport);
			return transport;
		} catch (Exception ex) {
			// The connected socket is closed when setting it up fails.
			socket.close();
			// The original exception is rethrown after the socket is closed.
			throw ex;
		}
	}

	@Override
	public ITransport compositeConnect(ITransport transport) {
		// Wrappers are applied innermost first; with defaults the result is TransFormatNegotiator
		// around ResponseCorrelator around MutexTransport around InactivityMonitor around the
		// TcpTransport, and only the outermost is returned.
		if (useLogging) {
			transport = new LoggingTransport(transport);
		}
		if (useInactivityMonitor) {
			transport = new InactivityMonitor(transport);
		}
		transport = new MutexTransport(transport);
		transport = new ResponseCorrelator(transport);
		// The cast throws ClassCastException if the format that the wrapped chain reports is not a
		// TransportFormat.
		transport = new TransFormatNegotiator(transport, (TransportFormat) transport.getTransportFormat());
		return transport;
	}

	private ServerSocket createSocketServer(String host, int port) throws Exception {
		ServerSocket socket = null;
		// The constructor tries to resolve the host, and a port outside 0 to 65535 throws
		// IllegalArgumentException.
		InetSocketAddress socketaddr = new InetSocketAddress(host, port);
		if (null != socketaddr) {
			// Created unbound and then bound, so the socket can be closed before rethrowing when
			// the bind fails, for example when the port is in use.
			socket = ServerSocketFactory.getDefault().createServerSocket();
			try {
				socket.bind(socketaddr);
			} catch (Exception ex) {
				socket.close();
				throw ex;
			}
		}
		if (null == socket) {
			throw new Exception(String.format("侦听错误 %s:%s.", host, port));
		}
		return socket;
	}

	private Socket createSocket(String host, int port) throws Exception {
		Socket socket = null;
		InetSocketAddress socketaddr = new InetSocketAddress(host, port);
		if (null != socketaddr) {
			socket = SocketFactory.getDefault().createSocket();
			// With timeout 0 the connect waits without limit; otherwise it throws
			// SocketTimeoutException once that many milliseconds pass.
			socket.connect(socketaddr, timeout);
		}
		if (null == socket) {
			throw new Exception(String.format("连接错误 %s:%s.", host, port));
		}
		return socket;
	}
}
