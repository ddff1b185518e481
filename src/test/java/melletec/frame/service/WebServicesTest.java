package melletec.frame.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import melletec.frame.TestContext;

import org.apache.cxf.BusFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application as web.xml starts it, on a free loopback port: SOAP and REST published, behind the licence check.
 */
public class WebServicesTest {
    private static Server server;
    private static String base;

    /**
     * These operations are expected in the WSDL; the REST check reuses the same names as paths
     * under rest/BaseService.
     */
    private static final String[] SOAP_METHODS = { "commonXmlQuery", "commonQueryForPage", "commonObjInsert", "commonObjsInsert", "commonObjUpdateByPk", "commonObjsUpdateByPk",
            "commonObjUpdateByCondition", "commonObjsUpdateByCondition", "commonObjDelete", "commonObjDeleteByCondition", "commonObjsDeleteByCondition" };

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back from the first
        // connector once the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Giving the webapp the test's class loader means it loads the same classes as the test
        // code.
        webapp.setClassLoader(WebServicesTest.class.getClassLoader());
        server.setHandler(webapp);
        // The web application makes its own CXF bus, as it does in a container of its own.
        BusFactory.setThreadDefaultBus(null);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/services/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // Clearing the thread's default CXF bus again stops the webapp's bus from remaining the
        // default for later tests on this thread.
        BusFactory.setThreadDefaultBus(null);
    }

    private static String call(String method, String url, String contentType, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails with the url as the message, so error replies never
        // reach the content checks.
        assertEquals(url, 200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void soapAndRestArePublishedAndTheLicenceCheckAnswersEveryCall() throws Exception {
        String wsdl = call("GET", "BaseService?wsdl", null, null);
        for (String method : SOAP_METHODS) {
            assertTrue(method, wsdl.contains("<wsdl:operation name=\"" + method + "\">"));
        }
        assertFalse(wsdl.contains("commonExport"));

        // arg0 carries an escaped SqlQuery XML string, yet the reply must still be the refusal
        // code.
        String soap = call("POST", "BaseService", "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"http://service.frame.melletec/\">"
                + "<soap:Body><s:commonXmlQuery><arg0>&lt;SqlQuery&gt;&lt;TableName&gt;UUM_USER&lt;/TableName&gt;&lt;/SqlQuery&gt;</arg0></s:commonXmlQuery></soap:Body></soap:Envelope>");
        assertTrue(soap, soap.contains("<errorCode>100</errorCode>"));

        String nodog = "\"errorCode\":100";
        String insert = "className=User&saveXml=" + URLEncoder.encode("<USER><LOGIN_NAME>webNoDog</LOGIN_NAME></USER>", "UTF-8");
        for (String method : SOAP_METHODS) {
            // Only commonObjInsert gets a className and saveXml form; every other method gets the
            // same paging parameters, because each answer is expected to be the refusal regardless
            // of input.
            String answer = call("POST", "rest/BaseService/" + method, "application/x-www-form-urlencoded", method.equals("commonObjInsert") ? insert : "startPageNum=0&pageSize=1");
            assertTrue(method + answer, answer.contains(nodog));
        }
        // commonExport is missing from the WSDL but reachable over REST, and it gets the same
        // refusal.
        assertTrue(call("GET", "rest/BaseService/commonExport?name=x", null, null).contains(nodog));
        // No UUM_USER row has LOGIN_NAME webNoDog, so the refused insert never reached the
        // database.
        assertTrue(TestContext.column("select ID from UUM_USER where LOGIN_NAME = ?", "webNoDog").isEmpty());
    }
}
