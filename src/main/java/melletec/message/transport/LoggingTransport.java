/*
 * Filter that passes everything through unchanged: received objects and exceptions go up through
 * TransportFilter's handlers, and oneway sends go straight to the wrapped transport.
 */
package melletec.message.transport;

/**
 * 通信传输拦截类
 * 
 *
 */
public class LoggingTransport extends TransportFilter {
	public LoggingTransport(ITransport next) {
		super(next);
	}

	/**
	 * 接收对象代理方法
	 * 
	 * @param command
	 */
	@Override
	public void onObject(Object command) throws Exception {
		super.onObject(command);
	}

	@Override
	public void onException(Exception error) {
		super.onException(error);
	}

	@Override
	public void oneway(Object command) throws Exception {
		next.oneway(command);
	}
}
