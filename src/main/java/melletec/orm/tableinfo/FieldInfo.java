/*
 * Wraps a reflected field whose name also serves as the column name.
 */
package melletec.orm.tableinfo;

import java.lang.reflect.Field;

/**
 * 字段信息：列名即字段名
 */
public class FieldInfo {
	private Field field;

	public FieldInfo(Field field) {
		this.field = field;
		// Made accessible once here so that private entity fields can later be read and written
		// through getField.
		this.field.setAccessible(true);
	}

	/**
	 * 列名
	 */
	public String getName() {
		return field.getName();
	}

	public Field getField() {
		return field;
	}
}
