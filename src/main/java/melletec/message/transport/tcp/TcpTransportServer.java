/*
 * Listens on a bound server socket and turns each accepted connection into a client transport
 * handed to a listener. start() launches a thread running acceptLoop, which blocks in accept(),
 * then builds a TcpTransport for each new socket, wraps it through the factory's compositeConnect,
 * gives it this server's format, object handler and exception listener, and passes it to the
 * transport listener. close() closes the server socket, which makes the pending accept fail and
 * the loop exit, then waits for the accept thread. A failed accept while open closes the whole
 * server; a failure handling one connection drops only that socket.
 */
package melletec.message.transport.tcp;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import melletec.message.IExceptionListener;
import melletec.message.IObjectHandler;
import melletec.message.ITransportListener;
import melletec.message.transport.ITransport;
import melletec.message.transport.ITransportFactory;
import melletec.message.transport.ITransportFormat;
import melletec.message.transport.ITransportServer;

/**
 * <pre>
 * 简述：Tcp传输服务器类
 * </pre>
 */
public class TcpTransportServer implements ITransportServer {
	/**
	 * 同步使用
	 */
	protected final Object myLock = new Object();
	protected final ServerSocket socket;
	private final URI connectedUri;
	private ITransportFactory transportFactory;
	private ITransportFormat transportFormat;
	private boolean started;
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private Thread acceptThread;
	private IExceptionListener exceptionListener;
	private IObjectHandler commandHandler;
	private ITransportListener transportListener;

	public TcpTransportServer(ITransportFactory transportFactory, URI location, ServerSocket socket) {
		this.transportFactory = transportFactory;
		this.connectedUri = location;
		this.socket = socket;
	}

	@Override
	public void start() throws Exception {
		// Each call starts a new accept thread and replaces acceptThread.
		this.acceptThread = new Thread(transportAccept);
		this.acceptThread.start();
		this.started = true;
	}

	@Override
	public void stop() throws Exception {
		// The accept thread ends only after close() or a failed accept, so this waits until then;
		// it skips the join when called on the accept thread, which cannot wait on itself.
		if (null != this.acceptThread && this.acceptThread.isAlive()) {
			// 当前线程不是接收线程
			if (Thread.currentThread().getId() != this.acceptThread.getId()) {
				this.acceptThread.join();
				this.acceptThread = null;
			}
		}
		this.started = false;
	}

	@Override
	public void close() throws Exception {
		synchronized (myLock) {
			// Only the first caller closes the socket and joins; later calls do nothing.
			if (closed.compareAndSet(false, true)) {
				// 关闭服务端
				this.socket.close();
				// 等待线程
				if (null != this.acceptThread && this.acceptThread.isAlive()) {
					// 当前线程不是接收线程
					if (Thread.currentThread().getId() != this.acceptThread.getId()) {
						// Joining while holding myLock cannot block the accept thread on the lock,
						// because closed is already true and acceptLoop then calls close() no
						// more.
						this.acceptThread.join();
						this.acceptThread = null;
					}
				}
				this.started = false;
			}
		}
	}

	@Override
	public ITransportFormat getTransportFormat() {
		return this.transportFormat;
	}

	@Override
	public void setTransportFormat(ITransportFormat value) {
		this.transportFormat = value;
	}

	@Override
	public ITransportListener getTransportListener() {
		return this.transportListener;
	}

	@Override
	public void setTransportListener(ITransportListener value) {
		this.transportListener = value;
	}

	public IObjectHandler getCommand() {
		return this.commandHandler;
	}

	/**
	 * Read in handleAccept for each connection, so a change affects only connections accepted
	 * afterwards.
	 */
	public void setCommand(IObjectHandler value) {
		this.commandHandler = value;
	}

	@Override
	public IExceptionListener getException() {
		return this.exceptionListener;
	}

	@Override
	public void setException(IExceptionListener value) {
		this.exceptionListener = value;
	}

	@Override
	public URI getConnectUri() {
		return this.connectedUri;
	}

	public boolean isStarted() {
		synchronized (myLock) {
			return this.started;
		}
	}

	/*********************************************************************************************/
	private final Runnable transportAccept = new Runnable() {
		@Override
		public void run() {
			acceptLoop();
		}
	};

	/**
	 * Without a transport listener a new connection has no consumer and its socket is closed at
	 * once.
	 */
	protected void handleAccept(Socket newSocket) throws Exception {
		if (this.transportListener != null) {
			// 创建客户端URL
			InetSocketAddress sa = (InetSocketAddress) newSocket.getRemoteSocketAddress();
			// The client URI holds only scheme, the peer's host address and its port, with no path
			// or query.
			URI clientUri = new URI("tcp", null, sa.getAddress().getHostAddress(), sa.getPort(), null, null, null);
			// 创建客户端回调
			ITransport transport = new TcpTransport(clientUri, newSocket);
			transport.setTransportFormat(this.transportFormat);
			// The wrapped transport is not started here, and the handler and listener are set on
			// the outermost wrapper.
			transport = this.transportFactory.compositeConnect(transport);
			transport.setObjectHandler(this.getCommand());
			transport.setExceptionListener(this.getException());
			// 通知接收客户端
			this.transportListener.onTransport(transport);
		} else {
			newSocket.close();
		}
	}

	private void acceptLoop() {
		while (!closed.get()) {
			Socket newSocket = null;
			try {
				// Blocks until a client connects or the server socket is closed.
				newSocket = this.socket.accept();
			} catch (Exception ex) {
				// An accept failure while open closes the server, is reported, and ends the loop.
				if (!closed.get()) {
					try {
						this.close();
					} catch (Exception ee1) {
					}
					if (this.exceptionListener != null) {
						this.exceptionListener.onException(ex);
					}
				}
				break;
			}
			// 处理客户端
			try {
				if (null != newSocket) {
					handleAccept(newSocket);
				}
			} catch (Exception ee2) {
				// A failure handling one connection closes its socket and is reported, and accepting
				// continues.
				try {
					// newSocket cannot be null here, since handleAccept runs only for a non-null
					// socket.
					newSocket.close();
				} catch (Exception ee3) {
				}
				if (this.exceptionListener != null) {
					this.exceptionListener.onException(ee2);
				}
			}
		}
	}
}
