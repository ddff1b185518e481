package melletec.message;

/**
 * IObjectHandler
 * 
 */
public interface IObjectHandler {
	/**
	 * 接收报文
	 * 
	 * @param command
	 * @throws Exception
	 */
	void onObject(Object command) throws Exception;
}
