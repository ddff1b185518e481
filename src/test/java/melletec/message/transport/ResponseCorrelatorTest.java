/*
 * Runs a ResponseCorrelator over a TcpTransport whose peer is a server socket that never accepts
 * and never answers. It checks that a timed-out request yields an ExceptionResponse within two
 * seconds and marks the message as needing a response. It also checks that close completes a
 * still-pending asyncRequest with a ConnectionClosedException.
 */
package melletec.message.transport;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;

import melletec.message.ConnectionClosedException;
import melletec.message.command.ExceptionResponse;
import melletec.message.command.Message;
import melletec.message.command.Response;
import melletec.message.transport.tcp.TcpTransport;

public class ResponseCorrelatorTest {

	@Test
	public void unansweredRequestsEndInExceptionResponses() throws Exception {
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The connect is taken by the listen backlog, so the socket is open but nothing ever
			// reads from it or replies.
			Socket socket = new Socket("127.0.0.1", mute.getLocalPort());
			TcpTransport tcp = new TcpTransport(new URI("tcp://127.0.0.1:" + mute.getLocalPort()), socket);
			tcp.setTransportFormat(new TcpTransportFormat());
			ResponseCorrelator correlator = new ResponseCorrelator(tcp);
			correlator.setObjectHandler(object -> { });
			correlator.setExceptionListener(ex -> { });
			correlator.start();

			Message message = new Message();
			long begin = System.currentTimeMillis();
			// With a 100 ms limit and no reply, request returns an ExceptionResponse instead of
			// throwing or blocking.
			Response timedOut = correlator.request(message, 100);
			assertTrue(timedOut instanceof ExceptionResponse);
			assertTrue(System.currentTimeMillis() - begin < 2000);
			assertTrue(message.isResponseRequired());

			// A close completes what is still pending.
			FutureResponse pending = correlator.asyncRequest(new Message());
			correlator.close();
			pending.setResponseTimeout(2000);
			Response closed = pending.getResponse();
			assertTrue(((ExceptionResponse) closed).getException() instanceof ConnectionClosedException);
		}
	}
}
