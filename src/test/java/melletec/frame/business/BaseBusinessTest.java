/*
 * Runs each operation of the baseBusiness bean against the real UUM tables and checks, through
 * JDBC, both the text it returns and the rows it writes. setUp makes a tag that is unique to each
 * test. Every user row gets a LOGIN_NAME that starts with the tag, and every query filters on LIKE
 * tag%, so tests never see each other's rows. tearDown clears the DataType thread value, which
 * switches output from XML to JSON. It then deletes template and role rows before the users they
 * point to.
 */
package melletec.frame.business;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import melletec.frame.TestContext;
import melletec.sqlclient.SqlCondition;
import melletec.sqlclient.SqlLogicType;
import melletec.sqlclient.SqlParamType;
import melletec.sqlclient.SqlQuery;
import melletec.sqlclient.SqlRelationType;
import melletec.util.ThreadLocalUtil;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.uorm.dao.common.SqlParameter;

import com.google.gson.Gson;

/**
 * BaseBusiness jobs through the application context, each on rows of its own (LOGIN_NAME starts with tag).
 */
public class BaseBusinessTest {
	/**
	 * Set once per class. Each helper opens and closes its own connection from it.
	 */
	private static DataSource ds;
	/**
	 * Counter that keeps two tags distinct even if two setUp calls read the same nanoTime.
	 */
	private static int seq = 0;
	private BaseBusiness biz;
	private String tag;

	@BeforeClass
	public static void init() {
		ds = TestContext.get().getBean("dataSource", DataSource.class);
	}

	@Before
	public void setUp() {
		biz = TestContext.get().getBean("baseBusiness", BaseBusiness.class);
		// For example bb123_0; LIKE bb123_0% then matches only names built from this tag plus a
		// suffix.
		tag = "bb" + System.nanoTime() + "_" + (seq++);
	}

	@After
	public void tearDown() throws Exception {
		// Removed first, so that a test which switched to JSON does not leave later tests on this
		// thread in JSON.
		ThreadLocalUtil.remove("DataType");
		// Order matters: template and role rows are found through their users' IDs, so they must
		// go before the users.
		exec("DELETE FROM UUM_USERTEMPLATE WHERE USER_ID IN (SELECT ID FROM UUM_USER WHERE LOGIN_NAME LIKE ?)", tag + "%");
		// Removes role rows by the role number that commonObjsInsertSetsRefField derives from the
		// tag.
		exec("DELETE FROM UUM_USERTOROLE WHERE ROLE_ID = ?", Math.abs(tag.hashCode()));
		exec("DELETE FROM UUM_USERTOROLE WHERE USER_ID IN (SELECT ID FROM UUM_USER WHERE LOGIN_NAME LIKE ?)", tag + "%");
		exec("DELETE FROM UUM_USER WHERE LOGIN_NAME LIKE ?", tag + "%");
	}

	/**
	 * Binds the arguments by position, from 1, and gives the count of affected rows.
	 */
	private static int exec(String sql, Object... args) throws Exception {
		try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/**
	 * Every row as a list of all its columns in select order, for checks that cover several
	 * columns at once.
	 */
	private static List<List<Object>> rows(String sql, Object... args) throws Exception {
		try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			List<List<Object>> rows = new ArrayList<List<Object>>();
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/** Inserts a user named tag+suffix and gives its ID. */
	private int user(String suffix, Integer state, String email, String userName) throws Exception {
		// A fixed CREATE_TIME with a half-second fraction; the query and export tests expect it
		// rendered without the fraction.
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO UUM_USER (LOGIN_NAME, STATE, EMAIL, USER_NAME, CREATE_TIME) VALUES (?, ?, ?, ?, TIMESTAMP '2013-06-23 12:00:00.5')",
						Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, tag + suffix);
			// setObject lets a null state be stored as NULL; setInt would fail when it unboxes
			// null.
			ps.setObject(2, state);
			ps.setString(3, email);
			ps.setString(4, userName);
			ps.executeUpdate();
			// Moves to the first row and reads the first generated key column, the new ID.
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * One column of this test's users, ordered by LOGIN_NAME so that suffix a comes first; for
	 * example col("STATE") gives [5, 1] for users a and b.
	 */
	private List<Object> col(String column) throws Exception {
		return TestContext.column("SELECT " + column + " FROM UUM_USER WHERE LOGIN_NAME LIKE ? ORDER BY LOGIN_NAME", tag + "%");
	}

	/**
	 * One SqlCondition element in the XML form that commonXmlQuery, commonQueryForPage and
	 * commonExport read; the values go in as given.
	 */
	private String cond(String name, String value, String logic, String relation, String type) {
		return "<SqlCondition><Name>" + name + "</Name><Value>" + value + "</Value><LogicType>" + logic + "</LogicType><RelationType>" + relation + "</RelationType><ParamType>"
				+ type + "</ParamType></SqlCondition>";
	}

	/**
	 * A SqlQuery on UUM_USER ordered by LOGIN_NAME. Its first condition keeps rows whose
	 * LOGIN_NAME is Like tag, and the given conditions follow it.
	 */
	private String query(String fields, String conditions) {
		return "<SqlQuery><TableName>UUM_USER</TableName><Fields>" + fields + "</Fields><SqlConditions>" + cond("LOGIN_NAME", tag, "And", "Like", "String") + conditions
				+ "</SqlConditions><OrderBy>LOGIN_NAME</OrderBy></SqlQuery>";
	}

	@Test
	public void commonQueryGivesXmlOrJson() throws Exception {
		user("a", 1, null, "A");
		String sql = "SELECT LOGIN_NAME, STATE, EMAIL, CREATE_TIME FROM UUM_USER WHERE LOGIN_NAME = ?";
		String xml = biz.commonQuery(sql, new SqlParameter("LOGIN_NAME", tag + "a"));
		// The default output is XML: a null EMAIL becomes an empty element, and CREATE_TIME is
		// written to the second, dropping the .5.
		assertTrue(xml, xml.contains("<ROOT><ROW><LOGIN_NAME>" + tag + "a</LOGIN_NAME><STATE>1</STATE><EMAIL/><CREATE_TIME>2013-06-23 12:00:00</CREATE_TIME></ROW></ROOT>"));

		// The DataType thread value switches the same call to JSON, where null stays null and
		// STATE stays a number.
		ThreadLocalUtil.set("DataType", "json");
		String json = biz.commonQuery(sql, new SqlParameter("LOGIN_NAME", tag + "a"));
		assertEquals("[{\"LOGIN_NAME\":\"" + tag + "a\",\"STATE\":1,\"EMAIL\":null,\"CREATE_TIME\":\"2013-06-23 12:00:00\"}]", json);
	}

	@Test
	public void commonObjQueryRendersConditionsAndCustomParser() throws Exception {
		user("a", 1, null, "A");
		user("b", 2, null, "B");
		SqlQuery q = new SqlQuery();
		q.setTableName("UUM_USER");
		q.setFields("LOGIN_NAME");
		q.getSqlConditions().add(new SqlCondition("LOGIN_NAME", tag, null, SqlRelationType.Like, SqlParamType.String));
		// A Custom relation uses its value as the SQL fragment itself, so only STATE = 1, user a,
		// passes.
		q.getSqlConditions().add(new SqlCondition("STATE", "STATE = 1", SqlLogicType.And, SqlRelationType.Custom, SqlParamType.Numeric));
		assertTrue(biz.commonObjQuery(q, null).contains("<ROOT><ROW><LOGIN_NAME>" + tag + "a</LOGIN_NAME></ROW></ROOT>"));
		// A parser, when one is given, builds the Custom fragment from the condition in place of
		// its value: STATE = 2 selects user b.
		String viaParser = biz.commonObjQuery(q, c -> c.getName() + " = 2");
		assertTrue(viaParser, viaParser.contains("<ROOT><ROW><LOGIN_NAME>" + tag + "b</LOGIN_NAME></ROW></ROOT>"));
	}

	@Test
	public void commonXmlQueryFilters() throws Exception {
		int a = user("a", 1, null, "A");
		user("b", 1, "b@x", "B"); // EMAIL not null
		user("c", 3, null, "C"); // STATE not in
		int d = user("d", 2, null, "D");
		user("e", 2, null, "E"); // neither in group
		// Trace: In 1, 2 drops c. Between a and d drops e. IsNull drops b, which has an email. The
		// nested group of USER_NAME A Or D keeps only a and d.
		String xml = query("LOGIN_NAME", cond("STATE", "1, 2", "And", "In", "Numeric") + cond("ID", a + "," + d, "And", "Between", "Numeric")
				+ cond("EMAIL", "", "And", "IsNull", "String") + "<SqlCondition><SqlConditions>" + cond("USER_NAME", "A", "And", "Equal", "String")
				+ cond("USER_NAME", "D", "Or", "Equal", "String") + "</SqlConditions></SqlCondition>");
		String result = biz.commonXmlQuery(xml).getResultVal();
		assertTrue(result, result.contains("<ROOT><ROW><LOGIN_NAME>" + tag + "a</LOGIN_NAME></ROW><ROW><LOGIN_NAME>" + tag + "d</LOGIN_NAME></ROW></ROOT>"));
	}

	@Test
	public void commonQueryForPageGivesPageAndTotal() throws Exception {
		for (String s : new String[] { "a", "b", "c", "d", "e" }) {
			user(s, 1, null, s);
		}
		// The second argument is a row offset and the third a row count: offset 1, count 2 gives b
		// and c. TOTAL counts all five matches.
		String page = biz.commonQueryForPage(query("LOGIN_NAME", ""), 1, 2).getResultVal();
		assertTrue(page, page.contains("<ROOT TOTAL=\"5\"><ROW><LOGIN_NAME>" + tag + "b</LOGIN_NAME></ROW><ROW><LOGIN_NAME>" + tag + "c</LOGIN_NAME></ROW></ROOT>"));
		ThreadLocalUtil.set("DataType", "json");
		// Offset 4 leaves only e, the fifth row, while total still counts all five.
		assertEquals("{\"total\":5,\"rows\":[{\"LOGIN_NAME\":\"" + tag + "e\"}]}", biz.commonQueryForPage(query("LOGIN_NAME", ""), 4, 2).getResultVal());
	}

	@Test
	public void commonObjInsertStoresDatesAndXml() throws Exception {
		// login_name in lower case still fills LOGIN_NAME. BIRTHDAY without a time is stored at
		// midnight. APP_PARAM keeps its inner XML as text. GROUP_USER, which User has no field
		// for, does not stop the insert.
		String xml = "<USER><login_name>" + tag + "</login_name><BIRTHDAY>1990-01-02</BIRTHDAY><CREATE_TIME>2013-06-23 12:30:45</CREATE_TIME><STATE>1</STATE>"
				+ "<APP_PARAM><Param><PageTheme>jsnet</PageTheme></Param></APP_PARAM><GROUP_USER>1</GROUP_USER></USER>";
		assertEquals(1, biz.commonObjInsert("User", xml));
		// Read straight through JDBC, so the asserts see each stored Timestamp's toString, which
		// ends in .0.
		List<Object> row = rows("SELECT BIRTHDAY, CREATE_TIME, STATE, APP_PARAM FROM UUM_USER WHERE LOGIN_NAME = ?", tag).get(0);
		assertEquals("1990-01-02 00:00:00.0", row.get(0).toString());
		assertEquals("2013-06-23 12:30:45.0", row.get(1).toString());
		assertEquals(1, row.get(2));
		assertEquals("<Param><PageTheme>jsnet</PageTheme></Param>", row.get(3));
	}

	@Test
	public void commonObjsInsertSetsRefField() throws Exception {
		// A role number unique to this test; tearDown deletes rows that carry it.
		int role = Math.abs(tag.hashCode());
		// The User table comes first so that its ID exists. Each ref-field='User.ID' element then
		// takes that ID, and for Usertorole it replaces the 1 given.
		String xml = "<TABLES><TABLE CLASS_NAME='User'><LOGIN_NAME>" + tag + "</LOGIN_NAME><CREATE_TIME>2013-06-23 12:00:00</CREATE_TIME></TABLE>"
				+ "<TABLE CLASS_NAME='Usertemplate'><USER_ID ref-field='User.ID'></USER_ID><BACKGROUND_IMAGE>bg.jpg</BACKGROUND_IMAGE><PAGE_INDEX>1</PAGE_INDEX></TABLE>"
				+ "<TABLE CLASS_NAME='Usertorole'><USER_ID ref-field='User.ID'>1</USER_ID><ROLE_ID>" + role + "</ROLE_ID></TABLE></TABLES>";
		assertEquals(2, biz.commonObjsInsert(xml));
		Object id = col("ID").get(0);
		assertEquals("bg.jpg", TestContext.column("SELECT BACKGROUND_IMAGE FROM UUM_USERTEMPLATE WHERE USER_ID = ?", id).get(0));
		assertEquals(id, TestContext.column("SELECT USER_ID FROM UUM_USERTOROLE WHERE ROLE_ID = ?", role).get(0));
	}

	@Test
	public void updateByPkChangesRowsAndFiltersNull() throws Exception {
		int a = user("a", 1, "a@x", "A");
		user("b", 1, "b@x", "B");
		// With the filter set to true, only the fields given change: here, user a's USER_NAME.
		assertEquals(1, biz.commonObjUpdateByPk("User", "<USER><ID>" + a + "</ID><USER_NAME>A2</USER_NAME></USER>", true));
		assertEquals(1, biz.commonObjsUpdateByPk("<TABLES><TABLE CLASS_NAME='User'><ID>" + a + "</ID><STATE>5</STATE></TABLE></TABLES>", true));
		assertEquals("[A2, B]", col("USER_NAME").toString());
		assertEquals("[5, 1]", col("STATE").toString());
		// Under the filter an empty STATE element counts as not given, so STATE keeps 5 and EMAIL
		// is left alone.
		assertEquals(1, biz.commonObjUpdateByPk("User", "<USER><ID>" + a + "</ID><USER_NAME>A3</USER_NAME><STATE/></USER>", true));
		assertEquals("[5, 1]", col("STATE").toString());
		assertEquals("[a@x, b@x]", col("EMAIL").toString());
		// without the filter the fields not given are written as null
		assertEquals(1, biz.commonObjsUpdateByPk("<TABLES><TABLE CLASS_NAME='User'><ID>" + a + "</ID><LOGIN_NAME>" + tag + "a</LOGIN_NAME></TABLE></TABLES>", false));
		assertEquals("[null, b@x]", col("EMAIL").toString());
		// An empty TABLES list gives -1.
		assertEquals(-1, biz.commonObjsUpdateByPk("<TABLES/>", true));
	}

	/**
	 * The SqlWhereInfo form read by the update and delete calls that take conditions. Each child
	 * element names a column, and its attributes give the relation, logic and parameter type. The
	 * first child limits rows to this test's users.
	 */
	private String where(String conditions) {
		return "<SqlWhereInfo><LOGIN_NAME RelationType='Like' LogicType='And' ParamType='String'>" + tag + "</LOGIN_NAME>" + conditions + "</SqlWhereInfo>";
	}

	@Test
	public void updateByConditionChangesMatchingRows() throws Exception {
		int a = user("a", 1, null, "A");
		user("b", 1, null, "B");
		user("c", 1, null, "C");
		String group = "<WHEREINFO><USER_NAME RelationType='Equal' LogicType='And' ParamType='String'>A</USER_NAME>"
				+ "<USER_NAME RelationType='Equal' LogicType='Or' ParamType='String'>B</USER_NAME></WHEREINFO>";
		// MODEL lists the columns to set, and the quote in O'Hara comes through intact. The
		// WHEREINFO group ORs A and B, so users a and b change and c does not.
		String xml = "<TABLE TABLE_NAME='UUM_USER'><MODEL><STATE ParamType='Numeric'>9</STATE><ADDRESS ParamType='String'>O'Hara</ADDRESS></MODEL>" + where(group) + "</TABLE>";
		assertEquals(1, biz.commonObjUpdateByCondition(xml));
		assertEquals("[9, 9, 1]", col("STATE").toString());
		assertEquals("[O'Hara, O'Hara, null]", col("ADDRESS").toString());

		exec("INSERT INTO UUM_USERTOROLE (USER_ID, ROLE_ID) VALUES (?, 1)", a);
		// Two tables in one call. The second one moves user a's role row, inserted just before
		// with ROLE_ID 1, to 4.
		String xmls = "<TABLES><TABLE TABLE_NAME='UUM_USER'><MODEL><STATE ParamType='Numeric'>7</STATE></MODEL>"
				+ where("<USER_NAME RelationType='Equal' LogicType='And' ParamType='String'>C</USER_NAME>") + "</TABLE>"
				+ "<TABLE TABLE_NAME='UUM_USERTOROLE'><MODEL><ROLE_ID ParamType='Numeric'>4</ROLE_ID></MODEL><SqlWhereInfo>"
				+ "<USER_ID RelationType='Equal' LogicType='And' ParamType='Numeric'>" + a + "</USER_ID></SqlWhereInfo></TABLE></TABLES>";
		assertTrue(biz.commonObjsUpdateByCondition(xmls));
		assertEquals("[9, 9, 7]", col("STATE").toString());
		assertEquals(4, TestContext.column("SELECT ROLE_ID FROM UUM_USERTOROLE WHERE USER_ID = ?", a).get(0));
	}

	@Test
	public void commonObjDeleteByKeys() throws Exception {
		int a = user("a", 1, null, "A");
		int b = user("b", 1, null, "B");
		user("c", 1, null, "C");
		// The keys come as a comma-separated list of IDs, and the number of rows deleted is
		// returned.
		assertEquals(2, biz.commonObjDelete("User", a + "," + b));
		assertEquals("[" + tag + "c]", col("LOGIN_NAME").toString());
	}

	@Test
	public void deleteByConditionDeletesMatchingRows() throws Exception {
		int a = user("a", 1, null, "A");
		user("b", 2, null, "B");
		user("c", 3, null, "C");
		String one = "<TABLE TABLE_NAME='UUM_USER'>" + where("<STATE RelationType='Equal' LogicType='And' ParamType='Numeric'>2</STATE>") + "</TABLE>";
		assertTrue(biz.commonObjDeleteByCondition(one));
		// The same call again finds no row and gives false.
		assertFalse(biz.commonObjDeleteByCondition(one));
		assertEquals("[" + tag + "a, " + tag + "c]", col("LOGIN_NAME").toString());

		// A role row for a, which the batch below must clear before it deletes the users with
		// STATE 1.
		exec("INSERT INTO UUM_USERTOROLE (USER_ID, ROLE_ID) VALUES (?, 1)", a);
		String many = "<TABLES><TABLE TABLE_NAME='UUM_USERTOROLE'><SqlWhereInfo><USER_ID RelationType='Equal' LogicType='And' ParamType='Numeric'>" + a
				+ "</USER_ID></SqlWhereInfo></TABLE><TABLE TABLE_NAME='UUM_USER'>" + where("<STATE RelationType='Equal' LogicType='And' ParamType='Numeric'>1</STATE>")
				+ "</TABLE></TABLES>";
		assertTrue(biz.commonObjsDeleteByCondition(many));
		assertEquals("[" + tag + "c]", col("LOGIN_NAME").toString());
		assertTrue(TestContext.column("SELECT ID FROM UUM_USERTOROLE WHERE USER_ID = ?", a).isEmpty());
	}

	@Test
	public void commonExportWritesXls() throws Exception {
		user("a", 1, null, "A");
		user("b", 2, "b@x", "B");
		// The first argument names the sheet. After a header row of the labels, each user gets a
		// row with the listed columns in order.
		File file = biz.commonExport("Users", query("", ""), "LOGIN_NAME,CREATE_TIME,EMAIL", "Login,Created,Email", "100,120,80");
		try (FileInputStream in = new FileInputStream(file); HSSFWorkbook wb = new HSSFWorkbook(in)) {
			HSSFSheet sheet = wb.getSheet("Users");
			// getLastRowNum is 0-based: 2 means a header row plus two user rows.
			assertEquals(2, sheet.getLastRowNum());
			// Every cell is read as a string: the timestamp without its fraction, and the null
			// EMAIL as an empty string.
			String[][] expect = { { "Login", "Created", "Email" }, { tag + "a", "2013-06-23 12:00:00", "" }, { tag + "b", "2013-06-23 12:00:00", "b@x" } };
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					assertEquals(expect[r][c], sheet.getRow(r).getCell(c).getStringCellValue());
				}
			}
		}
		finally {
			// The export leaves a file behind, so it is removed even when an assert fails.
			file.delete();
		}
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		user("a", 1, null, "A");
		try {
			// Schema classes are found by name, so an unknown name fails with
			// ClassNotFoundException.
			biz.commonObjInsert("NoSuchSchema", "<X/>");
			fail();
		}
		catch (ClassNotFoundException e) {
			// expected
		}
		try {
			// A Numeric value that is not a number is refused with IllegalArgumentException.
			biz.commonObjUpdateByCondition("<TABLE TABLE_NAME='UUM_USER'><MODEL><STATE ParamType='Numeric'>1 OR 1=1</STATE></MODEL>" + where("") + "</TABLE>");
			fail();
		}
		catch (IllegalArgumentException e) {
			// expected
		}
		try {
			biz.commonXmlQuery(query("", cond("STATE", "x", "And", "Equal", "Numeric")));
			fail();
		}
		catch (IllegalArgumentException e) {
			// expected
		}
		// The refused calls changed nothing: user a still has STATE 1.
		assertEquals("[1]", col("STATE").toString());
	}
}
