/*
 * Contract for a client-side channel. An object can be sent one way with no reply, as an
 * asynchronous request yielding a FutureResponse, or as a blocking request returning a Response,
 * with timeouts in milliseconds. Objects and exceptions arriving from the peer go to the
 * registered object handler and exception listener, and the format set here encodes and decodes
 * the traffic.
 */
package melletec.message.transport;

import java.net.URI;

import melletec.message.IExceptionListener;
import melletec.message.IObjectHandler;
import melletec.message.command.Response;

/**
 * 数据传输接口---该接口允许客户端发送类似操作
 *
 */
public interface ITransport {
    /**
     * 异步传送一个数据通信对象； 异步方法不要求等待接收器的响应。
     * 
     * @param command
     */
    void oneway(Object command) throws Exception;

    /**
     * 异步传送一个数据通信对象；异步方法返回异步传送的几个方法(暂且不等待响应)
     */
    FutureResponse asyncRequest(Object command) throws Exception;

    /**
     * 同步传送一个数据的传送对象； 同步方法等待接收器的响应返回
     */
    Response request(Object command) throws Exception;

    /**
     * 同步传送一个数据的传送对象； 同步方法等待接收器的响应返回
     * 
     * @param command     消息通用对象
     * @param timeout     操作请求的过期时间,以毫秒为单位
     */
    Response request(Object command, int timeout) throws Exception;

    /**
     * 数据的传送格式；
     */
    ITransportFormat getTransportFormat();

    void setTransportFormat(ITransportFormat transportFormat);

    /**
     * 等待响应信息的超时时间
     */
    int getTimeout();

    /**
     * 等待异步通知消息完成的时间(毫秒)
     */
    int getAsyncTimeout();

    void setTimeout(int timeout);

    void setAsyncTimeout(int timeout);

    /**
     * 命令处理类
     * 
     *
     */
    IObjectHandler getObjectHandler();

    /**
     * Receives objects read from the peer; TransportFilter registers itself here on the transport
     * it wraps.
     */
    void setObjectHandler(IObjectHandler commandHandler);

    /**
     * 异常监听对象
     * 
     *
     */
    IExceptionListener getExceptionListener();

    void setExceptionListener(IExceptionListener exceptionListener);

    boolean isConnected();

    /**
     * 获得连接的uri
     * 
     * @return uri对象
     */
    URI getConnectUri();

    void start() throws Exception;

    void stop() throws Exception;

    void close() throws Exception;
}
