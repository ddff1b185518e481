package melletec.message;

import java.net.URI;

import melletec.message.command.ICommand;
import melletec.message.command.Response;

/**
 * IConnection
 * 
 */
public interface IConnection {
	/**
	 * 获取连接Uri
	 * 
	 * @return
	 */
	URI getConnectUri();

	/**
	 * 是否已启动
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
	 * 单向传输
	 * 
	 * @param command
	 * @throws Exception
	 */
	void oneway(ICommand command) throws Exception;

	/**
	 * 请求并接受回应
	 * 
	 * @param command
	 * @return
	 * @throws Exception
	 */
	Response request(ICommand command) throws Exception;

	/**
	 * 请求并接受回应
	 * 
	 * @param command
	 * @param requestTimeout
	 * @return
	 * @throws Exception
	 */
	Response request(ICommand command, int requestTimeout) throws Exception;

	/**
	 * 获取异常监听器
	 * 
	 * @return
	 */
	IExceptionListener getExceptionListener();

	/**
	 * 设置异常监听器
	 * 
	 * @param exceptionListener
	 */
	void setExceptionListener(IExceptionListener exceptionListener);

	/**
	 * 获取消息监听器
	 * 
	 * @return
	 */
	IMessageListener getMessageListener();

	/**
	 * 设置消息监听器
	 * 
	 * @param messageListener
	 */
	void setMessageListener(IMessageListener messageListener);

	/**
	 * 获取关闭监听器
	 * 
	 * @return
	 */
	IShutdownListener getShutdownListener();

	/**
	 * 设置关闭监听器
	 * 
	 * @param shutdownListener
	 */
	void setShutdownListener(IShutdownListener shutdownListener);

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
