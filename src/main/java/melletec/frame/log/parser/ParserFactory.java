/*
 * Builds and caches the log parsers configured for each service method. At class load, init reads
 * a semicolon-separated list of parser class names from the LogParsers property. It registers each
 * class under an anchored regex built from the class's Parser annotation. getParserConfig reads
 * the JSON property named "@" plus the method identifier and turns its keys and logRecords entries
 * into parser instances through getParsers and getParser. getParser picks the class whose regex
 * matches an expression, falls back to DefaultKeyParser, and initialises the new parser with that
 * expression.
 */
package melletec.frame.log.parser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melletec.util.SpringContextUtil;
import melletec.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * <p>Title: 日志解析器工厂</p>
 * <p>Description: 根据配置信息，从配置信息找到相应的日志解析器
 */
public class ParserFactory {
    private static final Logger logger = Logger.getLogger(ParserFactory.class);
    private static final String PROP_LOG_PARSERS = "LogParsers";
    private static final String REGEX_BASIC = "^%s$";
    private static final String REGEX_DEFAULT = "\\(\\w+:'[^']*'(,\\w+:'[^']*')*\\)";
    private static final String PARSER_CONFIG_PREFIX = "@";
    private static final String MSG_KEY = "keys";
    private static final String MSG_RECORD = "logRecords";

    /**
     * HashMap iteration order is unspecified, so if several patterns match one expression, which
     * class getParser picks is not fixed.
     */
    private static Map<Pattern, Class<?>> classMap = new HashMap<Pattern, Class<?>>();
    /**
     * Caches one MethodConfig per method identifier, including empty ones for missing or broken
     * configuration; concurrent first calls may each build one, and the later put replaces the
     * earlier.
     */
    private static Map<String, MethodConfig> configMap = new ConcurrentHashMap<String, MethodConfig>();

    static {
        init();
    }

    private static void init() {
        String classes = SpringContextUtil.getContextProperty(PROP_LOG_PARSERS);
        // Without this property no classes are registered, and every expression falls back to
        // DefaultKeyParser.
        if (classes == null || classes.trim().length() == 0) {
            return;
        }

        String[] classNames = classes.split(";");
        Class<?> cls = null;
        String regex = "";
        for (String className : classNames) {
            cls = null;
            try {
                cls = Class.forName(className.trim());
            } catch (ClassNotFoundException ex) {
                logger.error("解析器:" + className + "不存在!" + ex.getMessage());
                continue;
            }

            Parser annotation = cls.getAnnotation(Parser.class);
            // A class without the annotation, or with an empty operator, is skipped because no
            // pattern can be built for it.
            if (annotation == null || StringUtil.isNullOrEmpty(annotation.operator())) {
                logger.error("解析器:" + className + "注解配置错误!");
                continue;
            }
            regex = "";
            if (annotation.isDefRegex()) {
                // For operator "xml" this gives ^xml\(\w+:'[^']*'(,\w+:'[^']*')*\)$, which matches
                // xml(paramName:'req',xpath:'//item') but not a bare xml or xml().
                regex = String.format(REGEX_BASIC, annotation.operator() + REGEX_DEFAULT);
            } else {
                regex = String.format(REGEX_BASIC, annotation.operator());
            }
            try {
                Pattern pattern = Pattern.compile(regex);
                classMap.put(pattern, cls);
            } catch (Exception e) {
                logger.error("正则表达式有误.", e);
            }
        }
    }

    /**
     * 解析@busMethod对应的json配置（keys、logRecords）
     * @param busMethod 标识
     * @return 服务方法日志配置
     */
    public static MethodConfig getParserConfig(String busMethod) {
        MethodConfig cfg = configMap.get(busMethod);
        if (cfg == null) {
            cfg = new MethodConfig();
            String newKey = PARSER_CONFIG_PREFIX + busMethod;
            // For busMethod "orderSave", the property "@orderSave" could hold
            // {"keys":"xml(paramName:'req',xpath:'item',attr:'id')","logRecords":["xml(paramName:'req')"]}.
            String config = SpringContextUtil.getContextProperty(newKey);
            if (config != null && config.trim().length() > 0) {
                JsonObject json = null;
                JsonElement key;
                JsonElement record;
                try {
                    json = new Gson().fromJson(config, JsonObject.class);
                    key = json.get(MSG_KEY);
                    record = json.get(MSG_RECORD);
                    cfg.setKeyParsers(getParsers(key));
                    cfg.setRecordParsers(getParsers(record));
                } catch (Exception ex) {
                    // If the failure comes after the key parsers were set, they stay set, and this
                    // partly filled config is still cached below.
                    logger.error(newKey + "=" + config + "，配置错误!" + ex.getMessage());
                }
            }
            configMap.put(busMethod, cfg);
        }
        return cfg;
    }

    /**
     * 获取json数了的解析器
     * @param element json元素
     * @return 解析器数组
     * @throws Exception 解析错误
     */
    private static LogParser[] getParsers(JsonElement element) throws Exception {
        // A missing entry, a JSON null, or a JSON object gives no parsers.
        if (element == null || element.isJsonNull()) {
            return new LogParser[0];
        }
        if (element.isJsonPrimitive()) {
            return new LogParser[] { getParser(element.getAsString()) };
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            LogParser[] arr = new LogParser[array.size()];
            int size = array.size();
            for (int i = 0; i < size; i++) {
                // getAsString may throw on a non-primitive element; the exception reaches
                // getParserConfig, which logs it.
                arr[i] = getParser(array.get(i).getAsString());
            }
            return arr;
        } else {
            return new LogParser[0];
        }
    }

    /**
     * 获取解析器
     * @param expression 解析表达式
     * @return 解析器
     */
    private static LogParser getParser(String expression) {
        LogParser parser = null;
        for (Pattern pattern : classMap.keySet()) {
            // Whitespace is stripped only for matching; init below receives the original
            // expression, and DefaultKeyParser uses it whole as its parameter name.
            Matcher matcher = pattern.matcher(expression.replaceAll("\\s*", ""));
            if (!matcher.find()) {
                continue;
            }
            Class<?> cls = classMap.get(pattern);
            try {
                // If instantiation fails, the loop still stops at this first match, so the default
                // parser is used rather than another pattern.
                parser = (LogParser) cls.newInstance();
            } catch (Exception ex) {
                logger.error("创建解析器失败:" + ex.getMessage());
            }
            break;
        }
        if (parser == null) {
            parser = new DefaultKeyParser();
        }

        /// 初始化解析器
        parser.init(expression);
        return parser;
    }

    /**
     * 服务方法日志配置
     */
    public static class MethodConfig {
        /**
         * Both arrays start empty, so callers get empty arrays, not null, for a method with no
         * configuration.
         */
        private LogParser[] keyParsers = new LogParser[0];
        private LogParser[] recordParsers = new LogParser[0];

        /**
         * @return 键解析器
         */
        public LogParser[] getKeyParsers() {
            return keyParsers;
        }

        /**
         * @return 日志解析器
         */
        public LogParser[] getRecordParsers() {
            return recordParsers;
        }

        /**
         * 设置键解析器
         * @param keyParsers 键解析器
         */
        public void setKeyParsers(LogParser[] keyParsers) {
            this.keyParsers = keyParsers;
        }

        /**
         * 设置消息解析器
         * @param recordParsers 消息解析器
         */
        public void setRecordParsers(LogParser[] recordParsers) {
            this.recordParsers = recordParsers;
        }
    }
}
