package melletec.message;

/**
 * IConnectionServer
 * 
 */
public interface IConnectionServer {
	/**
	 * 获取是否启动
	 * 
	 * @return
	 */
	boolean isStarted();

	/**
	 * 获取超时时间
	 * 
	 * @return
	 */
	int getRequestTimeout();

	/**
	 * 设置超时时间
	 * 
	 * @param value
	 */
	void setRequestTimeout(int value);

	/**
	 * 获取异常监听器
	 * 
	 * @return
	 * @throws Exception
	 */
	IExceptionListener getExceptionListener() throws Exception;

	/**
	 * 设置异常监听器
	 * 
	 * @param exceptionListener
	 * @throws Exception
	 */
	void setExceptionListener(IExceptionListener exceptionListener) throws Exception;

	/**
	 * 获取连接监听器
	 * 
	 * @return
	 * @throws Exception
	 */
	IConnectionListener getConnectionListener() throws Exception;

	/**
	 * 设置连接监听器
	 * 
	 * @param connectionListener
	 * @throws Exception
	 */
	void setConnectionListener(IConnectionListener connectionListener) throws Exception;

	/**
	 * 获取关闭监听器
	 * 
	 * @return
	 * @throws Exception
	 */
	IShutdownListener getShutdownListener() throws Exception;

	/**
	 * 设置关闭监听器
	 * 
	 * @param shutdownListener
	 * @throws Exception
	 */
	void setShutdownListener(IShutdownListener shutdownListener) throws Exception;

	/**
	 * 启动
	 * 
	 * @throws Exception
	 */
	void start() throws Exception;

	/**
	 * 停止
	 * 
	 * @throws Exception
	 */
	void stop() throws Exception;

	/**
	 * 关闭
	 * 
	 * @throws Exception
	 */
	void close() throws Exception;
}
