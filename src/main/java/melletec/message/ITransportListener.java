package melletec.message;

import melletec.message.transport.ITransport;

/**
 * ITransportListener
 * 
 */
public interface ITransportListener {
	/**
	 * 新传输事件
	 * 
	 * @param transport
	 * @throws Exception
	 */
	void onTransport(ITransport transport) throws Exception;
}
