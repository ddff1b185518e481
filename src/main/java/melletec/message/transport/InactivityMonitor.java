/*
 * Sits in a transport filter chain and watches traffic in both directions on one connection.
 * oneway and onObject stamp lastSent and lastReceived. A daemon timer started by start runs two
 * checks: a write check that sends a KeepAliveInfo down the chain when nothing was sent recently,
 * and a read check that reports an IOException when nothing was received for the whole duration.
 * Any failure, whether from a check or passed up from below, cancels the timer, and stop and close
 * cancel it too.
 */
package melletec.message.transport;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import melletec.message.command.KeepAliveInfo;
import melletec.message.util.SchedulerTimerTask;

/**
 * 传输监控类---不活动检测
 *
 */
public class InactivityMonitor extends TransportFilter {
	private final AtomicBoolean failed = new AtomicBoolean(false);
	/**
	 * Volatile because sending and receiving threads write these stamps while the timer thread
	 * reads them.
	 */
	private volatile long lastReceived;
	private volatile long lastSent;
	private long maxInactivityDuration;
	private Timer timer;

	public InactivityMonitor(ITransport next) {
		super(next);
	}

	/**
	 * Reads the duration and its initial delay from the transport's format before the transport
	 * starts, so a later renegotiation does not change them. A duration of 0 or less starts no
	 * checks. Writes are checked every third of the duration; reads every duration, after the
	 * initial delay.
	 */
	@Override
	public void start() throws Exception {
		TransportFormat format = (TransportFormat) next.getTransportFormat();
		long duration = format.getMaxInactivityDuration();
		long initialDelay = Math.max(0, format.getMaxInactivityDurationInitialDelay());
		super.start();
		synchronized (this) {
			// The timer == null test keeps a second start from scheduling a second timer.
			if (duration > 0 && timer == null) {
				maxInactivityDuration = duration;
				// Both stamps are reset so that the first checks measure from start, not from 0.
				lastReceived = lastSent = System.currentTimeMillis();
				// Example: a duration of 30000 checks writes every 10000 ms; a duration of 1 or 2
				// would give 0, so the period is at least 1 ms.
				long writeCheckTime = Math.max(1, duration / 3);
				// A daemon thread, so the timer alone does not keep the JVM running.
				timer = new Timer("InactivityMonitor", true);
				timer.schedule(new SchedulerTimerTask(new Runnable() {
					@Override
					public void run() {
						writeCheck(writeCheckTime);
					}
				}), writeCheckTime, writeCheckTime);
				timer.schedule(new SchedulerTimerTask(new Runnable() {
					@Override
					public void run() {
						readCheck();
					}
				}), initialDelay, duration);
			}
		}
	}

	@Override
	public void stop() throws Exception {
		cancel();
		super.stop();
	}

	@Override
	public void close() throws Exception {
		cancel();
		super.close();
	}

	@Override
	public void oneway(Object command) throws Exception {
		lastSent = System.currentTimeMillis();
		next.oneway(command);
	}

	@Override
	public void onObject(Object command) throws Exception {
		lastReceived = System.currentTimeMillis();
		super.onObject(command);
	}

	@Override
	public void onException(Exception error) {
		// Cancels first, so no later check runs against a connection already reported as failed.
		cancel();
		super.onException(error);
	}

	/**
	 * Reports the monitor's own failure once, even when a check already running races the
	 * cancel.
	 */
	private void fail(Exception error) {
		if (failed.compareAndSet(false, true)) {
			onException(error);
		}
	}

	/**
	 * 一段时间内没有发送任何数据时发送KeepAliveInfo; the keep-alive itself does not count as
	 * sent data, so an idle link carries one every check.
	 */
	private void writeCheck(long writeCheckTime) {
		if (System.currentTimeMillis() - lastSent >= writeCheckTime) {
			try {
				next.oneway(new KeepAliveInfo());
			} catch (Exception ex) {
				fail(ex);
			}
		}
	}

	/**
	 * 超过最大不活动时间没有收到任何数据时报告异常
	 */
	private void readCheck() {
		long idle = System.currentTimeMillis() - lastReceived;
		if (idle >= maxInactivityDuration) {
			// Example: with a duration of 30000 and no data for 31000 ms, the message reports
			// 31000 ms.
			fail(new IOException(String.format("Channel was inactive for too long: %s ms.", idle)));
		}
	}

	/**
	 * Synchronized with start, so a cancel and a start do not interleave over the timer field.
	 */
	private synchronized void cancel() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
