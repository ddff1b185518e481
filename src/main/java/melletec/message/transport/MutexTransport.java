/*
 * Lets only one thread at a time send through the wrapped transport: each send takes a reentrant
 * lock, forwards the call to next, and releases the lock in finally.
 */
package melletec.message.transport;

import java.util.concurrent.locks.ReentrantLock;

import melletec.message.command.Response;

/**
 * 传输监控类---互斥
 *
 */
public class MutexTransport extends TransportFilter {
	private final ReentrantLock writeLock;

	public MutexTransport(ITransport next) {
		super(next);
		this.writeLock = new ReentrantLock();
	}

	@Override
	public void oneway(Object object) throws Exception {
		this.getTransmissionLock(this.next.getTimeout());

		try {
			this.next.oneway(object);
		} finally {
			this.writeLock.unlock();
		}
	}

	@Override
	public FutureResponse asyncRequest(Object object) throws Exception {

		this.getTransmissionLock(this.next.getAsyncTimeout());

		try {
			return this.next.asyncRequest(object);
		} finally {
			this.writeLock.unlock();
		}
	}

	@Override
	public Response request(Object object, int timeout) throws Exception {
		this.getTransmissionLock(timeout);

		try {
			return this.next.request(object, timeout);
		} finally {
			this.writeLock.unlock();
		}
	}

	/**
	 * A positive timeout polls tryLock with a linear back-off of 3, 6, 9 ms and so on. With a
	 * timeout of 10 the checks fall at about 0, 3, 9 and 18 ms, and the last one throws, so the
	 * limit can be overshot by one sleep. Zero or a negative value blocks on lock() with no limit.
	 */
	private void getTransmissionLock(int timeout) throws Exception {
		if (timeout > 0) {
			long timeoutTime = System.currentTimeMillis() + timeout;
			int waitCount = 1;
			while (!this.writeLock.tryLock()) {
				if (System.currentTimeMillis() > timeoutTime) {
					throw new Exception(String.format("Oneway timed out after %s milliseconds.", timeout));
				}

				Thread.sleep(3 * waitCount++);
			}
		} else {
			this.writeLock.lock();
		}
	}
}
