/*
 * Marshals each command type through one TcpTransportFormat and unmarshals it again. It checks
 * that every frame starts with a four-byte length equal to the remaining byte count, and that
 * class, type, id, response flag, message text and correlation id all survive. The message text
 * includes non-ASCII characters and the correlation id is negative.
 */
package melletec.message.transport;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import melletec.message.command.BaseCommand;
import melletec.message.command.ConnectionInfo;
import melletec.message.command.ICommand;
import melletec.message.command.KeepAliveInfo;
import melletec.message.command.Message;
import melletec.message.command.Response;
import melletec.message.command.ShutdownInfo;
import melletec.message.command.TransFormatInfo;

public class TcpTransportFormatTest {

	@Test
	public void everyCommandTypeSurvivesMarshalAndUnmarshal() throws Exception {
		Message message = new Message();
		message.setCommandText("héllo, 世界");
		Response response = new Response();
		response.setCorrelationId(-7);
		BaseCommand[] commands = { new TransFormatInfo(), new ConnectionInfo(), new KeepAliveInfo(),
				new ShutdownInfo(), message, response };
		// One format for all: its buffer is restarted for every frame.
		TcpTransportFormat format = new TcpTransportFormat();
		int id = 40;
		for (BaseCommand sent : commands) {
			// Ids run from 41 to 46, and the response flag is true for even ids, so it alternates
			// false, true, false across the commands.
			sent.setCommandId(++id);
			sent.setResponseRequired(id % 2 == 0);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			format.marshal(sent, new DataOutputStream(bytes));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			assertEquals("length prefix", bytes.size() - 4, in.readInt());

			// The DataInputStream wraps a ByteArrayInputStream whose mark defaults to position 0,
			// so reset rewinds past the length just read and unmarshal reads the whole frame
			// itself.
			in.reset();
			ICommand got = (ICommand) format.unmarshal(in);
			// No bytes remain, so unmarshal consumed exactly one frame, length prefix included.
			assertEquals(0, in.available());
			assertSame(sent.getClass(), got.getClass());
			assertEquals(sent.getCommandType(), got.getCommandType());
			assertEquals(id, got.getCommandId());
			assertEquals(sent.isResponseRequired(), got.isResponseRequired());
			if (got.isMessage()) {
				assertEquals("héllo, 世界", got.getCommandText());
			}
			if (got.isResponse()) {
				assertEquals(-7, ((Response) got).getCorrelationId());
			}
		}
	}
}
