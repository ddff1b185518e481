/*
 * Base for decorators that wrap another ITransport. Outgoing calls, settings and lifecycle are
 * forwarded to next, while objects and exceptions coming up from next are relayed to this filter's
 * own handler and listener. Constructing a filter installs it as next's handler and listener, so
 * stacking filters forms a chain in which sends travel down and received data travels up.
 * Subclasses override a method to add behaviour at their level.
 */
package melletec.message.transport;

import java.net.URI;

import melletec.message.IExceptionListener;
import melletec.message.IObjectHandler;
import melletec.message.command.Response;

/**
 * 通信传输对象的代理类
 *
 */
public class TransportFilter implements ITransport, IExceptionListener, IObjectHandler {
    protected final ITransport next;
    protected IObjectHandler commandHandler;
    protected IExceptionListener exceptionListener;

    public TransportFilter(ITransport next) {
        this.next = next;
        // Overwrites whatever handler and listener next already had; the owner of this filter must
        // set its own handler and listener before start.
        this.next.setObjectHandler(this);
        this.next.setExceptionListener(this);
    }

    @Override
    public void onObject(Object object) throws Exception {
        // Throws NullPointerException if data arrives before a handler is set.
        commandHandler.onObject(object);
    }

    @Override
    public void onException(Exception ex) {
        exceptionListener.onException(ex);
    }

    /*
     * 异步信息发送方法
     * 
     * @param object
     */
    @Override
    public void oneway(Object object) throws Exception {
        next.oneway(object);
    }

    /**
     * 发送异步请求方法
     * @param command 消息通用对象
     */
    public FutureResponse asyncRequest(Object command) throws Exception {
        return next.asyncRequest(command);
    }

    /**
     * 发送响应请求方法
     * @param command 消息通用对象
     * @return 
     * @throws Exception
     */
    public Response request(Object command) throws Exception {
        // Goes through this.request, so a subclass that overrides the two-argument form, such as
        // MutexTransport, still applies. Integer.MAX_VALUE milliseconds, roughly 24.8 days, is
        // passed as the timeout.
        return this.request(command, Integer.MAX_VALUE);
    }

    /**
     * 发送响应请求方法
     * @param command 消息通用对象
     * @param timeout 超时时间 毫秒
     */
    public Response request(Object command, int timeout) throws Exception {
        return next.request(command, timeout);
    }

    @Override
    public void start() throws Exception {
        // Both must be set first, because received objects and errors are forwarded to them with
        // no null check.
        if (commandHandler == null) {
            throw new Exception("command cannot be null when Start is called.");
        }
        if (exceptionListener == null) {
            throw new Exception("exception cannot be null when Start is called.");
        }

        next.start();
    }

    @Override
    public void stop() throws Exception {
        next.stop();
    }

    public void close() throws Exception {
        next.close();
    }

    public ITransport getNext() {
        return next;
    }

    @Override
    public String toString() {
        return next.toString();
    }

    @Override
    public boolean isConnected() {
        return next.isConnected();
    }

    @Override
    public int getTimeout() {
        return next.getTimeout();
    }

    @Override
    public void setTimeout(int value) {
        next.setTimeout(value);
    }

    @Override
    public ITransportFormat getTransportFormat() {
        return next.getTransportFormat();
    }

    @Override
    public void setTransportFormat(ITransportFormat value) {
        next.setTransportFormat(value);
    }

    @Override
    public int getAsyncTimeout() {
        return next.getAsyncTimeout();
    }

    @Override
    public void setAsyncTimeout(int value) {
        next.setAsyncTimeout(value);
    }

    @Override
    public IObjectHandler getObjectHandler() {
        // Returns the handler above this filter, not next's handler, which after construction is
        // this filter itself.
        return commandHandler;
    }

    @Override
    public void setObjectHandler(IObjectHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    @Override
    public IExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    @Override
    public void setExceptionListener(IExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /**
     * 获得连接的uri
     * @return uri对象
     */
    @Override
    public URI getConnectUri() {
        return next.getConnectUri();
    }

}
