/*
 * Tests the log parsing pieces without the business interceptor. XmlLogParser reads expressions of
 * the form xml(paramName, xpath, attr, refKey). As a key parser it picks attribute values out of
 * an XML parameter, and as a record parser it turns elements into records tied to those keys.
 * LogHelper.parseMsg, reached by reflection, fills ${...} placeholders. ParserFactory reads
 * @-prefixed properties through SpringContextUtil and falls back to empty parser arrays when a
 * config is broken.
 */
package melletec.frame.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import melletec.frame.log.parser.DefaultKeyParser;
import melletec.frame.log.parser.LogParser;
import melletec.frame.log.parser.ParserFactory;
import melletec.frame.log.parser.XmlLogParser;
import melletec.util.SpringContextUtil;
import melletec.util.ThreadLocalUtil;

import org.junit.Test;

/**
 * The rules under the business log: parser expressions, refKey, placeholder lookup and broken parser configs.
 */
public class LogRulesTest {
    private static final String XML = "<TABLES><TABLE CLASS_NAME='User'><LOGIN_NAME>a</LOGIN_NAME></TABLE></TABLES>";

    @Test
    public void parserExpressionsAndRefKeyBounds() {
        LogParser keys = new XmlLogParser();
        // Spaces around names, colons and parentheses are accepted.
        keys.init("xml( paramName : 'p', xpath:'/TABLES/TABLE', attr:'CLASS_NAME' )");
        Map<String, Object> params = Collections.<String, Object> singletonMap("p", XML);
        List<LogKey> keyList = keys.parseKey(params);
        // attr takes the CLASS_NAME attribute of each TABLE that xpath matches.
        assertEquals("User", keyList.get(0).getValue());
        List<List<LogKey>> keyLists = Collections.singletonList(keyList);

        LogParser records = new XmlLogParser();
        records.init("xml(paramName:'p')");
        List<LogRecord> found = records.parseRecord(keyLists, params);
        assertEquals("a", found.get(0).getValue().get("LOGIN_NAME"));
        // getFinalKey joins a prefix and the key with a dot: M and User give M.User.
        assertEquals("M.User", found.get(0).getFinalKey("M"));

        // A refKey outside the key lists (1 with only index 0, or -1) or one that is not a number
        // makes parseRecord give null.
        for (String refKey : new String[] { "1", "-1", "x" }) {
            LogParser parser = new XmlLogParser();
            parser.init("xml(paramName:'p',refKey:'" + refKey + "')");
            assertNull(refKey, parser.parseRecord(keyLists, params));
        }
        LogParser missing = new XmlLogParser();
        missing.init("xml(paramName:'q')");
        // A paramName that is absent from the parameters gives null.
        assertNull(missing.parseKey(params));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void placeholdersLookInParametersThenRecordThenRequest() throws Exception {
        // The request answers only the calls listed, and every other call returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getAttributeNames":
                return Collections.enumeration(Arrays.asList("who"));
            case "getAttribute":
                return "attr";
            case "getParameterNames":
                return Collections.enumeration(Arrays.asList("who", "ip"));
            case "getParameter":
                return "param-" + args[0];
            case "getCookies":
                return new Cookie[] { new Cookie("who", "cookie") };
            default:
                return null;
            }
        });
        // parseMsg reads the request from this thread value; finally removes it so later tests do
        // not see it.
        ThreadLocalUtil.set("HTTP_REQUEST", request);
        Method parseMsg = LogHelper.class.getDeclaredMethod("parseMsg", String.class, Map[].class);
        parseMsg.setAccessible(true);
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "param");
        Map<String, String> record = new HashMap<String, String>();
        record.put("id", "record");
        record.put("name", "rec");
        try {
            // Trace: ${id} is found in params first. ${ p:name }, spaces and all, finds name in
            // the record. ${h:who} takes the cookie over the parameter and the attribute. ${h:ip}
            // falls back to the parameter. ${none} matches nothing and stays as written.
            String msg = (String) parseMsg.invoke(null, "${id} ${ p:name } ${h:who} ${h:ip} ${none}", new Map[] { params, record });
            assertEquals("param rec cookie param-ip ${none}", msg);
        } finally {
            ThreadLocalUtil.remove("HTTP_REQUEST");
        }
    }

    @Test
    public void brokenParserConfigsFallBack() throws Exception {
        // Called first so that SpringContextUtil has loaded its properties before the field is
        // read.
        SpringContextUtil.getContextProperty("LogParsers");
        Field field = SpringContextUtil.class.getDeclaredField("properties");
        field.setAccessible(true);
        Properties properties = (Properties) field.get(null);
        // Rules are stored under a leading @ and looked up without it.
        properties.setProperty("@Rules.notJson", "{keys:");
        properties.setProperty("@Rules.plainName", "{\"keys\":\"id\",\"logRecords\":[\"xml(paramName:'xml')\"]}");
        properties.setProperty("@Rules.badRecords", "{\"keys\":\"id\",\"logRecords\":[{\"a\":1}]}");

        // Unparsable JSON and a missing rule both give empty key parsers instead of an error.
        assertEquals(0, ParserFactory.getParserConfig("Rules.notJson").getKeyParsers().length);
        assertEquals(0, ParserFactory.getParserConfig("Rules.missing").getKeyParsers().length);
        ParserFactory.MethodConfig plain = ParserFactory.getParserConfig("Rules.plainName");
        assertTrue(plain.getKeyParsers()[0] instanceof DefaultKeyParser);
        assertTrue(plain.getRecordParsers()[0] instanceof XmlLogParser);
        // A plain name under keys becomes a DefaultKeyParser, which gives that parameter's value
        // as text: 7 becomes "7".
        assertEquals("7", plain.getKeyParsers()[0].parseKey(Collections.<String, Object> singletonMap("id", 7)).get(0).getValue());
        ParserFactory.MethodConfig badRecords = ParserFactory.getParserConfig("Rules.badRecords");
        assertEquals(1, badRecords.getKeyParsers().length);
        // A record entry that is an object rather than an expression string is dropped, while the
        // keys still load.
        assertEquals(0, badRecords.getRecordParsers().length);
    }
}
