/*
 * Wraps a transport so that oneway sends wait until both ends have exchanged TransFormatInfo. On
 * the first start it sends the local preferred format. When the peer's TransFormatInfo arrives,
 * the local TransportFormat is renegotiated and the ready latch opens. request and asyncRequest
 * are inherited and go straight to the next transport without waiting.
 */
package melletec.message.transport;

import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import melletec.message.command.ICommand;
import melletec.message.command.TransFormatInfo;

/**
 * 数据报文协商器
 *
 */
public class TransFormatNegotiator extends TransportFilter {
	private long negotiateTimeout = 15000;

	// 传送格式
	private TransportFormat transFormat;

	private final AtomicBoolean firstStart = new AtomicBoolean(true);

	private final CountDownLatch readyCountDownLatch = new CountDownLatch(1);

	private final CountDownLatch transformatSentDownLatch = new CountDownLatch(
			1);

	public TransFormatNegotiator(ITransport next, TransportFormat transFormat) {
		super(next);
		this.transFormat = transFormat;
	}

	/**
	 * 启动数据传送
	 */
	@Override
	public void start() throws Exception {
		super.start();
		if (firstStart.compareAndSet(true, false)) {
			try {
				// Sent through next directly, because this filter's own oneway would block on the
				// ready latch that only the peer's reply opens.
				next.oneway(transFormat.getPreferredTransFormat());
			} finally {
				// Counted down even if the send throws, so onObject does not hold the peer's
				// format for the full 15 seconds.
				transformatSentDownLatch.countDown();
			}
		}
	}

	/**
	 * 数据传送关闭
	 */
	@Override
	public void stop() throws Exception {
		super.stop();
		// Like onException, opening the latch here releases threads blocked in oneway, so they do
		// not wait out the 15-second limit.
		this.readyCountDownLatch.countDown();
	}

	/*
	 * 发送数据导数据流--异步传送
	 * 
	 * @param command
	 */
	@Override
	public void oneway(Object command) throws Exception {
		try {
			if (!this.readyCountDownLatch.await(this.negotiateTimeout,TimeUnit.MILLISECONDS)) {
				throw new Exception("对方未发送协议格式.");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}

		super.oneway(command);
	}

	/*
	 * 对象代理方法
	 * 
	 * @param command
	 */
	@Override
	public void onObject(Object object) throws Exception {
		ICommand command = (ICommand) object;
		//只有TransFormatInfo接口的对象才进行实际的操作
		if (command.isTransFormatInfo()) {
			TransFormatInfo info = (TransFormatInfo) command;
			// Waits up to 15 s for the local format to go out before applying the peer's values;
			// the TransFormatInfo is then handed to the handler like any other command.
			transformatSentDownLatch.await(this.negotiateTimeout,
					TimeUnit.MILLISECONDS);
			transFormat.renegotiateTransFormat(info);
			readyCountDownLatch.countDown();
		}
		getObjectHandler().onObject(command);
	}
	
	/*
	 * 异常处理方法
	 */
	@Override
	public void onException(Exception error) {
		this.readyCountDownLatch.countDown();
		super.onException(error);
	}

	@Override
	public String toString() {
		return this.next.toString();
	}

}
