/*
 * Creates and encodes ConnectionInfo commands. Their wire form is only what BaseObjectMarshaller
 * writes: the command id as a four-byte int, then the response-required flag as one byte, five
 * bytes in total.
 */
package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.command.ConnectionInfo;
import melletec.message.transport.TransportFormat;

/**
 * 连接用的编码
 */
public class ConnectionInfoMarshaller extends BaseObjectMarshaller {

	@Override
	public Object createObject() {
		// Returns a blank command, which looseUnmarshal then fills from the stream.
		return new ConnectionInfo();
	}

	@Override
	public byte getObjectType() {
		return ConnectionInfo.ID_CONNECTIONINFO;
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
