/*
 * Creates and encodes KeepAliveInfo commands. Each one goes on the wire as the base command id,
 * four bytes, followed by the response-required flag, one byte, with nothing added after it.
 */
package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.command.KeepAliveInfo;
import melletec.message.transport.TransportFormat;

/**
 * 编解码层次保持活性的协议。
 */
public class KeepAliveMarshaller extends BaseObjectMarshaller {

	@Override
	public Object createObject() {
		// Returns a blank command for looseUnmarshal to fill.
		return new KeepAliveInfo();
	}

	@Override
	public byte getObjectType() {
		return KeepAliveInfo.ID_KEEPALIVEINFO;
	}

	@Override
	public void looseUnmarshal(TransportFormat transFormat, Object o, DataInput dataIn) throws IOException {
		// The read order must match the write order: id first, then flag.
		super.looseUnmarshal(transFormat, o, dataIn);
	}

	@Override
	public void looseMarshal(TransportFormat transFormat, Object o, DataOutput dataOut) throws IOException {
		super.looseMarshal(transFormat, o, dataOut);
	}
}
