package melletec.message.transport;

import java.net.URI;

/**
 * 
 * 通信代理的工厂接口
 *
 */
public interface ITransportFactory {
    /**
     * 连接uri服务程序
     *
     * @param location    目标服务地址
     * @param transportFormat 报文编码类
     *
     * @return 传送接口
     */
    ITransport createTransport(URI location, ITransportFormat transportFormat) throws Exception;

    /**
     * 建立复合连接
     *
     * @param transport 基础传输通道
     */
    ITransport compositeConnect(ITransport transport) throws Exception;

    /**
     * 创建传输服务端口
     *
     * @param location           监听的服务地址
     * @param transportFormat 传输报文编码类
     */
    ITransportServer createTransportServer(URI location, ITransportFormat transportFormat) throws Exception;
}
