/*
 * Uses XPath over an XML string parameter to build log keys and records. doParseKey makes one key
 * per selected element, valued by a chosen attribute or else the element name, and stores the
 * element in the key's options. doParseRecord evaluates its own xpath against that stored element.
 * With refRoot true, or when no element is stored, it evaluates against a fresh parse of the
 * parameter instead. Each selected element's children then become one record for that key.
 */
package melletec.frame.log.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melletec.frame.log.LogKey;
import melletec.frame.log.LogRecord;
import melletec.util.StringUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * <p>Title: xml日志解析器</p>
 * <p>Description: 通过xpath，从xml文本中提取日志信息
 */
@Parser(operator = "xml")
public class XmlLogParser extends LogParser {
    private static final Logger logger = Logger.getLogger(XmlLogParser.class);
    private static final String ATTR_XPATH = "xpath";
    private static final String ATTR_ATTRNAME = "attr";
    private static final String IS_REFROOT = "refRoot";
    private static final String NODE = "node";

    @Override
    public List<LogKey> doParseKey(Object param) {
        // Without an xpath attribute, "." selects the root itself; for <r><item id='1'/></r> with
        // xpath:'item' and attr:'id', the key value is "1".
        String xpath = StringUtil.isNullOrEmpty(attrs.get(ATTR_XPATH)) ? "." : attrs.get(ATTR_XPATH);
        String attr = attrs.get(ATTR_ATTRNAME);
        List<Element> nodes = getNodes(param.toString(), xpath);
        List<LogKey> lst = new ArrayList<LogKey>(nodes.size());
        LogKey key;
        for (Element node : nodes) {
            key = new LogKey();
            if (!StringUtil.isNullOrEmpty(attr)) {
                key.setValue(node.attributeValue(attr));
            } else {
                key.setValue(node.getName());
            }
            key.setOptions(NODE, node);
            lst.add(key);
        }
        return lst;
    }

    @Override
    public List<LogRecord> doParseRecord(List<LogKey> keys, Object param) {
        String xpath = StringUtil.isNullOrEmpty(attrs.get(ATTR_XPATH)) ? "." : attrs.get(ATTR_XPATH);
        // Only a case-insensitive "true" enables refRoot; every key then reads the same
        // whole-document nodes and gets the same records.
        boolean isRefRoot = StringUtil.isNullOrEmpty(attrs.get(IS_REFROOT)) ? false : Boolean.parseBoolean(attrs.get(IS_REFROOT));
        List<LogRecord> logObjects = new ArrayList<LogRecord>();
        List<Element> nodes;
        Element node;
        List<Node> nds;
        Map<String, String> obj;
        LogRecord logobj;
        for (LogKey logKey : keys) {
            nodes = null;
            if (!isRefRoot) {
                node = (Element) logKey.getOptions(NODE);
                if (node != null) {
                    nodes = node.selectNodes(xpath);
                }
            }
            if (nodes == null) {
                nodes = getNodes(param.toString(), xpath);
            }

            if (nodes == null) {
                continue;
            }
            for (Element e : nodes) {
                nds = e.elements();
                if (nds == null || nds.isEmpty()) {
                    continue;
                }
                obj = new HashMap<String, String>();
                for (Node nd : nds) {
                    // Each child's name maps to its text, so <item><a>x</a><b>y</b></item> becomes
                    // {a=x, b=y}; for a repeated child name, the last text wins.
                    obj.put(nd.getName(), nd.getText());
                }
                logobj = new LogRecord(logKey.getValue(), obj);
                logObjects.add(logobj);
            }
        }
        return logObjects;
    }

    @SuppressWarnings("unchecked")
    private List<Element> getNodes(String xml, String xPath) {
        Document doc = null;
        try {
            // 禁止加载外部实体和外部DTD
            SAXReader reader = new SAXReader();
            // These features keep the reader from resolving external entities or fetching an
            // external DTD while it parses the parameter.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = reader.read(new StringReader(xml));
        } catch (DocumentException | SAXException ex) {
            logger.error("参数不是合法xml!" + ex.getMessage());
        }
        // Unparseable input is logged and gives an empty list, so no keys or records come from it
        // and no exception is thrown.
        if (doc == null) {
            return new ArrayList<Element>();
        }
        // The path is evaluated relative to the root element, so "." and relative paths start at
        // the root.
        return doc.getRootElement().selectNodes(xPath);
    }
}
