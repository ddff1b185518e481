package melletec.message.transport;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * 报文编码解码接口
 *
 */
public interface ITransportFormat {
    /**
     * 编码方法
     *
     * @param object     要序列化的对象
     * @param dataOut    序列化存储数据的缓冲流
     */
    void marshal(Object object, DataOutput dataOut) throws Exception;

    /**
     * 解码方法
     *
     * @param dataIn 数据缓冲
     *
     * @return 解码后的对象
     */
    Object unmarshal(DataInput dataIn) throws Exception;
}
