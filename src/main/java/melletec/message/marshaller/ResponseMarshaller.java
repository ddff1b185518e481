/*
 * Creates and encodes Response commands, adding the correlationId as a four-byte int after the
 * base id and flag.
 */
package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.command.Response;
import melletec.message.transport.TransportFormat;

/**
 * 编码层次的响应的类型。
 * <br>
 */
public class ResponseMarshaller extends BaseObjectMarshaller {

	@Override
	public Object createObject() {
		return new Response();
	}

	@Override
	public byte getObjectType() {
		return Response.DATA_STRUCTURE_TYPE;
	}

	@Override
	public void looseUnmarshal(TransportFormat transFormat, Object o, DataInput dataIn) throws IOException {
		super.looseUnmarshal(transFormat, o, dataIn);
		Response info = (Response) o;
		// This read must come after the base fields. For example, id 7, flag false and correlation
		// 3 are read as 00 00 00 07, then 00, then 00 00 00 03.
		info.setCorrelationId(dataIn.readInt());

	}

	@Override
	public void looseMarshal(TransportFormat transFormat, Object o, DataOutput dataOut) throws IOException {
		Response info = (Response) o;
		super.looseMarshal(transFormat, o, dataOut);

		// Written last, so looseUnmarshal reads it last.
		dataOut.writeInt(info.getCorrelationId());
	}

}
