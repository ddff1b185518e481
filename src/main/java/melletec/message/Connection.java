/*
 * Runs a message session over an ITransport, registering itself as that transport's object handler
 * and exception listener. start starts the transport, then performs a handshake by requesting
 * ConnectionInfo until a non-exception reply arrives or the timeout passes; oneway and request
 * repeat that check before sending. Incoming commands go to the message or shutdown listener and
 * are acknowledged when the peer asks. A peer shutdown or a transport failure schedules close on a
 * single worker thread, and the started, connected and closed flags record the lifecycle.
 */
package melletec.message;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import melletec.logger.ILog;
import melletec.logger.LogManager;
import melletec.message.command.ConnectionInfo;
import melletec.message.command.ExceptionResponse;
import melletec.message.command.ICommand;
import melletec.message.command.Response;
import melletec.message.command.ShutdownInfo;
import melletec.message.transport.ITransport;

/**
 * Connection
 * 
 */
public class Connection implements IConnection, IObjectHandler, IExceptionListener {
	private static final ILog logger = LogManager.getLogger("connection");
	/**
	 * Lets only one thread send the handshake at a time; other callers poll the connected flag
	 * instead.
	 */
	private final ReentrantLock checkConnectedLock = new ReentrantLock();
	private final AtomicBoolean started = new AtomicBoolean(false);
	private final AtomicBoolean connected = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private final AtomicBoolean transportFailed = new AtomicBoolean(false);
	private String userName;
	private String password;
	private URI connectUri;
	private ITransport transport;
	private ConnectionInfo info;

	/**
	 * Added to a long deadline in checkConnected, so even Integer.MAX_VALUE does not overflow;
	 * ConnectionFactory replaces it with 15000.
	 */
	private int requestTimeout = Integer.MAX_VALUE;
	private Object myLock = new Object();
	/**
	 * Set once the peer sends ShutdownInfo; it stops close from sending one back and makes
	 * onException return early.
	 */
	private boolean seenShutdown = false;
	private ThreadPoolExecutor executor;

	public IExceptionListener exceptionListener;
	public IMessageListener messageListener;
	public IShutdownListener shutdownListener;

	/**
	 * 构造方法
	 * 
	 * @param connectionUri
	 * @param transport
	 */
	public Connection(URI connectionUri, ITransport transport) {
		this.connectUri = connectionUri;
		this.transport = transport;
		this.transport.setObjectHandler(this);
		this.transport.setExceptionListener(this);

		info = new ConnectionInfo();
		// One thread with an unbounded queue, so scheduled closes run one after another off the
		// calling thread.
		executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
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
	 * 获取连接Uri
	 * 
	 * @return
	 */
	public URI getConnectUri() {
		return connectUri;
	}

	/**
	 * 获取传输对象
	 * 
	 * @return
	 */
	public ITransport getTransport() {
		return transport;
	}

	/**
	 * 设置传输对象
	 * 
	 * @param value
	 */
	public void setTransport(ITransport value) {
		this.transport = value;
	}

	/**
	 * 是否传输错误
	 * 
	 * @return
	 */
	public boolean isTransportFailed() {
		return transportFailed.get();
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int value) {
		requestTimeout = value;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		userName = value;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		password = value;
	}

	public IExceptionListener getExceptionListener() {
		return exceptionListener;
	}

	public void setExceptionListener(IExceptionListener exceptionListener) {
		this.exceptionListener = exceptionListener;
	}

	public IMessageListener getMessageListener() {
		return messageListener;
	}

	public void setMessageListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public IShutdownListener getShutdownListener() {
		return shutdownListener;
	}

	public void setShutdownListener(IShutdownListener shutdownListener) {
		this.shutdownListener = shutdownListener;
	}

	/**
	 * compareAndSet makes a second start a no-op; if the handshake throws, started stays true.
	 */
	public void start() throws Exception {
		if (started.compareAndSet(false, true)) {
			transport.start();
			checkConnected();
		}
	}

	/**
	 * Only stops the transport; the connected and closed flags keep their values.
	 */
	public void stop() throws Exception {
		if (started.compareAndSet(true, false)) {
			transport.stop();
		}
	}

	public void close() {
		synchronized (myLock) {
			if (closed.get()) {
				return;
			}
			try {
				// If the peer already sent a ShutdownInfo, none is sent back. A failed send still lets
				// the transport close.
				if (!seenShutdown) {
					try {
						transport.oneway(new ShutdownInfo());
					} catch (Exception ex) {
						logger.debug("Disposing of Transport", ex);
					}
				}
				transport.close();
			} catch (Exception ex) {
				logger.debug("Disposing of Transport", ex);
			} finally {
				// Set in finally so the connection counts as closed, and its worker stops, even when
				// the transport throws; onClose still runs after.
				executor.shutdown();
				closed.set(true);
				connected.set(false);
				started.set(false);
			}
			onClose();
		}
	}

	/**
	 * May block up to requestTimeout while the handshake runs.
	 */
	public void oneway(ICommand command) throws Exception {
		checkConnected();
		transport.oneway(command);
	}

	public Response request(ICommand command) throws Exception {
		return request(command, this.requestTimeout);
	}

	/**
	 * An ExceptionResponse is not returned; the exception it carries is thrown instead.
	 */
	public Response request(ICommand command, int requestTimeout) throws Exception {
		checkConnected();
		Response response = transport.request(command, requestTimeout);
		if (response instanceof ExceptionResponse) {
			ExceptionResponse exceptionResponse = (ExceptionResponse) response;
			throw exceptionResponse.getException();
		}
		return response;
	}

	@Override
	public void onObject(Object object) throws Exception {
		connected.set(true);
		ICommand command = (ICommand) object;
		if (command.isMessage()) {
			if (this.messageListener != null) {
				this.messageListener.onMessage(command);
			}
		} else if (command.isShutdownInfo()) {
			seenShutdown = true;
			// The shutdown listener is told right after close is queued, possibly before it has
			// run.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					transportShutdown();
				}
			});
			if (shutdownListener != null) {
				this.shutdownListener.onShutdown();
			}
		}
		// The acknowledgement carries the incoming command id as its correlation id and goes
		// through oneway, so it needs the connection started and not closed.
		if (command.isResponseRequired()) {
			Response response = new Response();
			response.setCorrelationId(command.getCommandId());
			oneway(response);
		}
	}

	@Override
	public void onException(Exception ex) {
		if (seenShutdown) {
			return;
		}
		transportFailed.set(true);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				transportShutdown();
			}
		});
		if (exceptionListener != null) {
			exceptionListener.onException(ex);
		}
	}

	/**
	 * Marks failure even when the close follows a peer shutdown.
	 */
	private void transportShutdown() {
		transportFailed.set(true);
		try {
			this.close();
		} catch (Exception ex) {
			logger.debug("Disposing of Transport", ex);
		}
	}

	/**
	 * Hook called after close completes, still holding myLock.
	 */
	protected void onClose() {

	}

	/**
	 * Example with a 15000 ms timeout: each pass tries the lock and sends the handshake with the
	 * full timeout, then sleeps 5, 10, 15 ms and so on. The deadline is checked only between
	 * passes, so one slow request can run past it.
	 */
	private void checkConnected() throws Exception {
		if (closed.get()) {
			throw new ConnectionClosedException();
		}
		if (!started.get()) {
			throw new ConnectionClosedException();
		}
		if (!connected.get()) {
			long timeoutTime = System.currentTimeMillis() + getRequestTimeout();
			int waitCount = 1;
			while (true) {
				// A thread that fails to get the lock skips the request and only sleeps and
				// rechecks.
				if (checkConnectedLock.tryLock()) {
					try {
						if (!connected.get()) {
							try {
								if (null != transport) {
									Response response = transport.request(info, getRequestTimeout());
									// Any reply other than ExceptionResponse counts as success; a
									// thrown exception is logged and the loop retries.
									if (!(response instanceof ExceptionResponse)) {
										connected.set(true);
									}
								}
							} catch (Exception ex) {
								logger.debug("请求异常", ex);
							}
						}
					} finally {
						checkConnectedLock.unlock();
					}
				}
				if (connected.get() || (System.currentTimeMillis() > timeoutTime)) {
					break;
				}
				// Sleeps grow linearly, so after n waits 5*n*(n+1)/2 ms have been spent sleeping,
				// for example 75 ms after five.
				Thread.sleep(5 * waitCount++);
			}
			if (!connected.get()) {
				throw new ConnectionClosedException();
			}
		}
	}
}
