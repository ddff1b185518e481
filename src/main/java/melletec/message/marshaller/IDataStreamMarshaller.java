package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.transport.TransportFormat;

/**
 * 对具体的命令进行编码、解码、并且创建用的接口类。
 */
public interface IDataStreamMarshaller {

	/**
	 * 获得类型的编码类型数值
	 * @return 类型数值
	 */
	public byte getObjectType();

	/**
	 * 创建网络对象
	 * @return 返回被创建的对象
	 */
	public Object createObject();

    /**
     * 编码。
     * @param transportFormat 网络编码格式
     * @param o 编码的对象
     * @param dataOut 数据输出流
     * @throws IOException 输入输出的异常
     */
	public void looseMarshal(TransportFormat transportFormat, Object o, DataOutput dataOut) throws IOException;

	/**
	 * 解码。
	 * @param transportFormat 网络编码格式
	 * @param o 解码的对象
	 * @param dataIn 数据输入流
	 * @throws IOException 输入输出的异常
	 */
	public void looseUnmarshal(TransportFormat transportFormat, Object o, DataInput dataIn) throws IOException;

}
