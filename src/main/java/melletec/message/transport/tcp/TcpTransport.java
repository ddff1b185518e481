/*
 * Carries objects over one connected socket. Sends are written synchronously under myLock, while a
 * dedicated thread started by start() reads objects continuously and hands each to the object
 * handler. The transport format, object handler and exception listener must all be set before
 * start(), which then wraps the socket streams and launches that thread. The read loop and close()
 * share the closed flag: a read failure while still open closes the transport and reports the
 * error, unless a shutdown command was sent earlier through oneway(). close() runs its shutdown
 * once through compareAndSet, so both the read thread and an outside caller can call it.
 */
package melletec.message.transport.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import melletec.message.ConnectionClosedException;
import melletec.message.IExceptionListener;
import melletec.message.IObjectHandler;
import melletec.message.command.ICommand;
import melletec.message.command.Response;
import melletec.message.transport.FutureResponse;
import melletec.message.transport.ITransport;
import melletec.message.transport.ITransportFormat;

/**
 * <pre>
 * 简述：Tcp传输。
 * 读异步/写同步。
 * </pre>
 */
public class TcpTransport implements ITransport {
	/**
	 * I/O线程同步使用
	 */
	protected final Object myLock = new Object();
	/**
	 * Owned by this transport and closed by close().
	 */
	protected final Socket socket;
	protected DataOutputStream dataOut;
	protected DataInputStream dataIn;

	private ITransportFormat transportFormat;
	private Thread readThread;
	private boolean started;
	/**
	 * Set once by close(); the read loop checks it before each read and after a failure, to tell a
	 * deliberate close from a broken connection.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * Volatile because oneway() writes it on a sending thread and the read thread reads it.
	 */
	private volatile boolean seenShutdown;
	private final URI connectedUri;
	private int timeout = -1;
	private int asyncTimeout = -1;
	private IObjectHandler commandHandler;
	private IExceptionListener exceptionListener;

	public TcpTransport(URI location, Socket socket) {
		this.connectedUri = location;
		this.socket = socket;
	}

	@Override
	public void start() throws Exception {
		synchronized (myLock) {
			// A second start() while started does nothing, so only one read thread is created per
			// start.
			if (!started) {
				if (null == commandHandler) {
					throw new Exception("command cannot be null when Start is called.");
				}
				if (null == exceptionListener) {
					throw new Exception("exception cannot be null when Start is called.");
				}
				if (null == transportFormat) {
					throw new Exception("TransportFormat cannot be null when Start is called.");
				}
				// The streams exist only from here on, so dataIn and dataOut are null before
				// start().
				dataIn = new DataInputStream(socket.getInputStream());
				dataOut = new DataOutputStream(socket.getOutputStream());
				this.readThread = new Thread(readTask);
				this.readThread.start();
				// Set after the thread starts, so an exception from getInputStream or
				// getOutputStream leaves started false.
				this.started = true;
			}
		}
	}

	@Override
	public void stop() throws Exception {
		// The read thread ends only once closed is set or a read fails, so this join waits until
		// one of those happens.
		if (null != this.readThread) {
			this.readThread.join();
			this.readThread = null;
		}
		this.started = false;
	}

	@Override
	public void close() throws Exception {
		synchronized (myLock) {
			// Only the first caller runs the shutdown; later calls go straight to the join below.
			if (closed.compareAndSet(false, true)) {
				// 关闭输入输出流
				try {
					// Shutting down input makes a read blocked on the read thread see end of
					// stream, so the loop can end.
					socket.shutdownInput();
					socket.shutdownOutput();
				} catch (Exception ee1) {
					// A socket already closed or reset refuses the shutdown; it is still closed below.
				}
				try {
					// Each finally clears its stream field even when closing that stream throws.
					if (dataOut != null) {
						dataOut.close();
					}
				} finally {
					this.dataOut = null;
				}
				try {
					if (dataIn != null) {
						dataIn.close();
					}
				} finally {
					this.dataIn = null;
				}
				// 释放套接字
				this.socket.close();
				this.started = false;
			}
		}
		// Joined outside myLock: a read loop that meets the peer's close at this moment calls
		// close() itself and would wait for the lock forever.
		Thread reader = this.readThread;
		// The read thread itself reaches close() from readLoop, and joining its own thread would
		// never return.
		if (null != reader && reader.isAlive()) {
			// 当前线程不是读线程
			if (Thread.currentThread().getId() != reader.getId()) {
				reader.join();
			}
		}
	}

	@Override
	public void oneway(Object object) throws Exception {
		synchronized (myLock) {
			// Sending after close reports a ConnectionClosedException to the listener instead of
			// throwing it.
			if (closed.get()) {
				this.exceptionListener.onException(new ConnectionClosedException());
			} else {
				// A shutdown command is recorded before it is written, so the read failure caused
				// by the peer then closing is not reported.
				if (object instanceof ICommand && ((ICommand) object).isShutdownInfo()) {
					this.seenShutdown = true;
				}
				// Holding myLock across marshal and flush keeps objects from concurrent senders
				// from interleaving on the stream and keeps close() from clearing dataOut
				// mid-write.
				this.transportFormat.marshal(object, this.dataOut);
				dataOut.flush();
			}
		}
	}

	@Override
	public FutureResponse asyncRequest(Object command) throws Exception {
		throw new Exception("接口未实现");
	}

	@Override
	public Response request(Object command) throws Exception {
		throw new Exception("接口未实现");
	}

	@Override
	public Response request(Object command, int timeout) throws Exception {
		throw new Exception("接口未实现");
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
	public IObjectHandler getObjectHandler() {
		return this.commandHandler;
	}

	@Override
	public void setObjectHandler(IObjectHandler value) {
		this.commandHandler = value;
	}

	@Override
	public IExceptionListener getExceptionListener() {
		return this.exceptionListener;
	}

	@Override
	public void setExceptionListener(IExceptionListener value) {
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

	@Override
	public boolean isConnected() {
		// Socket.isConnected stays true after the socket is closed, so this reports whether it
		// ever connected.
		return this.socket.isConnected();
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public int getAsyncTimeout() {
		return asyncTimeout;
	}

	@Override
	public void setTimeout(int value) {
		timeout = value;
	}

	@Override
	public void setAsyncTimeout(int value) {
		asyncTimeout = value;
	}

	/*********************************************************************************************/
	private final Runnable readTask = new Runnable() {
		@Override
		public void run() {
			readLoop();
		}
	};

	private void readLoop() {
		while (!closed.get()) {
			Object object = null;
			try {
				object = this.transportFormat.unmarshal(dataIn);
			} catch (Exception ex) {
				// A failure seen after closed is set comes from close() itself and is dropped
				// without a report.
				object = null;
				if (!closed.get()) {
					try {
						this.close();
					} catch (Exception ee1) {
					}
					// 已发送关闭指令时不报告异常
					if (!this.seenShutdown) {
						this.exceptionListener.onException(ex);
					}
				}
				break;
			}
			// 分发消息
			try {
				// A null result from unmarshal is skipped, and the loop reads again.
				if (null != object) {
					this.commandHandler.onObject(object);
				}
			} catch (Exception ee2) {
				// An exception from the handler is reported, and reading continues with the next
				// object.
				this.exceptionListener.onException(ee2);
			}
		}
	}
}
