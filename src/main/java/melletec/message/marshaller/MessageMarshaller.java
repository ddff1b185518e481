/*
 * Creates and encodes Message commands. After the base id and response-required flag, it writes
 * the command text as a presence boolean followed by a modified UTF-8 string.
 */
package melletec.message.marshaller;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import melletec.message.command.Message;
import melletec.message.transport.TransportFormat;

/**
 * 编码层次的消息类型。
 */
public class MessageMarshaller extends BaseObjectMarshaller {

	@Override
	public Object createObject() {
		return new Message();
	}

	@Override
	public byte getObjectType() {
		return Message.DATA_STRUCTURE_TYPE;
	}

	@Override
	public void looseUnmarshal(TransportFormat transFormat, Object o, DataInput dataIn) throws IOException {
		super.looseUnmarshal(transFormat, o, dataIn);
		Message info = (Message) o;
		// Null is returned only when the presence flag reads false, and this marshaller's own
		// writes never produce that.
		info.setCommandText(looseUnmarshalString(dataIn));
	}

	@Override
	public void looseMarshal(TransportFormat transFormat, Object o, DataOutput dataOut) throws IOException {
		super.looseMarshal(transFormat, o, dataOut);
		Message info = (Message) o;
		// Null text is sent as the empty string, so a null becomes "" after a round trip. writeUTF
		// throws UTFDataFormatException if the encoded text exceeds 65535 bytes.
		looseMarshalString(info.getCommandText() != null ? info.getCommandText() : "", dataOut);
	}

}
