/*
 * Creates and encodes TransFormatInfo commands, writing only the base command id and
 * response-required flag, five bytes in total.
 */
package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.command.CommandTypes;
import melletec.message.command.TransFormatInfo;
import melletec.message.transport.TransportFormat;

/**
 * 是编码层的网络格式信息
 */
public class TransFormatInfoMarshaller extends BaseObjectMarshaller {

	@Override
	public Object createObject() {
		return new TransFormatInfo();
	}

	@Override
	public byte getObjectType() {
		// Takes the code straight from CommandTypes, whereas the other marshallers read it from a
		// constant on the command class.
		return CommandTypes.TRANSFORMAT_INFO;
	}

	@Override
	public void looseUnmarshal(TransportFormat transFormat, Object o, DataInput dataIn) throws IOException {
		// Reads the id and then the flag, in the same order that looseMarshal writes them.
		super.looseUnmarshal(transFormat, o, dataIn);
	}

	@Override
	public void looseMarshal(TransportFormat transFormat, Object o, DataOutput dataOut) throws IOException {
		super.looseMarshal(transFormat, o, dataOut);
	}

}
