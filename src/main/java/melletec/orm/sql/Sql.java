/*
 * Builds a DELETE statement that takes its WHERE text and parameter values from a Filter;
 * Session.delete reads both back.
 */
package melletec.orm.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * 带参数的sql语句
 */
public class Sql {
	private StringBuilder text;
	private List<Object> params = new ArrayList<Object>();

	private Sql(String text) {
		this.text = new StringBuilder(text);
	}

	/**
	 * DELETE FROM table
	 */
	public static Sql delete(String table) {
		return new Sql("DELETE FROM " + table);
	}

	public Sql where(Filter filter) {
		// Each call appends another WHERE keyword, so a statement takes one call. The filter's
		// values are added in placeholder order.
		text.append(" WHERE ").append(filter.getText());
		params.addAll(filter.getValues());
		return this;
	}

	public String getText() {
		return text.toString();
	}

	public List<Object> getParams() {
		return params;
	}
}
