/*
 * Server-side counterpart of ITransport: it holds the encoding format, an exception listener and a
 * transport listener. It is started to begin listening and stopped or closed to end it, and it
 * reports its URI.
 */
package melletec.message.transport;

import java.net.URI;

import melletec.message.IExceptionListener;
import melletec.message.ITransportListener;

public interface ITransportServer {
	/**
	 * 数据传送格式定义
	 *
	 */
	ITransportFormat getTransportFormat();

	void setTransportFormat(ITransportFormat transportFormat);

	/**
	 * 获得异常监听器
	 * @return
	 */
	IExceptionListener getException();

	void setException(IExceptionListener value);

	/**
	 * ITransportListener监听对象
	 */
	ITransportListener getTransportListener();

	void setTransportListener(ITransportListener transportListener);

	/**
	 * 监听要开始
	 */
	void start() throws Exception;

	/**
	 * 监听要停止
	 * @throws Exception
	 */
	void stop() throws Exception;

	/**
	 * 获得连接的uri
	 * @return uri对象
	 */
	URI getConnectUri();

	void close() throws Exception;
}
