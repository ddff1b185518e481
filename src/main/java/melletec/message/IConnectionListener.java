package melletec.message;

/**
 * IConnectionListener
 * 
 */
public interface IConnectionListener {
	/**
	 * 新连接事件
	 * 
	 * @param connection
	 */
	void onConnection(IConnection connection);
}
