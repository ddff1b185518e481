/*
 * Fallback parser that takes its whole expression as a parameter name and turns that parameter's
 * value into a single string log key.
 */
package melletec.frame.log.parser;

import java.util.ArrayList;
import java.util.List;

import melletec.frame.log.LogKey;
import melletec.frame.log.LogRecord;

/**
 * <p>Title: 默认的日志解析器</p>
 * <p>Description: 直接将传入的参数作为日志键值</p>
 */
public class DefaultKeyParser extends LogParser {

    @Override
    public void init(String expression) {
        super.init(expression);
        // This replaces any paramName parsed above, so for expression "orderId" parseKey reads
        // params.get("orderId").
        attrs.put(ATTR_PARAM_NAME, expression);
    }

    @Override
    public List<LogKey> doParseKey(Object param) {
        List<LogKey> keyLst = new ArrayList<LogKey>();
        LogKey logKey = new LogKey();
        logKey.setValue(String.valueOf(param));
        keyLst.add(logKey);
        return keyLst;
    }

    @Override
    protected List<LogRecord> doParseRecord(List<LogKey> keys, Object param) {
        return null;
    }
}
