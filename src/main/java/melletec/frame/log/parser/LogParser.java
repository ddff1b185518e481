/*
 * Base class for log parsers. init turns an expression into named attributes in attrs. parseKey
 * and parseRecord then use the paramName attribute to pick one argument from the parameter map and
 * pass it to the subclass's doParseKey or doParseRecord. init must run before either parse method,
 * because both read attrs. parseRecord also uses refKey to choose which supplied key list the
 * records belong to. Configuration problems are logged and signalled by returning null instead of
 * throwing.
 */
package melletec.frame.log.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melletec.frame.log.LogKey;
import melletec.frame.log.LogRecord;
import melletec.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * <p>Title: 日志解析器</p>
 * <p>Description: 通过一定的规则，从给定对象中得到日志键值对象和日志详细内容
 */
public abstract class LogParser {
    private static final Logger logger = Logger.getLogger(LogParser.class);
    /** 参数名 */
    protected static final String ATTR_PARAM_NAME = "paramName";
    /** 键引用，用于详细内容解析时指定对应的键值 */
    protected static final String ATTR_REF_KEY = "refKey";

    /**
     * Matches one name:'value' pair; the value may hold any character except a single quote.
     */
    private static final Pattern paramPattern = Pattern.compile("\\w+:'[^']*'");
    /** 参数列表 */
    protected final Map<String, String> attrs = new HashMap<String, String>(5);

    /**
     * 初始化解析器
     * @param expression 解析表达式
     */
    public void init(String expression) {
        String paramdesc;
        int index;
        String key, value;
        // All whitespace is removed before matching, including any inside quoted values, so "xml(
        // paramName : 'req' )" yields paramName=req.
        Matcher matcher = paramPattern.matcher(expression.replaceAll("\\s*", ""));

        while (matcher.find()) {
            paramdesc = matcher.group();
            index = paramdesc.indexOf(":");
            key = paramdesc.substring(0, index);
            // Skips the colon and the opening quote and drops the closing quote; if a name
            // repeats, the last value wins.
            value = paramdesc.substring(index + 2, paramdesc.length() - 1);
            attrs.put(key, value);
        }
    }

    /**
     * 解析日志键值对象
     * @param params 参数列表
     * @return 日志键值列表
     */
    public List<LogKey> parseKey(Map<String, Object> params) {
        String paramName = attrs.get(ATTR_PARAM_NAME);
        if (StringUtil.isNullOrEmpty(paramName)) {
            logger.error("解析器配置出错，缺少paramName!");
            return null;
        }

        Object param = params.get(paramName);
        if (param == null) {
            logger.error("解析器配置出错，无法找到参数" + paramName + "!");
            return null;
        }
        return doParseKey(param);
    }

    /**
     * 执行解析日志键值对象
     * @param param 参数对象
     * @return 日志键值列表
     */
    protected abstract List<LogKey> doParseKey(Object param);

    /**
     * 解析日志详细内容
     * @param keyLsts 日志键值列表
     * @param params 参数列表
     * @return 日志内容列表
     */
    public List<LogRecord> parseRecord(List<List<LogKey>> keyLsts, Map<String, Object> params) {
        String paramName = attrs.get(ATTR_PARAM_NAME);
        if (StringUtil.isNullOrEmpty(paramName)) {
            logger.error("解析器配置出错，缺少paramName!");
            return null;
        }

        Object param = params.get(paramName);
        if (param == null) {
            logger.error("解析器配置出错，无法找到参数" + paramName + "!");
            return null;
        }

        // Without refKey the first key list is used, so an empty keyLsts fails the bounds check
        // below.
        int index = 0;
        String refKey = attrs.get(ATTR_REF_KEY);
        if (!StringUtil.isNullOrEmpty(refKey)) {
            try {
                index = Integer.parseInt(refKey);
            } catch (Exception ex) {
                /// 参数不合法，必须为整数
                logger.error("解析器配置出错，refKey不合法,必须为整数!" + ex.getMessage());
                return null;
            }
        }

        if (index < 0 || index >= keyLsts.size()) {
            logger.error("日志解析器参数refKey越界");
            return null;
        }

        return doParseRecord(keyLsts.get(index), param);
    }

    /**
     * 执行解析日志详细内容
     * @param keys 日志键值列表
     * @param param 参数对象
     * @return 日志内容列表
     */
    protected abstract List<LogRecord> doParseRecord(List<LogKey> keys, Object param);
}
