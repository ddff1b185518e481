/*
 * Matches replies to requests on one transport. Outgoing commands take ids from a single sequence,
 * and request or asyncRequest registers a FutureResponse under that id. onObject completes the
 * future whose id equals a Response's correlation id, and that reply goes no further up the chain;
 * everything else passes on. A transport failure or a close completes every pending future with an
 * ExceptionResponse, so no caller waits forever.
 */
package melletec.message.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import melletec.message.ConnectionClosedException;
import melletec.message.command.ExceptionResponse;
import melletec.message.command.ICommand;
import melletec.message.command.Response;
import melletec.message.util.IntSequenceGenerator;

/**
 * 请求与响应的关联器
 *
 */
public class ResponseCorrelator extends TransportFilter {
	/**
	 * Pending requests by command id; a Response whose correlation id is a key here completes
	 * that request.
	 */
	private final Map<Integer, FutureResponse> requestMap = new ConcurrentHashMap<Integer, FutureResponse>();
	/**
	 * One sequence serves one-way sends and requests alike, so ids never collide in requestMap.
	 */
	private final IntSequenceGenerator sequenceGenerator = new IntSequenceGenerator();

	public ResponseCorrelator(ITransport next) {
		super(next);
	}

	/**
	 * 单向发送，不需要响应
	 */
	@Override
	public void oneway(Object object) throws Exception {
		ICommand command = (ICommand) object;
		command.setCommandId(sequenceGenerator.getNextSequenceId());
		// Marked as needing no reply, and no future is registered for it.
		command.setResponseRequired(false);
		next.oneway(command);
	}

	/**
	 * 异步请求，返回等待响应的对象
	 */
	@Override
	public FutureResponse asyncRequest(Object object) throws Exception {
		ICommand command = (ICommand) object;
		// The caller keeps the future; its entry leaves requestMap only when a reply arrives or
		// dispose runs.
		return send(command, new FutureResponse());
	}

	/**
	 * 同步请求，最多等待timeout毫秒；超时得到ExceptionResponse
	 */
	@Override
	public Response request(Object object, int timeout) throws Exception {
		ICommand command = (ICommand) object;
		FutureResponse future = new FutureResponse();
		future.setResponseTimeout(timeout);
		send(command, future);
		try {
			return future.getResponse();
		} finally {
			// Removed in finally because a timed-out or failed wait leaves the entry in the map.
			requestMap.remove(command.getCommandId());
		}
	}

	/**
	 * The future is registered before the send, so a reply that comes back at once finds it.
	 * TcpTransport has no request of its own, so the command goes out through next.oneway.
	 */
	private FutureResponse send(ICommand command, FutureResponse future) throws Exception {
		command.setCommandId(sequenceGenerator.getNextSequenceId());
		command.setResponseRequired(true);
		requestMap.put(command.getCommandId(), future);
		try {
			next.oneway(command);
		} catch (Exception ex) {
			// Unregistered when the send fails, since no reply can come.
			requestMap.remove(command.getCommandId());
			throw ex;
		}
		return future;
	}

	@Override
	public void onObject(Object object) throws Exception {
		ICommand command = (ICommand) object;
		if (command.isResponse()) {
			Response response = (Response) command;
			// remove rather than get, so a duplicate reply finds no future and is passed up
			// instead.
			FutureResponse future = requestMap.remove(response.getCorrelationId());
			if (future != null) {
				future.setResponse(response);
				return;
			}
		}
		// Non-responses, and responses with no pending request, go to the next listener.
		super.onObject(object);
	}

	@Override
	public void onException(Exception ex) {
		dispose(ex);
		super.onException(ex);
	}

	@Override
	public void close() throws Exception {
		try {
			// dispose runs in finally, so waiters are released even if closing throws.
			super.close();
		} finally {
			dispose(new ConnectionClosedException());
		}
	}

	/**
	 * 以ExceptionResponse结束所有等待中的请求
	 */
	private void dispose(Exception ex) {
		// Copy, then clear, so late replies find nothing and each future is completed only once
		// here.
		List<FutureResponse> pending = new ArrayList<FutureResponse>(requestMap.values());
		requestMap.clear();
		for (FutureResponse future : pending) {
			future.setResponse(new ExceptionResponse(ex));
		}
	}
}
