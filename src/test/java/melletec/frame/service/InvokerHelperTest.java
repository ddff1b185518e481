/*
 * Exercises InvokerHelper's steps around a service call and the two invokers built on them. These
 * steps are the module-enable check, turning exceptions into WSResult error codes, and copying
 * request values into ThreadLocalUtil before a call and removing them afterwards. The exchange
 * helper builds a CXF Exchange whose in-message carries a proxied HttpServletRequest, fed from two
 * maps. Tests that use the Spring context call TestContext.get() first. The last test registers a
 * userAuth singleton and destroys it in a finally block, so the shared context is left as it was
 * found.
 */
package melletec.frame.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import melletec.frame.TestContext;
import melletec.frame.business.BaseBusiness;
import melletec.frame.exception.OperException;
import melletec.frame.security.IUserAuth;
import melletec.net.WSResult;
import melletec.util.ThreadLocalUtil;

import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * What WSInvoker and RSInvoker do around each call, through InvokerHelper.
 */
public class InvokerHelperTest {
    private final InvokerHelper helper = new InvokerHelper();

    private static Exchange exchange(final Map<String, String> headers, final Map<String, String> params) {
        // The dynamic proxy answers getHeader from headers and getParameter from params, keyed by
        // the first argument. Every other request method returns null, so a key absent from a map
        // reads as a missing header or parameter.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(InvokerHelperTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? headers.get(args[0]) : "getParameter".equals(method.getName()) ? params.get(args[0]) : null);
        MessageImpl in = new MessageImpl();
        // The request is stored under the CXF HTTP_REQUEST key of the in-message; prepareHandle
        // later exposes it as the HTTP_REQUEST thread value, as the thread-value test checks.
        in.put(AbstractHTTPDestination.HTTP_REQUEST, request);
        Exchange exchange = new ExchangeImpl();
        exchange.setInMessage(in);
        return exchange;
    }

    @Test
    public void checkModuleEnableRefusesOnlyADisabledService() {
        // The shared test context is brought up before any error description is read; its return
        // value is not needed here.
        TestContext.get();
        BaseService service = new BaseService();
        // A new BaseService is not module-enabled, so the check returns a WSResult carrying NODOG
        // and that code's description instead of null.
        WSResult refused = helper.checkModuleEnable(service);
        assertEquals(OperException.NODOG, refused.getErrorCode());
        assertEquals(OperException.getDesc(OperException.NODOG), refused.getErrorString());

        // Once enabled the check returns null, meaning the call may go on; an object that is not a
        // BaseService is never refused.
        service.setModuleEnable(true);
        assertNull(helper.checkModuleEnable(service));
        assertNull(helper.checkModuleEnable(new Object()));
    }

    @Test
    public void exceptionHandleTakesAnUnwrappedExceptionAsItIs() {
        TestContext.get();
        // The OperException goes in as created, with no wrapping cause, and its code and
        // description come back unchanged in the result.
        WSResult oper = helper.exceptionHandle(OperException.create(OperException.LOGINFAILED));
        assertEquals(OperException.LOGINFAILED, oper.getErrorCode());
        assertEquals(OperException.getDesc(OperException.LOGINFAILED), oper.getErrorString());
    }

    @Test
    public void threadValuesComeFromTheRequestAndGoAfterwards() {
        // Both maps carry UserToken and DataType with different values. The token is taken from
        // the header (header-token over param-token), but DataType is taken from the parameter
        // (json over xml), so the two keys resolve with opposite precedence.
        helper.prepareHandle(exchange(Map.of("UserToken", "header-token", "DataType", "xml"), Map.of("UserToken", "param-token", "DataType", "json")), new Object[0]);
        assertEquals("header-token", ThreadLocalUtil.get("UserToken"));
        assertEquals("json", ThreadLocalUtil.get("DataType"));
        // LOG_RECORDS starts every call as an empty list.
        assertTrue(((List<?>) ThreadLocalUtil.get("LOG_RECORDS")).isEmpty());
        assertTrue(ThreadLocalUtil.get("HTTP_REQUEST") instanceof HttpServletRequest);
        helper.postHandle();

        // With no UserToken header the token falls back to the parameter; DataType exists only as
        // a header here and still reads json, so the header serves when no parameter is given.
        helper.prepareHandle(exchange(Map.of("DataType", "json"), Map.of("UserToken", "param-token")), new Object[0]);
        assertEquals("param-token", ThreadLocalUtil.get("UserToken"));
        assertEquals("json", ThreadLocalUtil.get("DataType"));
        helper.postHandle();
        // After postHandle all four keys read null, so nothing carries over to the next call on
        // the same thread.
        for (String key : new String[] { "UserToken", "DataType", "HTTP_REQUEST", "LOG_RECORDS" }) {
            assertNull(key, ThreadLocalUtil.get(key));
        }
    }

    @Test
    public void anExceptionInACallBecomesAResultAndThreadValuesDoNotOutliveIt() throws Exception {
        BaseService service = new BaseService();
        service.setModuleEnable(true);
        service.setBaseBusiness(TestContext.get().getBean("baseBusiness", BaseBusiness.class));
        // A LOG_RECORDS value left by an earlier test on this thread is cleared, so the null check
        // after the call reflects only what the invoker did.
        ThreadLocalUtil.remove("LOG_RECORDS");
        RSInvoker invoker = new RSInvoker();
        // Inserting with an unknown class name makes the service throw; RSInvoker returns a
        // WSResult with UNKNOWFAILED and a message ending in the class name, rather than letting
        // the exception escape.
        Object result = invoker.performInvocation(exchange(Map.of(), Map.of()), service, BaseService.class.getMethod("commonObjInsert", String.class, String.class),
                new Object[] { "NoSuchClass", "<USER/>" });
        assertEquals(OperException.UNKNOWFAILED, ((WSResult) result).getErrorCode());
        assertTrue(((WSResult) result).getErrorString().endsWith("NoSuchClass"));
        assertNull(ThreadLocalUtil.get("LOG_RECORDS"));

        // This IUserAuth answers AUTHFAILED for any data and keys. Registered as the userAuth
        // bean, it makes WSInvoker refuse the call and return that code with its description.
        IUserAuth refuse = (data, keys) -> OperException.AUTHFAILED;
        DefaultListableBeanFactory factory = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) TestContext.get()).getBeanFactory();
        factory.registerSingleton("userAuth", refuse);
        try {
            WSInvoker wsInvoker = new WSInvoker(service);
            result = wsInvoker.performInvocation(exchange(Map.of(), Map.of()), service, BaseService.class.getMethod("commonObjsDeleteByCondition", String.class), new Object[] { "<TABLES/>" });
            assertEquals(OperException.AUTHFAILED, ((WSResult) result).getErrorCode());
            assertEquals(OperException.getDesc(OperException.AUTHFAILED), ((WSResult) result).getErrorString());
        } finally {
            // Destroying the singleton in finally keeps the refusing bean out of every other test
            // that shares TestContext.
            factory.destroySingleton("userAuth");
        }
        // UserToken is gone even though authorization refused the call.
        assertNull(ThreadLocalUtil.get("UserToken"));
    }
}
