/*
 * Tests what the businessInterceptor adds around BaseBusiness calls. Each call runs in a
 * transaction that rolls back on failure, and business log lines are captured from LogBusiness's
 * logger. Log parsers build one message per table, and a userAuth bean can veto a call. tearDown
 * detaches the capture, removes any userAuth singleton and clears UserToken, so none of these
 * reach other tests. proxy wraps a fresh TestBusiness in the same interceptor, to test methods
 * that BaseBusiness lacks.
 */
package melletec.frame.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melletec.frame.TestContext;
import melletec.frame.TestContext.LogCapture;
import melletec.frame.dataaccess.IDao;
import melletec.frame.exception.OperException;
import melletec.frame.log.LogBusiness;
import melletec.frame.security.IUserAuth;
import melletec.util.ThreadLocalUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * BusinessInterceptor around baseBusiness, as the context wires it: transaction, business log, log parsers and auth.
 */
public class BusinessRuntimeTest {
    private BaseBusiness business;
    private LogCapture log;

    @Before
    public void setUp() {
        business = TestContext.get().getBean("baseBusiness", BaseBusiness.class);
        log = new LogCapture(LogBusiness.class);
    }

    @After
    public void tearDown() {
        log.close();
        // The cast reaches destroySingleton on the context's own factory. Only the userAuth test
        // registers that bean.
        DefaultListableBeanFactory factory = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) TestContext.get()).getBeanFactory();
        if (factory.containsSingleton("userAuth")) {
            factory.destroySingleton("userAuth");
        }
        ThreadLocalUtil.remove("UserToken");
    }

    private static List<Object> users(String loginName) throws Exception {
        return TestContext.column("select ID from UUM_USER where LOGIN_NAME = ?", loginName);
    }

    /**
     * One User TABLE element for commonObjsInsert, whose USER_NAME is N plus the login name; the
     * log parser test expects both back.
     */
    private static String user(String loginName) {
        return "<TABLE CLASS_NAME='User'><LOGIN_NAME>" + loginName + "</LOGIN_NAME><USER_NAME>N" + loginName + "</USER_NAME></TABLE>";
    }

    @Test
    public void failingTableRollsBackTheWholeCallAndInnerCallsJoinAnOpenTransaction() throws Exception {
        try {
            // The User row comes before the unknown class fails, and the check below shows the
            // whole call was rolled back.
            business.commonObjsInsert("<TABLES>" + user("rtRollback") + "<TABLE CLASS_NAME='NoSuchClass'><A>1</A></TABLE></TABLES>");
            fail();
        } catch (ClassNotFoundException e) {
            assertTrue(users("rtRollback").isEmpty());
        }

        // With a transaction already open on the dao, the business call joins it instead of ending
        // it. So it is still open afterwards, and the rollback removes rtJoin.
        IDao dao = business.getDao();
        dao.beginTransation();
        assertEquals(1, business.commonObjInsert("User", "<USER><LOGIN_NAME>rtJoin</LOGIN_NAME></USER>"));
        assertTrue(dao.isTransaction());
        dao.rollbackTransation();
        assertTrue(users("rtJoin").isEmpty());
    }

    @Test
    public void businessLogWritesTheTemplateOrTheError() throws Exception {
        String xml = "<USER><LOGIN_NAME>rtLog</LOGIN_NAME></USER>";
        business.commonObjInsert("User", xml);
        // One line built from the schema name, the input XML and the result count.
        assertEquals(Arrays.asList("新增User数据:" + xml + "，结果:1"), log.messages);

        log.messages.clear();
        try {
            business.commonObjInsert("Nope", xml);
            fail();
        } catch (ClassNotFoundException e) {
            assertEquals(1, log.messages.size());
            // On failure one line is logged, ending with the business's name, the method and the
            // exception message, which is the missing class's full name.
            assertTrue(log.messages.get(0), log.messages.get(0).endsWith(" 基础业务 commonObjInsert:melletec.uum.schema.Nope"));
        }
    }

    /** A business interface whose methods carry no parameter names. */
    public interface Jobs {
        @Business
        int twice(String text);
    }

    /** A business of the test's own, behind the context's interceptor. */
    public static class TestBusiness extends BaseBusiness implements Jobs {
        @Business
        public int twice(String text) {
            return 2;
        }

        @Business
        public int twice(int times, String text) {
            return 2 * times;
        }

        /**
         * An Error rather than an Exception; the test expects it to be rolled back and logged all
         * the same.
         */
        @Business
        public int broken() {
            throw new LinkageError("broken");
        }
    }

    /**
     * With targetClass true the proxy is a subclass and can be cast to TestBusiness. With false it
     * is a JDK proxy of the interfaces, so only Jobs fits. The dao is set by hand because the
     * target is not a bean.
     */
    private static <T> T proxy(Class<T> type, boolean targetClass) {
        TestBusiness target = new TestBusiness();
        target.setDao(TestContext.get().getBean("dao", IDao.class));
        ProxyFactory factory = new ProxyFactory(target);
        factory.setProxyTargetClass(targetClass);
        factory.addAdvice(TestContext.get().getBean("businessInterceptor", BusinessInterceptor.class));
        return type.cast(factory.getProxy());
    }

    @Test
    public void anErrorRollsBackItsTransactionAndIsLoggedAsAnError() {
        try {
            proxy(TestBusiness.class, true).broken();
            fail();
        } catch (LinkageError e) {
            // The interceptor ended the transaction it opened for broken.
            assertFalse(TestContext.get().getBean("dao", IDao.class).isTransaction());
            assertEquals(1, log.messages.size());
            // The line ends with the method name and the error's message.
            assertTrue(log.messages.get(0), log.messages.get(0).endsWith(" broken:broken"));
        }
    }

    @Test
    public void overloadsAndInterfaceMethodsAreLogged() {
        TestBusiness business = proxy(TestBusiness.class, true);
        assertEquals(2, business.twice("a"));
        assertEquals(6, business.twice(3, "a"));
        // The overloads differ only in their parameters, and Jobs.twice is reached through the
        // interface. Each call must pass the interceptor and return the target's value.
        assertEquals(2, proxy(Jobs.class, false).twice("a"));
    }

    @Test
    public void logParsersGiveOneMessagePerTable() throws Exception {
        business.commonObjsInsert("<TABLES>" + user("rtP1") + user("rtP2") + "</TABLES>");
        // For commonObjsInsert the parsers give one line per TABLE element, filled from its
        // LOGIN_NAME and USER_NAME.
        assertEquals(Arrays.asList("新增用户:rtP1(NrtP1)", "新增用户:rtP2(NrtP2)"), log.messages);
        assertEquals(1, users("rtP2").size());
    }

    @Test
    public void userAuthGetsTokenAndKeysAndItsAnswerDecides() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        // An array, so that the anonymous class reads an answer the test changes later.
        final int[] answer = { OperException.AUTHFAILED };
        IUserAuth auth = new IUserAuth() {
            @Override
            public int userValidate(String data, List<String> addition) {
                calls.add(data);
                calls.add(addition);
                return answer[0];
            }
        };
        ((ConfigurableApplicationContext) TestContext.get()).getBeanFactory().registerSingleton("userAuth", auth);
        ThreadLocalUtil.set("UserToken", "token-1");

        String xml = "<TABLES>" + user("rtAuth") + "<TABLE CLASS_NAME='Usertorole'><ROLE_ID>2</ROLE_ID></TABLE></TABLES>";
        try {
            business.commonObjsInsert(xml);
            fail();
        } catch (OperException e) {
            assertEquals(OperException.AUTHFAILED, e.getErrorcode());
            assertTrue(users("rtAuth").isEmpty());
        }
        // The validator got the thread's UserToken and one key per TABLE: the class, the method
        // and the CLASS_NAME. Its nonzero answer became an OperException with that code, and
        // nothing was inserted.
        assertEquals(Arrays.asList("token-1", Arrays.asList("BaseBusiness.commonObjsInsert.User", "BaseBusiness.commonObjsInsert.Usertorole")), calls);

        answer[0] = 0;
        calls.clear();
        // With answer 0 the call runs. No user has ID -5, so nothing is deleted and the result is
        // 0.
        assertEquals(0, business.commonObjDelete("User", "-5"));
        assertEquals(Arrays.asList("token-1", Arrays.asList("BaseBusiness.commonObjDelete")), calls);
    }

    @Test
    public void operExceptionReadsItsCodeText() {
        TestContext.get();
        // create gives the exception for the code; AUTHFAILED is 99.
        OperException e = OperException.create(OperException.AUTHFAILED);
        assertEquals("jQuery.i18n.prop('没有权限');", e.getMessage());
        assertEquals(99, e.getErrorcode());
    }
}
