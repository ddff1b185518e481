/*
 * Holds a SQL fragment with ? placeholders and the values that fill them in order; Sql.where
 * appends both.
 */
package melletec.orm.sql;

import java.util.Arrays;
import java.util.List;

/**
 * 条件：带?占位符的sql片段及其参数值
 */
public class Filter {
	private String text;
	private List<Object> values;

	public Filter(String text, Object... values) {
		this.text = text;
		this.values = Arrays.asList(values);
	}

	public String getText() {
		return text;
	}

	public List<Object> getValues() {
		return values;
	}
}
