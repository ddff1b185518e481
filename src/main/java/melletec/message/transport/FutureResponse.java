/*
 * Passes one Response from the receiving thread to a waiting caller. setResponse stores it under
 * the latch's monitor, then opens a one-shot latch. getResponse waits on that latch for up to the
 * timeout in milliseconds, and a timeout or interrupt comes back as an ExceptionResponse instead
 * of being thrown.
 */
package melletec.message.transport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import melletec.message.command.ExceptionResponse;
import melletec.message.command.Response;

/**
 * 异步请求的响应对象
 *
 */
public class FutureResponse {

    /// <summary>
    /// 设置最大等待时间
    /// </summary>
    private long maxWait = Long.MAX_VALUE;

    public long getResponseTimeout() {
        return this.maxWait;
    }

    public void setResponseTimeout(long value) {
        this.maxWait = value;
    }

    /**
     * One-shot: the first setResponse opens it, and later calls only replace the stored value.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    private Response response;

    /// <summary>
    /// 获取同步操作响应的消息通用对象
    /// 例如消息订阅、取消等处理
    /// </summary>
    public Response getResponse() {
        synchronized (this.latch) {
            if (null != this.response) {
                return this.response;
            }
        }

        try {
            // With the default of Long.MAX_VALUE milliseconds this wait has effectively no limit;
            // a value of 500 gives up after half a second with the message timeout:500, which is
            // then wrapped in an ExceptionResponse below.
            if (!this.latch.await(this.maxWait, TimeUnit.MILLISECONDS)) {
                if (this.response == null) // 还未获得响应
                {
                    throw new Exception("timeout:" + String.valueOf(this.maxWait));
                }
            }
        } catch (Exception e) {
            // Checked again under the lock, so a response set at this moment is not overwritten.
            synchronized (this.latch) {
                if (this.response == null) {
                    this.response = new ExceptionResponse(e);
                }
            }
        }

        synchronized (this.latch) {
            return this.response;
        }
    }

    /// <summary>
    /// 设置异步操作响应的消息通用对象
    /// </summary>
    public void setResponse(Response value) {
        synchronized (this.latch) {
            this.response = value;
        }

        // Opened only after the value is stored, so a waiter released here reads the new response
        // and not null.
        this.latch.countDown();
    }
}
