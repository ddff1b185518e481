/*
 * Reads an XML record into a typed object or into a map of converted column values, matching child
 * element names to fields of the target class while ignoring case. Both entry points parse the
 * string with parse, find fields with findField, and turn element text into values with convert.
 * deserialize also recurses into nested objects and List fields. Conversion errors from convert
 * reach the caller as they are, and reflective failures are rethrown as IllegalArgumentException.
 */
package melletec.util;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * XML记录反序列化工具类：记录为一个元素，其子元素为各列（忽略大小写对应类的同名字段）
 */
public class SerializerUtil {
    /**
     * parseDate tries these in order: a full date-time matches the first pattern, and a value with
     * only the date part falls through to the second.
     */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    /**
     * 将XML记录转为列名到值的Map，值按类的同名字段类型转换，无对应字段的元素忽略
     */
    public static Map<String, Object> deserialize2map(Class<?> cls, String xml) {
        return deserialize2map(cls, parse(xml));
    }

    /**
     * 将XML记录元素转为列名到值的Map
     */
    public static Map<String, Object> deserialize2map(Class<?> cls, Element element) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Only the direct children of the record are read. Their text comes from getText, so a
        // child with nested elements gives its inner XML.
        for (Element child : (List<Element>) element.elements()) {
            Field field = findField(cls, child.getName());
            if (field != null) {
                // The key is the field's declared name, not the element's spelling, so NAME is
                // stored under name. A later element that matches the same field replaces the
                // earlier value.
                map.put(field.getName(), convert(getText(child), field.getType()));
            }
        }
        return map;
    }

    /**
     * 将XML转为对象，List字段每个子元素一项，枚举字段取常量名
     */
    public static <T> T deserialize(Class<T> cls, String xml) {
        return deserialize(cls, parse(xml));
    }

    /**
     * 将XML元素转为对象
     */
    public static <T> T deserialize(Class<T> cls, Element element) {
        try {
            // The class needs a no-argument constructor.
            T obj = cls.getDeclaredConstructor().newInstance();
            for (Element child : (List<Element>) element.elements()) {
                Field field = findField(cls, child.getName());
                if (field == null) {
                    continue;
                }
                // Without this, private fields could not be set.
                field.setAccessible(true);
                Class<?> type = field.getType();
                Object value;
                if (List.class.isAssignableFrom(type)) {
                    // The field must declare a concrete type argument such as List<Item>. Each
                    // child of the list element becomes one item, converted directly when its type
                    // is simple and deserialized recursively otherwise.
                    Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    List<Object> list = new ArrayList<Object>();
                    for (Element item : (List<Element>) child.elements()) {
                        list.add(isSimple(itemType) ? convert(getText(item), itemType) : deserialize(itemType, item));
                    }
                    value = list;
                }
                else if (isSimple(type)) {
                    value = convert(getText(child), type);
                }
                else {
                    // Any other type is treated as a nested record and built from this element's
                    // children.
                    value = deserialize(type, child);
                }
                // Empty text converts to null. A null is skipped for primitive fields, which keep
                // their default, because Field.set rejects null there.
                if (value != null || !type.isPrimitive()) {
                    field.set(obj, value);
                }
            }
            return obj;
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot deserialize " + cls.getName(), e);
        }
    }

    private static Element parse(String xml) {
        try {
            SAXReader reader = new SAXReader();
            // External general and parameter entities are turned off, so a DOCTYPE cannot pull
            // outside content into the parse.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return reader.read(new StringReader(xml)).getRootElement();
        }
        catch (Exception e) {
            // Any parse failure, including a null or malformed string, becomes an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid xml: " + e.getMessage(), e);
        }
    }

    private static Field findField(Class<?> cls, String name) {
        // Walks from the class up through its superclasses and stops before Object, so a subclass
        // field wins over an inherited field with the same name; static fields never match.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getName().equalsIgnoreCase(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * 元素文本，含子元素时为其内部XML
     */
    private static String getText(Element element) {
        if (element.elements().isEmpty()) {
            return element.getText();
        }
        StringBuilder inner = new StringBuilder();
        // content() includes text nodes as well as elements, so text between child elements is
        // kept in the joined XML.
        for (Node node : (List<Node>) element.content()) {
            inner.append(node.asXML());
        }
        return inner.toString();
    }

    private static boolean isSimple(Class<?> type) {
        // Simple types are read from text, and every other type is built as a nested object.
        return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                || Date.class.isAssignableFrom(type);
    }

    /**
     * 文本转为字段类型，非字符串的空文本为null
     */
    private static Object convert(String text, Class<?> type) {
        // String and Object fields get the text untrimmed, so an empty element gives an empty
        // string rather than null.
        if (type == String.class || type == Object.class) {
            return text;
        }
        // All other types are trimmed first, and blank text means no value.
        String value = text.trim();
        if (value.length() == 0) {
            return null;
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        }
        else if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        }
        else if (type == Short.class || type == short.class) {
            return Short.valueOf(value);
        }
        else if (type == Double.class || type == double.class) {
            return Double.valueOf(value);
        }
        else if (type == Float.class || type == float.class) {
            return Float.valueOf(value);
        }
        else if (type == BigDecimal.class) {
            return new BigDecimal(value);
        }
        else if (type == BigInteger.class) {
            return new BigInteger(value);
        }
        else if (type == Boolean.class || type == boolean.class) {
            // 1, or true in any letter case, gives true; any other text gives false.
            return Boolean.valueOf("1".equals(value) || Boolean.parseBoolean(value));
        }
        else if (type.isEnum()) {
            // Needs the exact constant name after trimming; Enum.valueOf throws
            // IllegalArgumentException for an unknown name.
            return Enum.valueOf((Class<Enum>) type, value);
        }
        else if (Date.class.isAssignableFrom(type)) {
            Date date = parseDate(value);
            // The SQL date subclasses are rebuilt from the parsed milliseconds, so the field
            // receives its exact type.
            if (type == Timestamp.class) {
                return new Timestamp(date.getTime());
            }
            else if (type == java.sql.Date.class) {
                return new java.sql.Date(date.getTime());
            }
            return date;
        }
        // A type that convert does not know receives the original untrimmed text.
        return text;
    }

    private static Date parseDate(String value) {
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // With lenient parsing off, an out-of-range part such as a thirteenth month is
                // rejected instead of rolling over.
                format.setLenient(false);
                return format.parse(value);
            }
            catch (ParseException e) {
                // 试下一个格式
            }
        }
        // Reached only when no pattern can parse the value.
        throw new IllegalArgumentException("Invalid date: " + value);
    }
}
