/*
 * Runs connection servers and clients made by ConnectionFactory against each other on a loopback
 * port. It covers accepting, message exchange in both directions, request/response correlation,
 * shutdown from either end, inactivity monitoring, start timeouts, and how URI options shape the
 * transport chain. setUp registers a fresh tcp transport factory and picks a free port for every
 * test. The server and client helpers start their endpoints and push a close action onto toClose,
 * which tearDown runs newest first, ignoring failures. Server-side connections arrive through the
 * accepted queue, which nextAccepted polls with a five-second limit.
 */
package melletec.message;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import melletec.message.command.ICommand;
import melletec.message.command.Message;
import melletec.message.command.Response;
import melletec.message.transport.ITransport;
import melletec.message.transport.ITransportServer;
import melletec.message.transport.InactivityMonitor;
import melletec.message.transport.LoggingTransport;
import melletec.message.transport.TcpTransportFormat;
import melletec.message.transport.TransportFactory;
import melletec.message.transport.TransportFilter;
import melletec.message.transport.tcp.TcpTransportFactory;

/**
 * The jobs of a server and its clients on 127.0.0.1.
 */
public class ConnectionTest {
	/**
	 * Close actions are kept in creation order; because servers are created before their clients,
	 * closing in reverse shuts clients down before the server they are connected to.
	 */
	private final List<AutoCloseable> toClose = new ArrayList<AutoCloseable>();
	private final BlockingQueue<IConnection> accepted = new LinkedBlockingQueue<IConnection>();
	private int port;
	private ConnectionFactory factory;

	@Before
	public void setUp() throws Exception {
		// URI options stay set on the shared tcp factory, so each test starts from a fresh one.
		TransportFactory.registerTransportFactory("tcp", new TcpTransportFactory());
		// A socket bound to port 0 and closed at once yields a port number that each test then
		// binds itself.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		factory = new ConnectionFactory("tcp://127.0.0.1:" + port);
		// The request timeout is the wait limit for start and request; some tests lower it to make
		// a failure come quickly.
		factory.setRequestTimeout(5000);
	}

	@After
	public void tearDown() {
		// Each close is tried even if an earlier one threw, so one broken endpoint cannot leave
		// the others open for the next test.
		for (int i = toClose.size() - 1; i >= 0; i--) {
			try {
				toClose.get(i).close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * A zero initial delay starts inactivity checking as soon as the link is up, so short
	 * durations such as 150 ms take effect within the tests' waits.
	 */
	private TcpTransportFormat format(long maxInactivityDuration) {
		TcpTransportFormat format = new TcpTransportFormat();
		format.setMaxInactivityDuration(maxInactivityDuration);
		format.setMaxInactivityDurationInitialDelay(0);
		return format;
	}

	private IConnectionServer server(TcpTransportFormat format) throws Exception {
		IConnectionServer server = factory.createConnectionServer(format);
		// Every connection the server hands over is queued, in the order the listener receives
		// them.
		server.setConnectionListener(accepted::add);
		toClose.add(server::close);
		server.start();
		return server;
	}

	private IConnection client(TcpTransportFormat format) throws Exception {
		IConnection client = factory.createConnection(format);
		toClose.add(client::close);
		client.start();
		return client;
	}

	private IConnection nextAccepted() throws InterruptedException {
		// A null after five seconds means the server never handed a connection to its listener;
		// the assertion turns that into a clear failure.
		IConnection connection = accepted.poll(5, TimeUnit.SECONDS);
		assertNotNull("no connection reached the server's listener", connection);
		return connection;
	}

	private static Message message(String text) {
		Message message = new Message();
		message.setCommandText(text);
		return message;
	}

	@Test
	public void serverHandsEachStartedClientToItsListener() throws Exception {
		// Two started clients must produce two accepted connections, each already started on the
		// server side.
		server(new TcpTransportFormat());
		IConnection first = client(new TcpTransportFormat());
		IConnection second = client(new TcpTransportFormat());
		assertTrue(first.isStarted() && second.isStarted());
		assertTrue(nextAccepted().isStarted());
		assertTrue(nextAccepted().isStarted());
	}

	@Test
	public void acceptedConnectionsKnowTheClientsHost() throws Exception {
		server(new TcpTransportFormat());
		client(new TcpTransportFormat());
		// The accepted connection's connect URI holds the client's address, not the server's.
		assertEquals("127.0.0.1", nextAccepted().getConnectUri().getHost());
	}

	@Test
	public void clientDroppingBeforeItsHandshakeLeavesTheServerAccepting() throws Exception {
		// The server is built while the timeout is one second. A raw socket then connects and
		// closes without any handshake. A proper client started under the restored five seconds
		// must still succeed, proving the dropped socket did not stop accepting.
		factory.setRequestTimeout(1000);
		server(new TcpTransportFormat());
		new Socket("127.0.0.1", port).close();
		factory.setRequestTimeout(5000);
		assertTrue(client(new TcpTransportFormat()).isStarted());
	}

	@Test
	public void failedHandlingWithoutExceptionListenerLeavesAcceptGoingOn() throws Exception {
		// This test goes below ConnectionFactory to a bare transport server with no exception
		// listener set.
		ITransportServer server = new TcpTransportFactory().createTransportServer(new URI("tcp://127.0.0.1:" + port),
				new TcpTransportFormat());
		toClose.add(server::close);
		BlockingQueue<ITransport> handed = new LinkedBlockingQueue<ITransport>();
		// Each transport is recorded before the listener throws, so every accept ends in a
		// handling failure.
		server.setTransportListener(transport -> {
			handed.add(transport);
			throw new IOException("refused");
		});
		server.start();
		new Socket("127.0.0.1", port).close();
		new Socket("127.0.0.1", port).close();
		assertNotNull(handed.poll(5, TimeUnit.SECONDS));
		// A second transport arriving proves the accept loop continued after the first failure.
		assertNotNull("accepting ended after the first failure", handed.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void onewayMessagesTravelBothWays() throws Exception {
		server(new TcpTransportFormat());
		IConnection client = client(new TcpTransportFormat());
		IConnection serverSide = nextAccepted();
		BlockingQueue<ICommand> atServer = new LinkedBlockingQueue<ICommand>();
		BlockingQueue<ICommand> atClient = new LinkedBlockingQueue<ICommand>();
		serverSide.setMessageListener(atServer::add);
		client.setMessageListener(atClient::add);

		client.oneway(message("ping"));
		ICommand received = atServer.poll(5, TimeUnit.SECONDS);
		assertEquals("ping", received.getCommandText());
		// oneway sends the message without asking for an answer, so the receiver sees
		// isResponseRequired false.
		assertFalse(received.isResponseRequired());

		serverSide.oneway(message("pong"));
		assertEquals("pong", atClient.poll(5, TimeUnit.SECONDS).getCommandText());
	}

	@Test
	public void requestGetsResponseCorrelatedToItsCommandId() throws Exception {
		server(new TcpTransportFormat());
		IConnection client = client(new TcpTransportFormat());
		BlockingQueue<ICommand> atServer = new LinkedBlockingQueue<ICommand>();
		// The server side's listener only collects what it receives; the client's request still
		// returns a Response.
		nextAccepted().setMessageListener(atServer::add);

		Message request = message("question");
		Response response = client.request(request);
		// The command id read from the request after the call equals the response's correlation
		// id, which is how a response is matched to its request.
		assertEquals(request.getCommandId(), response.getCorrelationId());
		assertTrue(atServer.poll(5, TimeUnit.SECONDS).isResponseRequired());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void clientCloseShutsItsServerSideAndServerCloseTheRest() throws Exception {
		IConnectionServer server = server(new TcpTransportFormat());
		IConnection first = client(new TcpTransportFormat());
		IConnection firstServerSide = nextAccepted();
		IConnection second = client(new TcpTransportFormat());
		IConnection secondServerSide = nextAccepted();
		CountDownLatch firstShutdown = new CountDownLatch(1);
		CountDownLatch secondShutdown = new CountDownLatch(1);
		firstServerSide.setShutdownListener(firstShutdown::countDown);
		second.setShutdownListener(secondShutdown::countDown);
		// Reflection reads ConnectionServer's private connections list. The assertions below show
		// it is the live list the server updates as connections come and go.
		Field field = ConnectionServer.class.getDeclaredField("connections");
		field.setAccessible(true);
		List<IConnection> list = (List<IConnection>) field.get(server);
		assertEquals(2, list.size());

		first.close();
		// Closing the client must reach the matching server-side connection and fire its shutdown
		// listener.
		assertTrue("server side got no ShutdownInfo", firstShutdown.await(5, TimeUnit.SECONDS));
		// Removal from the list can happen after the shutdown listener fires, so the list is
		// polled every 10 ms for up to five seconds.
		long deadline = System.currentTimeMillis() + 5000;
		while (list.contains(firstServerSide) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertFalse(firstServerSide.isStarted());
		assertEquals(1, list.size());
		assertSame(secondServerSide, list.get(0));

		// Closing the server stops the remaining server-side connection, empties the list and
		// notifies the remote client. Binding the same port afterwards proves the listening socket
		// was released.
		server.close();
		assertFalse(secondServerSide.isStarted());
		assertTrue(list.isEmpty());
		assertTrue("client got no ShutdownInfo", secondShutdown.await(5, TimeUnit.SECONDS));
		new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	public void closeClosesTheTransportWhenTheShutdownNoticeFails() throws Exception {
		List<String> calls = new ArrayList<String>();
		// The proxy records every transport call and throws from oneway, modelling a broken link
		// at the moment the close notice is sent. close must still reach the transport's own
		// close.
		ITransport failed = (ITransport) Proxy.newProxyInstance(ITransport.class.getClassLoader(),
				new Class<?>[] { ITransport.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					if (method.getName().equals("oneway")) {
						throw new IOException("Broken pipe");
					}
					return null;
				});
		// A Connection built directly on the failing transport, with no server involved.
		new Connection(new URI("tcp://127.0.0.1:" + port), failed).close();
		assertTrue(calls.toString(), calls.contains("close"));
	}

	@Test
	public void idleLinkStaysOpenOverSeveralInactivityDurations() throws Exception {
		BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
		server(format(150));
		IConnection client = client(format(150));
		client.setExceptionListener(errors::add);
		nextAccepted().setExceptionListener(errors::add);

		// 900 ms is six inactivity durations of 150 ms. No error means keep-alives kept both ends
		// satisfied, and a request afterwards must still get a response.
		Thread.sleep(900);
		assertTrue(errors.toString(), errors.isEmpty());
		assertNotNull(client.request(message("still there")));
	}

	@Test
	public void silentPeerIsReportedToTheExceptionListener() throws Exception {
		// The server side sends no keep-alives, so after the handshake nothing reaches the client.
		server(format(0));
		IConnection client = client(format(150));
		BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
		client.setExceptionListener(errors::add);

		// Within five seconds the client's inactivity check must report an IOException to its
		// exception listener.
		Exception error = errors.poll(5, TimeUnit.SECONDS);
		assertTrue(String.valueOf(error), error instanceof IOException);
	}

	@Test
	public void startFailsWithinRequestTimeoutWhenPeerNeverAnswers() throws Exception {
		// This socket listens but is never accepted from, so a TCP connect succeeds while no
		// handshake reply ever comes.
		ServerSocket mute = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		toClose.add(mute);
		factory.setRequestTimeout(300);
		IConnection client = factory.createConnection(new TcpTransportFormat());
		long begin = System.currentTimeMillis();
		try {
			// start must end in ConnectionClosedException; with a 300 ms timeout it has to fail
			// well inside three seconds.
			client.start();
			fail("start() succeeded without a peer");
		} catch (ConnectionClosedException expected) {
		}
		assertTrue(System.currentTimeMillis() - begin < 3000);
	}

	/**
	 * hasLayer walks from the connection's transport through each TransportFilter's next layer. It
	 * returns true on the first instance of layer; the innermost transport, which is not a filter,
	 * is never tested.
	 */
	private static boolean hasLayer(IConnection connection, Class<?> layer) {
		ITransport transport = ((Connection) connection).getTransport();
		while (transport instanceof TransportFilter) {
			if (layer.isInstance(transport)) {
				return true;
			}
			transport = ((TransportFilter) transport).getNext();
		}
		return false;
	}

	@Test
	public void uriOptionsReachTheFactoryAndUnknownSchemesFail() throws Exception {
		// A bare listener with backlog 5 gives the connections created below an address to reach.
		// They are never started, and their transports are closed in tearDown.
		ServerSocket listener = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		toClose.add(listener);
		IConnection plain = factory.createConnection(new TcpTransportFormat());
		toClose.add(((Connection) plain).getTransport()::close);
		// Without options the chain includes an InactivityMonitor and no LoggingTransport.
		assertTrue(hasLayer(plain, InactivityMonitor.class));
		assertFalse(hasLayer(plain, LoggingTransport.class));

		// The URI options reverse both defaults: useLogging adds a LoggingTransport and
		// useInactivityMonitor=false removes the monitor.
		String uri = "tcp://127.0.0.1:" + port + "?useLogging=true&useInactivityMonitor=false&timeout=5000";
		IConnection optioned = new ConnectionFactory(uri).createConnection(new TcpTransportFormat());
		toClose.add(((Connection) optioned).getTransport()::close);
		assertFalse(hasLayer(optioned, InactivityMonitor.class));
		assertTrue(hasLayer(optioned, LoggingTransport.class));

		try {
			// A scheme with no registered factory fails when the connection is created, with the
			// message checked below.
			new ConnectionFactory("nosuch://127.0.0.1:" + port).createConnection(new TcpTransportFormat());
			fail("unknown scheme accepted");
		} catch (Exception expected) {
			assertEquals("Error creating transport.", expected.getMessage());
		}
	}
}
