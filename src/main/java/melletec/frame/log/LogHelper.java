/*
 * Builds operation-log messages for a business call. parseKeys runs the key parsers configured for
 * "Class.method" over the call's named arguments. getLogMsg then adds the return value under
 * resultVal, runs the record parsers and merges the records into the thread's "LOG_RECORDS" list.
 * It turns each record into a message by looking up a resource text and filling its ${...}
 * placeholders from the argument strings, the record's own values or, for the h: prefix, the HTTP
 * request stored on the thread. Parameter names come from class-file local variable tables and are
 * cached per Method.
 */
package melletec.frame.log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import melletec.frame.log.parser.LogParser;
import melletec.frame.log.parser.ParserFactory;
import melletec.util.SpringContextUtil;
import melletec.util.ThreadLocalUtil;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;

/**
 * 日志记录辅助类.
 * 
 */
public class LogHelper
{
    private static final Logger logger = Logger.getLogger(LogHelper.class);

    // 冒号
    private static final String SEPARATOR = ":";

    // 参数
    private static final String TYPE_PARAM = "p";

    // 请求
    private static final String TYPE_HTTP = "h";

    // 返回值参数名
    public static final String RESULT_PARAM_NAME = "resultVal";

    // 表达式
    private static final String REGEX_MSG_EXPRESSION = "\\$\\{\\s*([p|h]:)?\\w+\\s*\\}";

    // 表达式
    private static final Pattern MSG_PATTERN = Pattern.compile(REGEX_MSG_EXPRESSION);

    /**
     * Reads names from the local variable table, so it yields null for classes compiled without
     * that debug information.
     */
    private static final ParameterNameDiscoverer parameterNameDiscoverer = new LocalVariableTableParameterNameDiscoverer();
    /**
     * Names are cached by Method, so overloads and same-named classes keep their own.
     */
    private static Map<Method, String[]> paramNames = new ConcurrentHashMap<Method, String[]>();

    /**
     * 解析日志关键字.
     * 
     * @param busMethod
     * @param invoke
     * @param args
     * @return
     */
    public static List<List<LogKey>> parseKeys(String busMethod, MethodInvocation invoke, Map<String, Object> args)
    {
        List<List<LogKey>> mapKeys = new ArrayList<List<LogKey>>();
        ParserFactory.MethodConfig config = ParserFactory.getParserConfig(busMethod);
        for (LogParser keyParser : config.getKeyParsers())
        {
            // The argument map is built lazily, at most once, and only when at least one key
            // parser is configured; a map supplied by the caller is used as is.
            if (args == null)
            {
                args = getParameters(invoke);
            }
            try
            {
                // A parser that throws is logged and skipped, and null or empty results are
                // dropped, so every list that is kept holds at least one key.
                List<LogKey> keyLst = keyParser.parseKey(args);
                if (keyLst != null && keyLst.size() > 0)
                {
                    mapKeys.add(keyLst);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }

        // 空列表, 添加默认的key.
        if (mapKeys.isEmpty())
        {
            // The fallback is one list with one LogKey whose value is empty, so callers can always
            // read get(0).get(0).
            List<LogKey> keyLst = new ArrayList<LogKey>(1);
            keyLst.add(new LogKey());
            mapKeys.add(keyLst);
        }

        return mapKeys;
    }

    /**
     * Gets the parameters.
     * 
     * @param invoke
     *            the call
     * @return the parameters
     */
    private static Map<String, Object> getParameters(MethodInvocation invoke)
    {
        Map<String, Object> map = new HashMap<String, Object>();

        Object[] args = invoke.getArguments();
        // A method with no arguments returns an empty map without touching the name cache.
        if (args.length > 0)
        {
            Method method = invoke.getMethod();
            String[] names = paramNames.get(method);
            if (names == null)
            {
                names = parameterNameDiscoverer.getParameterNames(method);
                // No local variable table: the arguments have no names to be logged under.
                if (names == null)
                {
                    // A null result is not cached, so discovery is repeated on every call of that
                    // method.
                    return map;
                }
                paramNames.put(method, names);
            }

            for (int i = 0; i < args.length; i++)
            {
                // Names are positional: the i-th discovered name is paired with the i-th argument,
                // and a null argument is stored as null.
                map.put(names[i], args[i]);
            }
        }
        return map;
    }

    /**
     * 解析记录.
     * 
     * @param keyLsts
     * @param args
     * @return
     */
    private static List<LogRecord> parseLogRecords(String busMethod, List<List<LogKey>> keyLsts, Map<String, Object> args)
    {
        List<LogRecord> logRecords = new ArrayList<LogRecord>();
        ParserFactory.MethodConfig config = ParserFactory.getParserConfig(busMethod);
        // Record parsers receive every key list and the arguments including resultVal; a parser
        // that fails is logged and skipped.
        for (LogParser recordParser : config.getRecordParsers())
        {
            try
            {
                List<LogRecord> records = recordParser.parseRecord(keyLsts, args);
                if (records != null)
                {
                    logRecords.addAll(records);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }

        // 还未有日志记录, 那么默认添加一条.
        if (logRecords.size() == 0)
        {
            // 使用第一个日志关键字
            String key = keyLsts.get(0).get(0).getValue();
            // The default record takes the first key's value, which is empty when only the
            // fallback key exists, and an empty value map.
            logRecords.add(new LogRecord(key, new HashMap()));
        }

        return logRecords;
    }

    /**
     * 添加日志记录.
     * 
     * @param record
     */
    @SuppressWarnings("unchecked")
    public static void addLogRecord(LogRecord record)
    {
        // Appends to the list stored on the current thread, so the record is returned by
        // getLogRecords together with the parsed ones.
        List<LogRecord> lst = (List<LogRecord>) ThreadLocalUtil.get("LOG_RECORDS");
        lst.add(record);
    }

    /**
     * 添加一组日志记录.
     * 
     * @param records
     */
    @SuppressWarnings("unchecked")
    public static void addLogRecords(List<LogRecord> records)
    {
        List<LogRecord> lst = (List<LogRecord>) ThreadLocalUtil.get("LOG_RECORDS");
        lst.addAll(records);
    }

    /**
     * 获取自定义log记录, 默认的log记录.
     * 
     * @param invoke
     * @param logKeys
     * @param args
     * @return
     */
    @SuppressWarnings("unchecked")
    private static List<LogRecord> getLogRecords(String busMethod, MethodInvocation invoke, List<List<LogKey>> logKeys, Map<String, Object> args)
    {
        // Keys from the permission check are reused; when that check was skipped they are parsed
        // here from the same argument map, which already holds resultVal.
        List<List<LogKey>> keyLsts = logKeys != null ? logKeys : parseKeys(busMethod, invoke, args);
        // 解析自定义Log
        List<LogRecord> records = parseLogRecords(busMethod, keyLsts, args);
        // The parsed records are appended to the thread's shared list and the whole list is
        // returned, so records added earlier on this thread by addLogRecord or addLogRecords are
        // turned into messages too.
        List<LogRecord> logRecords = (List<LogRecord>) ThreadLocalUtil.get("LOG_RECORDS");
        logRecords.addAll(records);
        return logRecords;
    }

    /**
     * 获取日志记录的消息
     * 
     * @param invoke
     * @param result
     * @param logKeys
     * @return
     */
    public static List<String> getLogMsg(MethodInvocation invoke, Object result, List<List<LogKey>> logKeys)
    {
        // Built the same way as the interceptor's key, so both look up the same parser
        // configuration.
        String busMethod = invoke.getThis().getClass().getSimpleName() + "." + invoke.getMethod().getName();
        // 获得方法参数
        Map<String, Object> args = getParameters(invoke);
        // 添加返回值
        args.put(RESULT_PARAM_NAME, result);

        // 获取log记录
        List<LogRecord> logRecords = getLogRecords(busMethod, invoke, logKeys, args);
        // 将参数转为字符串
        Map<String, String> paramSource = toStringMap(args);
        // 根据key获取资源文件消息, 并从参数列表里面根据参数名称获得参数值来组成最后的消息
        return parseMsgs(busMethod, paramSource, logRecords);
    }

    /**
     * 将所有参数转化为字符串形式
     * 
     * @param args
     * @return
     */
    private static Map<String, String> toStringMap(Map<String, Object> args)
    {
        Map<String, String> source = new HashMap<String, String>();
        Set<String> names = args.keySet();
        for (String name : names)
        {
            // Null values become empty strings, so their placeholders are replaced with nothing
            // instead of being left in place.
            source.put(name, args.get(name) == null ? "" : args.get(name).toString());
        }
        return source;
    }

    /**
     * 解析消息.
     * 
     * @param busMethod
     * @param paramSource
     * @param logRecords
     * @return
     */
    private static List<String> parseMsgs(String busMethod, Map<String, String> paramSource, List<LogRecord> logRecords)
    {
        List<String> messages = new ArrayList<String>();
        for (LogRecord record : logRecords)
        {
            // A record whose formatting throws is logged and produces no message, so the result
            // can be shorter than the record list.
            String finalKey = record.getFinalKey(busMethod);
            String oMsg = SpringContextUtil.getMessage(finalKey);
            try
            {
                // Argument strings are searched before the record's own values, so an argument
                // wins when both use the same name.
                messages.add(parseMsg(oMsg, paramSource, record.getValue()));
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }

        return messages;
    }

    /**
     * 解析消息数据.
     * 
     * @param message
     * @param maps
     * @return
     */
    private static String parseMsg(String message, Map<String, String>... maps)
    {
        Matcher matcher = MSG_PATTERN.matcher(message);
        StringBuilder formatMsg = new StringBuilder();
        int lstEndIndex = 0;
        Map<String, String> requestMap = null;
        while (matcher.find())
        {
            String expression = matcher.group();
            // Strips "${" and "}" and the surrounding blanks; e.g. "${ p:name }" gives "p:name",
            // which is then split into type "p" and key "name".
            String key = expression.substring(2, expression.length() - 1).trim();
            String type = null;
            int index = key.indexOf(SEPARATOR);
            if (index > -1)
            {
                type = key.substring(0, index);
                key = key.substring(index + 1).trim();
            }

            // An unresolved placeholder is kept verbatim; e.g. "Saved ${p:name} as ${resultVal}"
            // with name "alpha" and resultVal "7" becomes "Saved alpha as 7", while an unknown
            // name stays as written.
            String value = expression;
            // Every type except h, including no prefix and p, is looked up in the given maps in
            // order.
            if (!TYPE_HTTP.equalsIgnoreCase(type))
            {
                for (Map<String, String> map : maps)
                {
                    if (map.containsKey(key))
                    {
                        value = map.get(key);
                        break;
                    }
                }
            }
            else
            {
                if (requestMap == null)
                {
                    // The request map is built at most once per message, and only if an h:
                    // placeholder occurs.
                    requestMap = getHttpRequestMap();
                }

                if (requestMap.containsKey(key))
                {
                    value = requestMap.get(key);
                }
            }

            // Copies the literal text between the previous match and this one, then the resolved
            // value.
            formatMsg.append(message.substring(lstEndIndex, matcher.start())).append(value);
            lstEndIndex = matcher.end();
        }

        formatMsg.append(message.substring(lstEndIndex));
        return formatMsg.toString();
    }

    /**
     * 获取http请求上参数.
     * 
     * @return
     */
    private static Map<String, String> getHttpRequestMap()
    {
        Map<String, String> source = new HashMap<String, String>();
        HttpServletRequest request = (HttpServletRequest) ThreadLocalUtil.get("HTTP_REQUEST");
        Enumeration attrNames = request.getAttributeNames();
        while (attrNames.hasMoreElements())
        {
            String attrName = attrNames.nextElement().toString();
            source.put(attrName, request.getAttribute(attrName).toString());
        }

        // Later sources overwrite earlier ones with the same name: request parameters replace
        // attributes, and cookies replace both.
        Enumeration paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements())
        {
            String paramName = paramNames.nextElement().toString();
            // getParameter yields only the first value of a multi-valued parameter.
            source.put(paramName, request.getParameter(paramName));
        }

        Cookie[] cooks = request.getCookies();
        if (cooks != null)
        {
            for (Cookie cook : cooks)
            {
                source.put(cook.getName(), cook.getValue());
            }
        }

        return source;
    }
}
