/*
 * Tests WebServiceProxy, WebServiceParser, ServiceCalls and WSResult against an in-process HTTP
 * server on loopback, whose handle method plays a SOAP service from WSDL and xsd resources. Static
 * fields record the number of WSDL fetches and the last SOAP body and SOAPAction. The tests read
 * them to check caching and the exact envelopes the proxy builds. Parsing tests check namespaces,
 * ports, operations, headers and the schema tree. Call tests check answers, faults, argument
 * count, escaping and the depth cap on nested elements.
 */
package melletec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import melletec.util.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Loopback peer: GET serves Echo.wsdl (EchoX?wsdl serves EchoX.wsdl) and its xsd files, POST answers echo (arg0/userToken,
 * "boom" gives a fault), query (a WSResult whose resultVal is the item's name@lang) and ping (an empty response).
 */
public class WebServiceProxyTest {
	private static final String NS = "http://ws.test/";
	private static HttpServer server;
	private static String base;
	private static String wsdl;
	/**
	 * Only ?wsdl GETs are counted, so xsd fetches do not disturb the cache checks that compare
	 * this count before and after parsing.
	 */
	private static final AtomicInteger wsdlGets = new AtomicInteger();
	/**
	 * These are volatile because the server's handler thread writes them and the test thread reads
	 * them after each call.
	 */
	private static volatile String lastRequest;
	private static volatile String lastAction;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
		wsdl = base + "Echo?wsdl";
		server.createContext("/ws/Echo", WebServiceProxyTest::handle);
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String read(InputStream in) {
		// The \A delimiter makes next return the whole stream as one token; an empty stream gives
		// "".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		int status = 200;
		String out;
		String query = ex.getRequestURI().getQuery();
		if ("GET".equals(ex.getRequestMethod())) {
			if ("wsdl".equals(query)) {
				wsdlGets.incrementAndGet();
				// The path minus its first four characters names the resource: /ws/EchoImport
				// loads EchoImport.wsdl. ADDRESS is replaced by this server's Echo URL, so every
				// WSDL's endpoint points back here.
				out = read(WebServiceProxyTest.class.getResourceAsStream(ex.getRequestURI().getPath().substring(4) + ".wsdl")).replace("ADDRESS", base + "Echo");
			} else {
				// Any other GET takes the resource name from the query string, minus its first
				// four characters.
				out = read(WebServiceProxyTest.class.getResourceAsStream(query.substring(4)));
			}
		} else {
			lastRequest = read(ex.getRequestBody());
			lastAction = ex.getRequestHeaders().getFirst("SOAPAction");
			try {
				Document doc = DocumentHelper.parseText(lastRequest);
				// The operation is the first child of Body, found by local name so any namespace
				// prefix works.
				Element op = (Element) doc.selectSingleNode("//*[local-name()='Body']/*");
				Element arg = op.element("arg0");
				if (op.getName().equals("ping")) {
					out = "<ns2:pingResponse xmlns:ns2=\"" + NS + "\"/>";
				} else if (op.getName().equals("query")) {
					out = "<ns2:queryResponse xmlns:ns2=\"" + NS + "\"><return><errorCode>0</errorCode><errorString/><resultVal>" + arg.elementText("name") + "@"
							+ arg.attributeValue("lang") + "</resultVal></return></ns2:queryResponse>";
				} else if (arg.getText().equals("boom")) {
					// A 500 status with a Fault body; the proxy is expected to throw with the
					// faultstring as its message.
					status = 500;
					out = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>boom refused</faultstring></soap:Fault>";
				} else {
					Node token = doc.selectSingleNode("//*[local-name()='userToken']");
					// The echoed arg/token text is escaped before being placed in XML. A request
					// with no userToken gives text ending in a slash, such as x/ in the batch
					// test.
					out = "<ns2:echoResponse xmlns:ns2=\"" + NS + "\"><return>" + XmlUtil.escapeXml(arg.getText() + "/" + (token == null ? "" : token.getText())) + "</return></ns2:echoResponse>";
				}
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			// Every POST answer, the fault included, is wrapped in the same SOAP envelope.
			out = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + out + "</soap:Body></soap:Envelope>";
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * A linear search by name that returns null when no child matches.
	 */
	private static SchemaNode child(SchemaNode node, String name) {
		for (SchemaNode item : node.nodes) {
			if (item.name.equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void parseDescribesServiceAndCaches() throws Exception {
		// The cache is emptied first so the fetch count below depends only on this test's calls.
		WebServiceProxy.clearServiceCache();
		int gets = wsdlGets.get();
		WebServiceDescription desc = WebServiceProxy.parseWebServiceWsdl(wsdl);
		assertEquals(NS, desc.targetNamespace);
		assertEquals("EchoPort", desc.ports.get(0).name);
		assertEquals(base + "Echo", desc.ports.get(0).location);
		assertEquals(3, desc.ports.get(0).operations.size());

		WebServiceOperation echo = desc.getOpeartion("echo");
		assertEquals("urn:echo", echo.soapAction);
		assertEquals("echo", echo.inMessage.name);
		assertEquals(NS, echo.inMessage.targetNamespace);
		assertEquals("string", child(echo.inMessage, "arg0").dataType);
		WebServiceHeader header = echo.inMessage.headers.get(0);
		assertEquals("UserAuthHeader", header.name);
		assertEquals("http://ws.test/auth", header.targetNamespace);
		assertEquals("string", child(header, "userToken").dataType);

		WebServiceOperation query = desc.getOpeartion("query");
		// The query operation declares no SOAP action, which parses as an empty string rather than
		// null.
		assertEquals("", query.soapAction);
		SchemaNode item = child(query.inMessage, "arg0");
		assertEquals("item", item.dataType);
		// lang, which the request formats write as an attribute of arg0, has nodeType 1.
		assertEquals(1, child(item, "lang").nodeType);
		assertEquals("string", child(child(item, "child"), "name").dataType);
		assertEquals("queryResponse", query.outMessage.name);
		assertEquals("int", child(child(query.outMessage, "return"), "errorCode").dataType);

		// A second parse returns the same object without another fetch. removeServiceCache and
		// clearServiceCache each force a fresh fetch, so three fetches occur in total.
		assertSame(desc, WebServiceProxy.parseWebServiceWsdl(wsdl));
		assertEquals(gets + 1, wsdlGets.get());
		WebServiceProxy.removeServiceCache(wsdl);
		WebServiceDescription again = WebServiceProxy.parseWebServiceWsdl(wsdl);
		assertNotSame(desc, again);
		WebServiceProxy.clearServiceCache();
		assertNotSame(again, WebServiceProxy.parseWebServiceWsdl(wsdl));
		assertEquals(gets + 3, wsdlGets.get());

		// For a WSDL the server cannot supply, parseWebServiceWsdl returns null, while the parser
		// itself throws with the checked message.
		assertNull(WebServiceProxy.parseWebServiceWsdl(base + "None?wsdl"));
		try {
			new WebServiceParser().parseWsdl(base + "None");
			fail();
		} catch (Exception ex) {
			assertEquals("无效的服务-" + base + "None", ex.getMessage());
		}
	}

	@Test
	public void parseFollowsWsdlImportWithQuery() throws Exception {
		WebServiceDescription desc = new WebServiceParser().parseWsdl(base + "EchoImport?wsdl");
		assertEquals("echo", desc.getOpeartion("echo").inMessage.name);
	}

	/**
	 * The timeout turns endless following of mutually importing schemas into a failure instead of
	 * a hang.
	 */
	@Test(timeout = 10000)
	public void parseStopsAtSchemasImportingEachOther() throws Exception {
		WebServiceDescription desc = new WebServiceParser().parseWsdl(base + "EchoCycle?wsdl");
		assertEquals("string", child(desc.getOpeartion("echo").inMessage, "arg0").dataType);
	}

	@Test
	public void sampleSoapFormats() throws Exception {
		WebServiceDescription desc = WebServiceProxy.parseWebServiceWsdl(wsdl);
		String request = desc.getRequestSoapFormat("echo");
		// The header element carries its own namespace, and leaf placeholders are the schema type
		// names.
		assertTrue(request, request.contains("<soap:Header>\n<UserAuthHeader xmlns=\"http://ws.test/auth\"><userToken>string</userToken></UserAuthHeader></soap:Header>"));
		assertTrue(request, request.contains("<soap:Body>\n<echo xmlns=\"" + NS + "\"><arg0 xmlns=\"\">string</arg0></echo></soap:Body>"));
		// lang becomes an attribute and name a child element, each child element given an empty
		// namespace.
		assertTrue(desc.getRequestSoapFormat("query").contains("<arg0 xmlns=\"\" lang=\"string\"><name xmlns=\"\">string</name>"));
		String response = desc.getResponseSoapFormat("echo");
		assertTrue(response, response.contains("<soap:Body>\n<echoResponse xmlns=\"" + NS + "\"><return xmlns=\"\">string</return></echoResponse></soap:Body>"));
		try {
			desc.getResponseSoapFormat("nothing");
			fail();
		} catch (Exception ex) {
			assertEquals("找不到服务方法nothing!", ex.getMessage());
		}
	}

	@Test
	public void callServiceSendsAndReadsAnswer() throws Exception {
		// The third argument is the header XML and the rest are operation arguments; the server
		// answers arg/token, giving hi/tok.
		assertEquals("hi/tok", WebServiceProxy.callService(wsdl, "echo", "<UserAuthHeader><userToken>tok</userToken></UserAuthHeader>", "hi"));
		// The operation's soapAction from the WSDL is sent as the SOAPAction header.
		assertEquals("urn:echo", lastAction);
		// For a complex answer the proxy returns the response element's XML itself rather than a
		// text value.
		String xml = WebServiceProxy.callService(wsdl, "query", null, "<item lang=\"zh\"><name>a</name></item>");
		assertTrue(xml, xml.startsWith("<ns2:queryResponse") && xml.contains("<resultVal>a@zh</resultVal>"));
		try {
			WebServiceProxy.callService(wsdl, "echo", null, "boom");
			fail();
		} catch (Exception ex) {
			assertEquals("boom refused", ex.getMessage());
		}
		try {
			// echo needs one argument, so calling it with none fails before any request is sent.
			WebServiceProxy.callService(wsdl, "echo", null);
			fail();
		} catch (Exception ex) {
			assertEquals("没有提供足够的方法参数!", ex.getMessage());
		}
	}

	@Test
	public void callServiceWithoutOutputParameters() throws Exception {
		// ping returns no value; the server's self-closed element comes back written with separate
		// opening and closing tags.
		assertEquals("<ns2:pingResponse xmlns:ns2=\"" + NS + "\"></ns2:pingResponse>", WebServiceProxy.callService(wsdl, "ping", null));
	}

	@Test
	public void wsResultFromCallResult() throws Exception {
		WSResult result = WebServiceProxy.getWSResultByXml(WebServiceProxy.callService(wsdl, "query", null, "<item lang=\"en\"><name>b</name></item>"));
		assertEquals(0, result.getErrorCode());
		assertEquals("b@en", result.getResultVal());
	}

	@Test
	public void serviceCallsBatch() throws Exception {
		ServiceCalls calls = new ServiceCalls();
		calls.loadXml("<ServiceCalls><ServiceCall><MethodName>echo</MethodName><Arguments><Argument>x</Argument></Arguments></ServiceCall>"
				+ "<ServiceCall><MethodName>echo</MethodName><Arguments><Argument>y</Argument></Arguments></ServiceCall></ServiceCalls>");
		assertEquals(2, calls.getCount());
		for (int i = 0; i < calls.getCount(); i++) {
			ServiceCall call = calls.get(i);
			WSResult result = new WSResult();
			// Each call's first argument goes to echo, and the answer is stored on the call as a
			// WSResult.
			result.setResultVal(WebServiceProxy.callService(wsdl, call.getMethodName(), null, (String) call.getArguments()[0]));
			call.setResult(result);
		}
		// getResult wraps each call's WSResult XML, escaped as text, in a Result element under
		// Results.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Results>"
				+ "<Result>&lt;Result&gt;&lt;errorCode&gt;0&lt;/errorCode&gt;&lt;resultVal&gt;x/&lt;/resultVal&gt;&lt;errorString&gt;&lt;/errorString&gt;&lt;/Result&gt;</Result>"
				+ "<Result>&lt;Result&gt;&lt;errorCode&gt;0&lt;/errorCode&gt;&lt;resultVal&gt;y/&lt;/resultVal&gt;&lt;errorString&gt;&lt;/errorString&gt;&lt;/Result&gt;</Result>"
				+ "</Results>", calls.getResult());

		ServiceCalls bad = new ServiceCalls();
		// Malformed batch XML loads zero calls instead of throwing.
		bad.loadXml("<ServiceCalls><ServiceCall>");
		assertEquals(0, bad.getCount());
	}

	@Test
	public void wsResultToXmlEscapes() {
		WSResult result = new WSResult();
		result.setErrorCode(5);
		result.setErrorString("a<b");
		result.setResultVal("\"x\" & 'y'");
		// toXML escapes all five XML special characters in the string fields.
		assertEquals("<WSResult><errorCode>5</errorCode><errorString>a&lt;b</errorString><resultVal>&quot;x&quot; &amp; &apos;y&apos;</resultVal></WSResult>", result.toXML());
	}

	@Test
	public void envelopeNamespacesFormsAndAttributes() throws Exception {
		// The header element name is matched case-insensitively and written as declared with its
		// namespace. Other, which the WSDL does not declare, is dropped, and the argument text is
		// escaped.
		WebServiceProxy.callService(wsdl, "echo", "<userauthheader><userToken>t&amp;1</userToken></userauthheader><Other>dropped</Other>", "a<b");
		assertTrue(lastRequest, lastRequest.contains("<soap:Header>\n<UserAuthHeader xmlns=\"http://ws.test/auth\"><userToken>t&amp;1</userToken></UserAuthHeader></soap:Header>"));
		assertTrue(lastRequest, lastRequest.contains("<echo xmlns=\"" + NS + "\">\n<arg0 xmlns=\"\">a&lt;b</arg0></echo>"));

		// The undeclared unknown element is dropped, while the declared nested child keeps its
		// lang attribute.
		WebServiceProxy.callService(wsdl, "query", null, "<item lang=\"zh\"><name>a</name><unknown/><child lang=\"en\"><name>b</name></child></item>");
		assertTrue(lastRequest, lastRequest.contains(
				"<arg0 xmlns=\"\" lang=\"zh\"><name xmlns=\"\">a</name><child xmlns=\"\" lang=\"en\"><name xmlns=\"\">b</name></child></arg0>"));
	}

	/**
	 * Counts child levels below the item until a node has no children list.
	 */
	private static int depth(SchemaNode item) {
		int depth = 0;
		while (item.nodes != null) {
			item = child(item, "child");
			depth++;
		}
		return depth;
	}

	@Test
	public void parseElementDepthCap() throws Exception {
		WebServiceParser parser = new WebServiceParser();
		// By default five child levels are parsed. With a cap of 2, the second child under arg0
		// keeps its name and type but is not expanded further.
		assertEquals(5, depth(child(parser.parseWsdl(wsdl).getOpeartion("query").inMessage, "arg0")));
		parser.setParseDeepLevel(2);
		SchemaNode capped = child(child(child(parser.parseWsdl(wsdl).getOpeartion("query").inMessage, "arg0"), "child"), "child");
		assertEquals("child", capped.name);
		assertEquals("item", capped.dataType);
		assertNull(capped.nodes);
	}
}
