package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.command.BaseCommand;
import melletec.message.transport.TransportFormat;

/**
 * 编码，解码对象对象的基类。这里可以把ICommand对象进行编码，解码。
 */
public abstract class BaseObjectMarshaller extends BaseDataStreamMarshaller {

	/**
	 * 解码。
	 * @param transportFormat 网络编码格式
	 * @param o 解码的对象
	 * @param dataIn 数据输入流
	 * @throws IOException 输入输出的异常
	 */
	@Override
	public void looseUnmarshal(TransportFormat transportFormat, Object o, DataInput dataIn) throws IOException {
		super.looseUnmarshal(transportFormat, o, dataIn);
		BaseCommand info = (BaseCommand) o;
		// This must read in the same order looseMarshal writes: a 4-byte command id, then the
		// response-required flag. Subclass fields come after.
		info.setCommandId(dataIn.readInt());
		info.setResponseRequired(dataIn.readBoolean());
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
		// The cast comes first, so an object that is not a BaseCommand fails before any byte is
		// written.
		BaseCommand info = (BaseCommand) o;
		super.looseMarshal(transportFormat, o, dataOut);
		dataOut.writeInt(info.getCommandId());
		dataOut.writeBoolean(info.isResponseRequired());
	}
}
