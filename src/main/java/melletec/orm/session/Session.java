/*
 * Turns entity maps and Sql objects into parameterized statements and runs them through the IDao.
 * update reflects the entity class into a new TableInfo on every call and matches map keys to
 * columns ignoring case. It puts the key parameter last. delete passes the values collected by a
 * Sql through in order.
 */
package melletec.orm.session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melletec.frame.dataaccess.IDao;
import melletec.orm.sql.Sql;
import melletec.orm.tableinfo.FieldInfo;
import melletec.orm.tableinfo.TableInfo;

import org.uorm.dao.common.SqlParameter;

/**
 * 实体会话：按实体类的表信息生成带参数的sql，经Dao执行
 */
public class Session {
	private IDao dao;
	private Transform transform = new Transform();

	public Session(IDao dao) {
		this.dao = dao;
	}

	public Transform getTransform() {
		return transform;
	}

	public TableInfo getTableInfo(Class<?> cls) {
		return new TableInfo(cls);
	}

	/**
	 * 按map中的主键值更新map中的其它列
	 * 
	 * @return 更新的记录数，无主键值或无更新列时为0
	 */
	public int update(Map<String, Object> map, Class<?> cls) throws SQLException {
		TableInfo info = getTableInfo(cls);
		FieldInfo key = info.getKey();
		Object keyValue = null;
		StringBuilder sets = new StringBuilder();
		List<SqlParameter> params = new ArrayList<SqlParameter>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			FieldInfo field = info.getField(entry.getKey());
			if (field == null) {
				continue;
			}
			// Comparing by identity works because getField returns the FieldInfo objects held by
			// the same TableInfo that supplied the key.
			if (field == key) {
				keyValue = entry.getValue();
				continue;
			}
			sets.append(sets.length() > 0 ? ", " : "").append(field.getName()).append(" = ?");
			params.add(new SqlParameter(field.getName(), entry.getValue()));
		}
		// Nothing runs unless there is a key column, a non-null key value and at least one other
		// matching column.
		if (key == null || keyValue == null || params.isEmpty()) {
			return 0;
		}
		// The key parameter goes last to match the placeholder in the WHERE clause. For {id=1,
		// name=a} the sql is UPDATE T SET name = ? WHERE id = ?, with parameters name then id.
		params.add(new SqlParameter(key.getName(), keyValue));
		String sql = "UPDATE " + info.getTableName() + " SET " + sets + " WHERE " + key.getName() + " = ?";
		return dao.update(sql, params.toArray(new SqlParameter[params.size()]));
	}

	/**
	 * 执行删除
	 * 
	 * @return 删除的记录数
	 */
	public int delete(Sql sql) throws SQLException {
		List<Object> values = sql.getParams();
		SqlParameter[] params = new SqlParameter[values.size()];
		for (int i = 0; i < params.length; i++) {
			// Each parameter is named by its 1-based position, in the order the values were added
			// to the Sql.
			params[i] = new SqlParameter(String.valueOf(i + 1), values.get(i));
		}
		return dao.update(sql.getText(), params);
	}
}
