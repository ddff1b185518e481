/*
 * Reflects an entity class into its table name, its column fields and its key field, which Session
 * uses to build update statements.
 */
package melletec.orm.tableinfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 表信息：表名取自@Table，主键取自@Id，每个字段对应一列
 */
public class TableInfo {
	private String tableName;
	private FieldInfo key;
	private List<FieldInfo> fields = new ArrayList<FieldInfo>();

	public TableInfo(Class<?> cls) {
		Table table = cls.getAnnotation(Table.class);
		// If @Table is absent or its name is empty, the simple class name is used.
		tableName = table != null && table.name().length() > 0 ? table.name() : cls.getSimpleName();
		// Only fields declared on this class are read, not inherited ones, and static and
		// transient fields are not treated as columns.
		for (Field f : cls.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
				continue;
			}
			FieldInfo info = new FieldInfo(f);
			fields.add(info);
			// If several fields carry @Id, the last one visited becomes the key.
			if (f.isAnnotationPresent(Id.class)) {
				key = info;
			}
		}
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * 主键字段，无主键时为null
	 */
	public FieldInfo getKey() {
		return key;
	}

	public List<FieldInfo> getFields() {
		return fields;
	}

	/**
	 * 按列名取字段（忽略大小写），无此列时为null
	 */
	public FieldInfo getField(String name) {
		// A linear search that returns the first field whose name matches, ignoring case.
		for (FieldInfo f : fields) {
			if (f.getName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}
}
