/*
 * Tests the dao bean on its own: saveModelData writing a map as a User row and putting the
 * generated key back into the map, and the begin, commit and rollback calls. Each test's rows
 * carry a nanoTime tag in LOGIN_NAME, and tearDown deletes them through the dao.
 */
package melletec.frame.dataaccess;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melletec.frame.TestContext;
import melletec.uum.schema.User;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.uorm.dao.common.SqlParameter;

public class DaoTest {
	private static IDao dao;
	private final String tag = "dao" + System.nanoTime();

	@BeforeClass
	public static void init() {
		dao = TestContext.get().getBean("dao", IDao.class);
	}

	@After
	public void tearDown() throws Exception {
		dao.update("DELETE FROM UUM_USER WHERE LOGIN_NAME LIKE ?", new SqlParameter("n", tag + "%"));
	}

	private List<Map<String, Object>> users() throws Exception {
		return dao.queryForListMap("SELECT ID, LOGIN_NAME FROM UUM_USER WHERE LOGIN_NAME LIKE ? ORDER BY ID", new SqlParameter("n", tag + "%"));
	}

	@Test
	public void saveModelDataPutsKeyIntoMap() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("LOGIN_NAME", tag + "a");
		assertEquals(1, dao.saveModelData(User.class, map));
		// The map is changed in place: the key the database made is put under ID.
		assertEquals(users().get(0).get("ID"), map.get("ID"));

		// a given key is stored as it stands
		int given = (Integer) map.get("ID") + 100000;
		map.put("ID", given);
		map.put("LOGIN_NAME", tag + "b");
		dao.saveModelData(User.class, map);
		assertEquals(given, users().get(1).get("ID"));
	}

	@Test
	public void transactionSharesOneConnection() throws Exception {
		assertFalse(dao.isTransaction());
		dao.beginTransation();
		assertTrue(dao.isTransaction());
		dao.update("INSERT INTO UUM_USER (LOGIN_NAME) VALUES (?)", new SqlParameter("n", tag + "r"));
		// The uncommitted row is seen because users() goes through the same dao, on the
		// transaction's connection.
		assertEquals(1, users().size());
		dao.rollbackTransation();
		assertFalse(dao.isTransaction());
		// Rollback ends the transaction and removes the row.
		assertTrue(users().isEmpty());

		dao.beginTransation();
		dao.update("INSERT INTO UUM_USER (LOGIN_NAME) VALUES (?)", new SqlParameter("n", tag + "c"));
		dao.commitTransation();
		// A committed row is still there after the transaction ends.
		assertEquals(tag + "c", users().get(0).get("LOGIN_NAME"));
	}
}
