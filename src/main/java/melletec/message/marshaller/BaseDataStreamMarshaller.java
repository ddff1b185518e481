package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.transport.TransportFormat;

/**
 * 对具体的类型进行编解码，这里是所有解码的基类。
 */
public abstract class BaseDataStreamMarshaller implements IDataStreamMarshaller {

	/**
	 * 获得类型的编码类型数值
	 * @return 类型数值
	 */
	@Override
	public abstract byte getObjectType();

	/**
	 * 创建一个具体的对象
	 * @return 被创建的对象
	 */
	@Override
	public abstract Object createObject();

	/**
	 * 把short类型的数据转为long类型
	 * @param value short类型的数据
	 * @return long类型的数据
	 */
	protected long toLong(short value) {
		// The short is sign-extended into a long, then masked, which reads it as unsigned. For
		// example, (short)-1 becomes 65535.
		long answer = value;
		return answer & 0xFFFF;
	}

	/**
	 * 把int类型的数据转为long类型
	 * @param value int类型的数据
	 * @return long类型的数据
	 */
	protected long toLong(int value) {
		// The same as the short version, for an int: -1 becomes 4294967295.
		long answer = value;
		return answer & 0xFFFFFFFFL;
	}

	/**
	 * 编码。
	 * @param transportFormat 网络编码格式
	 * @param o 编码的对象
	 * @param dataOut 数据输出流
	 * @throws IOException 输入输出的异常
	 */
	@Override
	public void looseMarshal(TransportFormat transportFormat, Object o, DataOutput dataOut) throws IOException {
	}

	/**
	 * 解码。
	 * @param transportFormat 网络编码格式
	 * @param o 解码的对象
	 * @param dataIn 数据输入流
	 * @throws IOException 输入输出的异常
	 */
	@Override
	public void looseUnmarshal(TransportFormat transportFormat, Object o, DataInput dataIn) throws IOException {
	}

	/**
	 * 编码long类型。
	 * @param transportFormat 网络编码格式
	 * @param o the object to marshal.
	 * @param dataOut the output stream.
	 * @throws IOException thrown if an error occurred while marshalling.
	 */
	public void looseMarshalLong(TransportFormat transportFormat, long o, DataOutput dataOut) throws IOException {
		// This always writes 8 bytes; transportFormat is not used here.
		dataOut.writeLong(o);
	}

	/**
	 * 解码long类型。
	 * @param transportFormat 网络编码格式
	 * @param dataIn the input stream.
	 * @return the long value that was unmarshaled.
	 * @throws IOException thrown if an error occurred while unmarshaling.
	 */
	public long looseUnmarshalLong(TransportFormat transportFormat, DataInput dataIn) throws IOException {
		return dataIn.readLong();
	}

	/**
	 * 解码String类型。
	 * @param dataIn the input stream.
	 * @return a String containing the marshaled data.
	 * @throws IOException thrown if an error occurred while unmarshaling.
	 */
	protected String looseUnmarshalString(DataInput dataIn) throws IOException {
		// A leading false means null was written, and no string bytes follow.
		if (dataIn.readBoolean()) {
			return dataIn.readUTF();
		} else {
			return null;
		}
	}

	/**
	 * 编码String类型。
	 * @param value the string to marshal.
	 * @param dataOut the output stream.
	 * @throws IOException thrown if an error occurred while marshalling.
	 */
	protected void looseMarshalString(String value, DataOutput dataOut) throws IOException {
		// The presence flag comes first, then modified UTF-8 behind a 2-byte length. writeUTF
		// throws UTFDataFormatException when the encoded form is longer than 65535 bytes.
		dataOut.writeBoolean(value != null);
		if (value != null) {
			dataOut.writeUTF(value);
		}
	}

}
