/*
 * Runs generic data operations on behalf of remote callers: SQL and object queries, paged queries,
 * inserts, updates and deletes by key or condition, and export of query results to an .xls file.
 * Reads turn raw SQL, or a SqlQuery deserialized from XML, into select text through the dao's
 * ISqlParser, then let the dao fill either JSON or an XML document. The choice is made by
 * isJsonRequest from the thread-local "DataType" value. Writes either resolve entity classes by
 * name through the injected IClassLoader and hand maps or objects to the dao, or build
 * UPDATE/DELETE text with DbCommand from TABLE, MODEL and SqlWhereInfo XML, mapping attribute
 * strings to enums through the transform helpers. Both setClassLoader and setDao must be called
 * before any business method, since both fields start null.
 */
package melletec.frame.business;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melletec.frame.dataaccess.IClassLoader;
import melletec.frame.dataaccess.IDao;
import melletec.net.WSResult;
import melletec.orm.session.Session;
import melletec.orm.sql.FilterUtil;
import melletec.orm.sql.Sql;
import melletec.orm.tableinfo.FieldInfo;
import melletec.orm.tableinfo.TableInfo;
import melletec.sqlclient.DbCommand;
import melletec.sqlclient.DbCommandType;
import melletec.sqlclient.ICustomParser;
import melletec.sqlclient.ISqlParser;
import melletec.sqlclient.SqlCondition;
import melletec.sqlclient.SqlLogicType;
import melletec.sqlclient.SqlParamType;
import melletec.sqlclient.SqlQuery;
import melletec.sqlclient.SqlRelationType;
import melletec.util.SerializerUtil;
import melletec.util.ThreadLocalUtil;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.uorm.dao.common.SqlParameter;

public class BaseBusiness {

	private static final Logger logger = Logger.getLogger(BaseBusiness.class);
	/**
	 * Resolves entity class names for getSchemaClass; null until setClassLoader is called.
	 */
	private IClassLoader classLoader = null;
	/**
	 * Some methods read this field directly and others go through getDao(); both return the same
	 * reference, which is null until setDao.
	 */
	private IDao dao = null;

	/**
	 * 查询数据，实现普通Sql查询
	 * 
	 * @param sql
	 *            查询sql
	 * @param params
	 *            查询参数
	 * @return 查询结果
	 * @throws SQLException
	 */
	@Business(log = false, trans = false)
	public String commonQuery(String sql, SqlParameter... params) throws SQLException {
		// fillJson already returns text, while fill returns a dom4j document that asXML
		// serializes, so both branches return a String.
		if (isJsonRequest()) {
			return this.getDao().fillJson(sql, params);
		}
		else {
			return this.getDao().fill(sql, params).asXML();
		}
	}

	/**
	 * 查询数据，实现业务查询
	 * 
	 * @param query
	 *            查询对象
	 * @param parser
	 *            自定义解析器（可为空）
	 * @return 查询结果
	 * @throws SQLException
	 */
	@Business(log = false, trans = false)
	public String commonObjQuery(SqlQuery query, ICustomParser parser) throws SQLException {
		String sql = null;
		// The custom parser is set only when one is given, so a null argument leaves whatever
		// custom parser the ISqlParser already holds untouched.
		ISqlParser sqlParser = this.dao.getSqlParser();
		if (parser != null) {
			sqlParser.setCustomParser(parser);
		}
		// The select text is built entirely from the query object, which is why no bind parameters
		// are passed below.
		sql = sqlParser.getSelectCommandString(query);
		if (isJsonRequest()) {
			return this.getDao().fillJson(sql, new SqlParameter[0]);
		}
		else {
			return this.getDao().fill(sql, new SqlParameter[0]).asXML();
		}
	}

	/**
	 * 查询数据，实现xml查询
	 * 
	 * @param xml
	 * @return
	 * @throws SQLException
	 */
	@Business(log = false, trans = false)
	public WSResult commonXmlQuery(String xml) throws SQLException {
		// 定义变量
		SqlQuery query = SerializerUtil.deserialize(SqlQuery.class, xml);

		// 生成查询sql
		ISqlParser sqlParser = this.dao.getSqlParser();
		// The deserialized SqlQuery alone defines the select; the empty SqlParameter arrays below
		// mean nothing is bound at execution.
		String sql = sqlParser.getSelectCommandString(query);
		
		// Carries the JSON or XML string as its result value.
		WSResult result = new WSResult();
	
		if (isJsonRequest()) {
			result.setResultVal(this.getDao().fillJson(sql, new SqlParameter[0]));
		}
		else {
			result.setResultVal(this.getDao().fill(sql, new SqlParameter[0]).asXML());
		}
	
		return result;
	}

	/**
	 * 分页查询数据
	 * @param xml
	 *            查询条件
	 * @param startNum
	 *            开始索引
	 * @param pageSize
	 *            查询行数
	 * @return
	 * @throws SQLException
	 */
	@Business(log = false, trans = false)
	public WSResult commonQueryForPage(String xml, int startNum, int pageSize) throws SQLException {
		// 定义变量
		SqlQuery query = SerializerUtil.deserialize(SqlQuery.class, xml);

		// 生成查询sql
		ISqlParser sqlParser = this.dao.getSqlParser();
		String sql = sqlParser.getSelectCommandString(query);
		// The count statement is derived from the select by the session's transform, and the paged
		// fill receives both statements with startNum and pageSize passed through unchanged.
		String countSql = this.dao.getSession().getTransform().getCountSql(sql);
		
		WSResult result = new WSResult();
		
		// Json支持
		if (isJsonRequest()) {
			result.setResultVal(this.getDao().fillJsonByPagedQuery(countSql, sql, startNum, pageSize, new SqlParameter[0]));
		}
		else {
			result.setResultVal(this.getDao().fillByPagedQuery(countSql, sql, startNum, pageSize, new SqlParameter[0]).asXML());
		}

		return result;
	}

	/**
	 * 插入普通数据
	 * 
	 * @param className
	 *            表实体名称
	 * @param xml
	 *            实体数据（Xml格式）
	 * @return
	 */
	@Business
	public int commonObjInsert(String className, String xml) throws Exception {
		// Starting from 0 makes the return value exactly what saveModelData reports.
		int resultVal = 0;
		// An unknown name surfaces as ClassNotFoundException from the class loader.
		Class<?> cls = getSchemaClass(className);
		Map<String, Object> model = SerializerUtil.deserialize2map(cls, xml);
		resultVal += this.getDao().saveModelData(cls, model);

		return resultVal;
	}

	/**
	 * 插入业务数据
	 * 
	 * @param xml
	 *            业务数据实体
	 * @return int 初始值-1与各表插入结果的累加
	 */
	@Business
	public int commonObjsInsert(String xml) throws Exception {
		// Each table's save result is added to -1, so three tables each reporting 1 return 2, and
		// a document with no TABLE nodes returns -1.
		int resultVal = -1;
		Document doc = parseXml(xml);
		// Only TABLE elements directly under a TABLES root are read, in document order.
		List<Element> tbls = doc.selectNodes("/TABLES/TABLE");

		// Maps a CLASS_NAME to the model map saved for it, so a later TABLE can copy values from
		// an earlier one; a reference to a table that appears later finds nothing.
		Map<String, Map<String, Object>> saveValueCache = new HashMap<String, Map<String, Object>>();

		for (Element tbl : tbls) {
			// 不要将CLASS_NAME取自表名
			String className = tbl.attributeValue("CLASS_NAME");
			Class<?> cls = getSchemaClass(className);
			Map<String, Object> model = SerializerUtil.deserialize2map(cls, tbl);
			// Selects child elements carrying a ref-field attribute, whose value names a saved
			// class and a field as "Class.FIELD".
			List<Element> refFields = tbl.selectNodes("./*[@ref-field]");

			if (refFields != null && !refFields.isEmpty()) {
				for (Element reffield : refFields) {
					String ref = reffield.attributeValue("ref-field");
					// The split is at the last dot: "User.ID" gives refcls "User" and refField
					// "ID". A value without a dot gives pos -1, and substring(0, -1) throws
					// StringIndexOutOfBoundsException.
					int pos = ref.lastIndexOf('.');

					String refcls = ref.substring(0, pos);
					String refField = ref.substring(pos + 1);
					Map<String, Object> refvalMap = saveValueCache.get(refcls);

					// When the referenced class was saved, its value replaces any text the element
					// carried, even when the cached map lacks the key and the value put is null;
					// otherwise the deserialized value stays.
					if (refvalMap != null) {
						model.put(reffield.getName(), refvalMap.get(refField));
					}
				}
			}

			// The model is cached after this call, by reference, so later ref-field lookups read
			// the map as it stands once the save returns.
			resultVal += this.getDao().saveModelData(cls, model);

			// The first TABLE of a given class wins; a second TABLE with the same CLASS_NAME does
			// not replace the cached map.
			if (!saveValueCache.containsKey(className)) {
				saveValueCache.put(className, model);
			}
		}

		return resultVal;
	}

	/**
	 * 根据主键更新普通单条数据
	 * 
	 * @param className
	 *            表实体名称
	 * @param xml
	 *            更新的实体数据（Xml格式）
	 * @param isFilterNull
	 *            是否过滤空字段
	 * @return int 0：更新失败；非0：更新的记录数
	 */
	@Business
	public int commonObjUpdateByPk(String className, String xml, boolean isFilterNull) throws Exception {
		Class<?> cls = getSchemaClass(className);
		Map<String, Object> map = SerializerUtil.deserialize2map(cls, xml);
		if (isFilterNull) {
			// Removing null from the values view drops every entry whose value is null, so those
			// keys are absent from the map passed to update.
			map.values().removeAll(Collections.singleton(null));
		}

		// Returns the count reported by the session update for this class.
		return getDao().getSession().update(map, cls);
	}

	/**
	 * 根据主键更新业务数据
	 * 
	 * @param xml
	 *            更新的业务实体数据（Xml格式）
	 * @param isFilterNull
	 *            是否过滤空字段
	 * @return int -1：无数据；否则为更新结果
	 */
	@Business
	public int commonObjsUpdateByPk(String xml, boolean isFilterNull) throws Exception {
		// Stays -1 when the document has no TABLE nodes, because the dao is then not called.
		int resultVal = -1;
		// 根据xml数据生成业务实体对象
		Document doc = parseXml(xml);
		List<Element> tblnodes = doc.selectNodes("/TABLES/TABLE");
		List<Serializable> pojos = new ArrayList<Serializable>();

		for (Element tbl : tblnodes) {
			// 不要将CLASS_NAME取自表名
			String className = tbl.attributeValue("CLASS_NAME");
			Class<?> cls = getSchemaClass(className);
			// Each TABLE element becomes an instance of its CLASS_NAME class; the cast below
			// throws ClassCastException if that class is not Serializable.
			Object pojo = SerializerUtil.deserialize(cls, tbl);
			pojos.add((Serializable) pojo);
		}

		// 处理数据库更新
		if (!pojos.isEmpty()) {
			// All objects go to the dao in one call together with the null-filtering flag.
			resultVal = this.getDao().updateBusinessObjsCol(isFilterNull, pojos);
		}

		return resultVal;
	}

	/**
	 * 根据查询条件更新单表
	 * 
	 * @param xml
	 *            xml数据
	 * @return int 初始值-1与更新结果的累加
	 */
	@Business
	public int commonObjUpdateByCondition(String xml) throws Exception {
		// The update count is added to -1, so updating three rows returns 2 and updating none
		// returns -1.
		int resultVal = -1;
		String sql = null;

		ISqlParser sqlParser = dao.getSqlParser();
		// The command gathers table name, SET fields and filter, and its toString produces the
		// final SQL text.
		DbCommand cmd = new DbCommand(sqlParser, DbCommandType.UpdateCommand);

		Document doc = parseXml(xml);
		Element tblElement = doc.getRootElement();
		// Here the root element itself is the table and names it with TABLE_NAME, unlike the
		// multi-table methods that read /TABLES/TABLE.
		String tblName = tblElement.attributeValue("TABLE_NAME");

		cmd.setTableName(tblName);

		// MODEL数据
		Element modelInfo = tblElement.element("MODEL");
		List<Element> modelElems = modelInfo.selectNodes("*");
		// Only ParamType "String" or "Numeric" adds a SET field; a child with any other or no
		// ParamType is skipped.
		for (Element e : modelElems) {
			String nodeName = e.getName();
			String modelParamType = e.attributeValue("ParamType");
			String modelNodeValue = e.getText();
			if ("String".equals(modelParamType)) {
				cmd.addField(nodeName, modelNodeValue);
			}
			else if ("Numeric".equals(modelParamType)) {
				cmd.addField(nodeName, modelNodeValue, SqlParamType.Numeric);
			}
		}

		// 条件数据
		Element sqlWhereInfo = tblElement.element("SqlWhereInfo");
		List<Element> sqlWhereInfoElems = sqlWhereInfo.selectNodes("*");
		List<SqlCondition> sqlConditions = new ArrayList<SqlCondition>();
		// A WHEREINFO child becomes one grouping SqlCondition holding its children as nested
		// conditions; every other child is a single condition whose column is the element name and
		// whose value is its text.
		for (Element e : sqlWhereInfoElems) {
			String nodeName = e.getName();
			if ("WHEREINFO".equals(nodeName)) {
				SqlCondition sc1 = new SqlCondition();
				List<Element> whls = e.selectNodes("*");
				for (Element whl : whls) {
					String whereInfoName = whl.getName();
					String whereInfoRelationType = whl.attributeValue("RelationType");
					String whereInfoLogicType = whl.attributeValue("LogicType");
					String whereInfoParamType = whl.attributeValue("ParamType");

					String whereInfoValue = whl.getText();
					// The transform helpers call equals on the attribute value, so a missing
					// RelationType, LogicType or ParamType throws NullPointerException, while an
					// unrecognized value maps to null.
					SqlCondition c = new SqlCondition(whereInfoName, whereInfoValue, transformSqlLogicType(whereInfoLogicType), transformRelationType(whereInfoRelationType),
							transformSqlParamType(whereInfoParamType));
					sc1.getSqlConditions().add(c);
				}
				sqlConditions.add(sc1);
			}
			else {
				String relationType = e.attributeValue("RelationType");
				String logicType = e.attributeValue("LogicType");
				String paramType = e.attributeValue("ParamType");

				String nodeValue = e.getText();
				SqlCondition sc = new SqlCondition(nodeName, nodeValue, transformSqlLogicType(logicType), transformRelationType(relationType), transformSqlParamType(paramType));
				sqlConditions.add(sc);
			}
		}

		SqlCondition[] conditionArray = new SqlCondition[sqlConditions.size()];
		// Conditions keep document order, with groups in place among the single conditions.
		cmd.setFilter(sqlConditions.toArray(conditionArray));
		sql = cmd.toString();

		// The statement runs with no bound parameters.
		resultVal += this.getDao().update(sql, new SqlParameter[0]);

		return resultVal;
	}

	/**
	 * 根据查询条件更新多表
	 * 
	 * @param xml
	 *            xml数据
	 * @return boolean 最后一张表的更新结果
	 */
	@Business
	public boolean commonObjsUpdateByCondition(String xml) throws Exception {
		// Overwritten for every table, so only the last table's execute result is returned, and
		// false when there are no TABLE nodes.
		boolean result = false;
		String sql = null;

		ISqlParser sqlParser = dao.getSqlParser();
		Document doc = parseXml(xml);
		List<Element> tblnodes = doc.selectNodes("/TABLES/TABLE");
		for (Element tbl : tblnodes) {
			// A fresh command per table keeps fields and filters from carrying over between
			// tables.
			DbCommand cmd = new DbCommand(sqlParser, DbCommandType.UpdateCommand);

			// TABLE_NAME is used directly as the table name; no class lookup happens here.
			String className = tbl.attributeValue("TABLE_NAME");
			cmd.setTableName(className);

			// MODEL数据
			Element modelInfo = tbl.element("MODEL");
			List<Element> modelElems = modelInfo.selectNodes("*");
			// Same SET-field rule as the single-table update: only String and Numeric ParamType
			// values are added.
			for (Element e : modelElems) {
				String nodeName = e.getName();
				String modelParamType = e.attributeValue("ParamType");
				String modelNodeValue = e.getText();
				if ("String".equals(modelParamType)) {
					cmd.addField(nodeName, modelNodeValue);
				}
				else if ("Numeric".equals(modelParamType)) {
					cmd.addField(nodeName, modelNodeValue, SqlParamType.Numeric);
				}
			}
			// 条件数据
			Element sqlWhereInfo = tbl.element("SqlWhereInfo");
			List<Element> sqlWhereInfoElems = sqlWhereInfo.selectNodes("*");
			List<SqlCondition> sqlConditions = new ArrayList<SqlCondition>();
			// Conditions are built with the same WHEREINFO grouping rules as
			// commonObjUpdateByCondition.
			for (Element e : sqlWhereInfoElems) {
				String nodeName = e.getName();
				if ("WHEREINFO".equals(nodeName)) {
					SqlCondition sc1 = new SqlCondition();
					List<Element> whls = e.selectNodes("*");
					for (Element whl : whls) {
						String whereInfoName = whl.getName();
						String whereInfoRelationType = whl.attributeValue("RelationType");
						String whereInfoLogicType = whl.attributeValue("LogicType");
						String whereInfoParamType = whl.attributeValue("ParamType");

						String whereInfoValue = whl.getText();
						SqlCondition c = new SqlCondition(whereInfoName, whereInfoValue, transformSqlLogicType(whereInfoLogicType), transformRelationType(whereInfoRelationType),
								transformSqlParamType(whereInfoParamType));
						sc1.getSqlConditions().add(c);
					}
					sqlConditions.add(sc1);
				}
				else {
					String relationType = e.attributeValue("RelationType");
					String logicType = e.attributeValue("LogicType");
					String paramType = e.attributeValue("ParamType");

					String nodeValue = e.getText();
					SqlCondition sc = new SqlCondition(nodeName, nodeValue, transformSqlLogicType(logicType), transformRelationType(relationType), transformSqlParamType(paramType));
					sqlConditions.add(sc);
				}
			}

			SqlCondition[] conditionArray = new SqlCondition[sqlConditions.size()];
			cmd.setFilter(sqlConditions.toArray(conditionArray));
			sql = cmd.toString();
			// Each table's statement runs in document order.
			result = this.getDao().execute(sql, new SqlParameter[0]);
		}
		return result;
	}

	/**
	 * 删除普通数据
	 * 
	 * @param className
	 *            表实体名称
	 * @param keyValues
	 *            逗号分隔的主键值（多个值）
	 * @return int -1：无主键；否则为删除结果
	 */
	@Business
	public int commonObjDelete(String className, String keyValues) throws Exception {
		// Stays -1 when the entity's table info has no key field, and then nothing is deleted.
		int retval = -1;
		Session session = dao.getSession();
		Class<?> cls = getSchemaClass(className);
		TableInfo info = session.getTableInfo(cls);
		FieldInfo field = info.getKey();

		if (field != null) {
			// Key values split on commas, so "1,2,3" yields an IN filter on the key column with
			// three values; an empty string still yields one empty value.
			retval = session.delete(Sql.delete(info.getTableName()).where(FilterUtil.in(field.getName(), keyValues.split(","))));
		}
		return retval;
	}

	/**
	 * 根据查询条件删除单表
	 * 
	 * @param xml
	 *            xml数据
	 * @return boolean 删除是否成功
	 */
	@Business
	public boolean commonObjDeleteByCondition(String xml) throws Exception {
		boolean flag = false;
		String sql = null;

		ISqlParser sqlParser = this.dao.getSqlParser();
		// A delete command has no SET part, so no MODEL section is read here.
		DbCommand cmd = new DbCommand(sqlParser, DbCommandType.DeleteCommand);

		Document doc = parseXml(xml);
		Element tblElement = doc.getRootElement();
		String tblName = tblElement.attributeValue("TABLE_NAME");
		cmd.setTableName(tblName);

		// 条件数据
		Element sqlWhereInfo = tblElement.element("SqlWhereInfo");
		// A missing SqlWhereInfo element makes element return null, and selectNodes then throws
		// NullPointerException.
		List<Element> sqlWhereInfoElems = sqlWhereInfo.selectNodes("*");
		List<SqlCondition> sqlConditions = new ArrayList<SqlCondition>();
		// Conditions are built with the same WHEREINFO grouping rules as the update methods.
		for (Element e : sqlWhereInfoElems) {
			String nodeName = e.getName();
			if ("WHEREINFO".equals(nodeName)) {
				SqlCondition sc1 = new SqlCondition();
				List<Element> whls = e.selectNodes("*");
				for (Element whl : whls) {
					String whereInfoName = whl.getName();
					String whereInfoRelationType = whl.attributeValue("RelationType");
					String whereInfoLogicType = whl.attributeValue("LogicType");
					String whereInfoParamType = whl.attributeValue("ParamType");

					String whereInfoValue = whl.getText();
					SqlCondition c = new SqlCondition(whereInfoName, whereInfoValue, transformSqlLogicType(whereInfoLogicType), transformRelationType(whereInfoRelationType),
							transformSqlParamType(whereInfoParamType));
					sc1.getSqlConditions().add(c);
				}
				sqlConditions.add(sc1);
			}
			else {
				String relationType = e.attributeValue("RelationType");
				String logicType = e.attributeValue("LogicType");
				String paramType = e.attributeValue("ParamType");

				String nodeValue = e.getText();
				SqlCondition sc = new SqlCondition(nodeName, nodeValue, transformSqlLogicType(logicType), transformRelationType(relationType), transformSqlParamType(paramType));
				sqlConditions.add(sc);
			}
		}

		SqlCondition[] conditionArray = new SqlCondition[sqlConditions.size()];
		cmd.setFilter(sqlConditions.toArray(conditionArray));
		sql = cmd.toString();

		// Returns the dao's execute result directly.
		flag = this.getDao().execute(sql, new SqlParameter[0]);

		return flag;
	}

	/**
	 * 根据查询条件删除多表
	 * 
	 * @param xml
	 *            xml数据
	 * @return boolean 最后一张表的删除结果
	 */
	@Business
	public boolean commonObjsDeleteByCondition(String xml) throws Exception {
		// Overwritten for every table, so the last table's execute result is returned, and false
		// when there are no TABLE nodes.
		boolean resultVal = false;
		String sql = null;
		ISqlParser sqlParser = dao.getSqlParser();

		Document doc = parseXml(xml);
		List<Element> tblnodes = doc.selectNodes("/TABLES/TABLE");
		for (Element tbl : tblnodes) {
			DbCommand cmd = new DbCommand(sqlParser, DbCommandType.DeleteCommand);

			String className = tbl.attributeValue("TABLE_NAME");
			cmd.setTableName(className);

			// 条件数据
			Element sqlWhereInfo = tbl.element("SqlWhereInfo");
			List<Element> el = sqlWhereInfo.selectNodes("*");
			List<SqlCondition> sqlConditions = new ArrayList<SqlCondition>();
			// Conditions are built with the same WHEREINFO grouping rules as the single-table
			// delete.
			for (Element e : el) {
				String nodeName = e.getName();
				if ("WHEREINFO".equals(nodeName)) {
					SqlCondition sc1 = new SqlCondition();
					List<Element> whls = e.selectNodes("*");
					for (Element whl : whls) {
						String whereInfoName = whl.getName();
						String whereInfoRelationType = whl.attributeValue("RelationType");
						String whereInfoLogicType = whl.attributeValue("LogicType");
						String whereInfoParamType = whl.attributeValue("ParamType");

						String whereInfoValue = whl.getText();
						SqlCondition c = new SqlCondition(whereInfoName, whereInfoValue, transformSqlLogicType(whereInfoLogicType), transformRelationType(whereInfoRelationType),
								transformSqlParamType(whereInfoParamType));
						sc1.getSqlConditions().add(c);
					}
					sqlConditions.add(sc1);
				}
				else {
					String relationType = e.attributeValue("RelationType");
					String logicType = e.attributeValue("LogicType");
					String paramType = e.attributeValue("ParamType");

					String nodeValue = e.getText();
					SqlCondition sc = new SqlCondition(nodeName, nodeValue, transformSqlLogicType(logicType), transformRelationType(relationType), transformSqlParamType(paramType));
					sqlConditions.add(sc);
				}
			}
			SqlCondition[] conditionArray = new SqlCondition[sqlConditions.size()];
			cmd.setFilter(sqlConditions.toArray(conditionArray));
			sql = cmd.toString();

			resultVal = this.getDao().execute(sql, new SqlParameter[0]);
		}

		return resultVal;
	}

	/**
	 * Writes a one-sheet .xls file: a header row built from the comma-separated colnames and
	 * colwidths, then one row per query result holding the columns named in colfields.
	 */
	@Business(log = false, trans = false)
	public File commonExport(String name, String queryXml, String colfields, String colnames, String colwidths) throws Exception {
		// The header loop indexes widths with each name's position, so fewer widths than names
		// throws ArrayIndexOutOfBoundsException; fields sets the data column count on its own.
		String names[] = colnames.split(",");
		String widths[] = colwidths.split(",");
		String fields[] = colfields.split(",");

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(name);

		HSSFRow row0 = sheet.createRow(0);
		// Row heights are in twentieths of a point, so 400 gives a 20-point header row.
		row0.setHeight((short) 400);
		row0.setRowNum(0);

		HSSFCellStyle cellStyle0 = wb.createCellStyle();
		cellStyle0.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		cellStyle0.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		cellStyle0.setWrapText(true);
		HSSFFont font0 = wb.createFont();
		font0.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font0.setFontName("宋体");
		// Also in twentieths of a point: 195 is 9.75 points.
		font0.setFontHeight((short) 195);
		font0.setColor(HSSFColor.RED.index);
		cellStyle0.setFont(font0);
		cellStyle0.setWrapText(true);
		cellStyle0.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		cellStyle0.setBottomBorderColor(HSSFColor.BLACK.index);
		cellStyle0.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		cellStyle0.setLeftBorderColor(HSSFColor.BLACK.index);
		cellStyle0.setBorderRight(HSSFCellStyle.BORDER_THIN);
		cellStyle0.setRightBorderColor(HSSFColor.BLACK.index);
		cellStyle0.setBorderTop(HSSFCellStyle.BORDER_THIN);
		cellStyle0.setTopBorderColor(HSSFColor.BLACK.index);

		HSSFCell cell0 = null;

		for (int i = 0; i < names.length; i++) {
			cell0 = row0.createCell(i);
			cell0.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell0.setCellStyle(cellStyle0);
			cell0.setCellValue(new HSSFRichTextString(names[i]));
			// The cast applies before the multiplication, so "120.7" truncates to 120 and sets a
			// width of 3600 units of 1/256 character, about 14 characters.
			sheet.setColumnWidth(i, (int) Double.parseDouble(widths[i]) * 30);
		}

		SqlQuery query = SerializerUtil.deserialize(SqlQuery.class, queryXml);
		// The select is built exactly as in commonXmlQuery, but rows come back as maps keyed by
		// column name.
		String executeSql = getDao().getSqlParser().getSelectCommandString(query);

		List<Map<String, Object>> queryForListMap = this.getDao().queryForListMap(executeSql, new SqlParameter[0]);

		HSSFCellStyle cellStyle1 = wb.createCellStyle();

		cellStyle1.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		cellStyle1.setBottomBorderColor(HSSFColor.BLACK.index);
		cellStyle1.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		cellStyle1.setLeftBorderColor(HSSFColor.BLACK.index);
		cellStyle1.setBorderRight(HSSFCellStyle.BORDER_THIN);
		cellStyle1.setRightBorderColor(HSSFColor.BLACK.index);
		cellStyle1.setBorderTop(HSSFCellStyle.BORDER_THIN);
		cellStyle1.setTopBorderColor(HSSFColor.BLACK.index);

		// Data rows start at index 1 because row 0 holds the headers.
		int i = 0;

		for (Map<String, Object> map : queryForListMap) {
			i++;
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < fields.length; j++) {
				HSSFCell cell = row.createCell(j);
				// The lookup key must match the map's column key exactly; an absent or null value
				// becomes an empty cell.
				Object val = map.get(fields[j]);
				String strVal = null;
				// Timestamp extends Date, so the first test already covers it. A Timestamp's text
				// carries fractional seconds after position 19 and is cut there.
				if (val instanceof Date || val instanceof Timestamp) {
					// 截取到秒（yyyy-MM-dd HH:mm:ss），较短的日期值原样输出
					String dateText = val.toString();
					strVal = dateText.length() > 19 ? dateText.substring(0, 19) : dateText;
				}
				else {
					if (val == null) {
						strVal = "";
					}
					else {
						strVal = String.valueOf(val);
					}
				}

				// Every value is written as a string, so numbers appear as text cells.
				cell.setCellValue(strVal);
				cell.setCellStyle(cellStyle1);
			}
		}

		// The temporary file gets the prefix "export" and the default suffix; it is returned to
		// the caller and never deleted here.
		File file = File.createTempFile("export", null);
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();

		return file;
	}

	/**
	 * 数据库与Net类型转换( 接口需要用到）
	 * 
	 * @param param
	 * @return
	 */
	protected SqlParamType transformSqlParamType(String param) {
		// Unrecognized strings return null, and a null argument throws NullPointerException
		// because equals is called on it.
		SqlParamType sqlParamType = null;
		if (param.equals("String")) {
			sqlParamType = SqlParamType.String;
		}
		else if (param.equals("Numeric")) {
			sqlParamType = SqlParamType.Numeric;
		}
		else if (param.equals("DateTime")) {
			sqlParamType = SqlParamType.DateTime;
		}
		else if (param.equals("Boolean")) {
			sqlParamType = SqlParamType.Boolean;
		}
		return sqlParamType;
	}

	/**
	 * 数据库与Net类型转换( 接口需要用到）
	 * 
	 * @param logic
	 * @return
	 */
	protected SqlLogicType transformSqlLogicType(String logic) {
		// Unrecognized strings return null, and a null argument throws NullPointerException.
		SqlLogicType logicType = null;
		if (logic.equals("And")) {
			logicType = SqlLogicType.And;
		}
		else if (logic.equals("AndAll")) {
			logicType = SqlLogicType.AndAll;
		}
		else if (logic.equals("Or")) {
			logicType = SqlLogicType.Or;
		}
		else if (logic.equals("OrAll")) {
			logicType = SqlLogicType.OrAll;
		}
		return logicType;
	}

	/**
	 * 数据库与Net类型转换( 接口需要用到）
	 * 
	 * @param relationType
	 * @return
	 */
	protected SqlRelationType transformRelationType(String relationType) {
		// Each supported name maps to the enum constant of the same name; anything else returns
		// null, and null input throws NullPointerException.
		SqlRelationType relation = null;
		if (relationType.equals("Equal")) {
			relation = SqlRelationType.Equal;
		}
		else if (relationType.equals("Than")) {
			relation = SqlRelationType.Than;
		}
		else if (relationType.equals("Less")) {
			relation = SqlRelationType.Less;
		}
		else if (relationType.equals("ThanEqual")) {
			relation = SqlRelationType.ThanEqual;
		}
		else if (relationType.equals("LessEqual")) {
			relation = SqlRelationType.LessEqual;
		}
		else if (relationType.equals("NotEqual")) {
			relation = SqlRelationType.NotEqual;
		}
		else if (relationType.equals("Like")) {
			relation = SqlRelationType.Like;
		}
		else if (relationType.equals("In")) {
			relation = SqlRelationType.In;
		}
		else if (relationType.equals("NotIn")) {
			relation = SqlRelationType.NotIn;
		}
		else if (relationType.equals("Between")) {
			relation = SqlRelationType.Between;
		}
		else if (relationType.equals("Custom")) {
			relation = SqlRelationType.Custom;
		}
		else if (relationType.equals("NotLike")) {
			relation = SqlRelationType.NotLike;
		}
		else if (relationType.equals("CustomLike")) {
			relation = SqlRelationType.CustomLike;
		}
		else if (relationType.equals("IsNull")) {
			relation = SqlRelationType.IsNull;
		}
		else if (relationType.equals("IsNotNull")) {
			relation = SqlRelationType.IsNotNull;
		}
		else if (relationType.equals("Exists")) {
			relation = SqlRelationType.Exists;
		}
		else if (relationType.equals("NotExists")) {
			relation = SqlRelationType.NotExists;
		}
		else if (relationType.equals("ILike")) {
			relation = SqlRelationType.ILike;
		}
		else if (relationType.equals("IEqual")) {
			relation = SqlRelationType.IEqual;
		}
		return relation;
	}

	/**
	 * 通过sql的数据列类型转换为反射类的类型
	 * 
	 * @param sqlType
	 * @return
	 */
	protected Class<?> getTargetSqlClass(int sqlType) {
		// Maps a java.sql.Types code to a Java class, for example TINYINT to Short, SMALLINT to
		// Integer, BIGINT to BigInteger and DECIMAL to Double; any code not listed returns null.
		Class<?> cls = null;

		switch (sqlType) {
		case Types.TINYINT:
			cls = Short.class;
			break;
		case Types.BIGINT:
			cls = BigInteger.class;
			break;
		case Types.DECIMAL:
			cls = Double.class;
			break;
		case Types.INTEGER:
			cls = Integer.class;
			break;
		case Types.SMALLINT:
			cls = Integer.class;
			break;
		case Types.FLOAT:
			cls = Float.class;
			break;
		case Types.DOUBLE:
			cls = Double.class;
			break;
		case Types.BOOLEAN:
			cls = Boolean.class;
			break;
		case Types.DATE:
			cls = java.sql.Date.class;
			break;
		case Types.TIME:
			cls = Time.class;
			break;
		case Types.TIMESTAMP:
			cls = Timestamp.class;
			break;
		default:
			break;
		}

		return cls;
	}

	/**
	 * 获取架构实体类对象
	 * 
	 * @param classPath
	 *            类完整路径
	 * @return 架构实体对象
	 * @throws ClassNotFoundException
	 */
	protected Class<?> getSchemaClass(String classPath) throws ClassNotFoundException {
		// Delegates to the injected loader, so setClassLoader must have been called first.
		return classLoader.loadClass(classPath);
	}

	/**
	 * 是否JSON请求
	 * 
	 * @return
	 */
	protected boolean isJsonRequest() {
		// A missing "DataType" value gives null, which equalsIgnoreCase treats as no match, so XML
		// is the default; "JSON" in any case selects JSON.
		return "json".equalsIgnoreCase((String) ThreadLocalUtil.get("DataType"));
	}

	/**
	 * 解析xml文本，不加载外部实体
	 */
	private Document parseXml(String xml) throws Exception {
		SAXReader reader = new SAXReader();
		// Turns off external general and parameter entities before parsing, so entity references
		// to outside resources are not loaded; an unsupported feature throws and propagates.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Parses from the in-memory string.
		return reader.read(new StringReader(xml));
	}

	public IClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(IClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Dao数据库操作类
	 */
	public IDao getDao() {
		return dao;
	}

	public void setDao(IDao dao) {
		this.dao = dao;
	}

	public static void main(String[] args) {
		// Prints the elapsed milliseconds between this line and the print statement.
		long start = System.currentTimeMillis();
		String className = "User";
		String objXml = "<USER><ID>7</ID><ADDRESS>test11</ADDRESS><BIRTHDAY>2013-06-23 13:00:00</BIRTHDAY><CREATE_TIME>2013-06-23 12:00:00</CREATE_TIME><DESCRIPTION>1</DESCRIPTION><EMAIL>sample.user@mail.example</EMAIL><LOGIN_NAME>test</LOGIN_NAME><PASSWORD>123456</PASSWORD><SEX>1</SEX><STATE>1</STATE><USER_CARD>1</USER_CARD><USER_NAME>test</USER_NAME><USER_TYPE>1</USER_TYPE></USER>";
		objXml = "<LOGIN_NAME>demo_user</LOGIN_NAME><PASSWORD>1</PASSWORD><MOBILE_PHONE>10000000000</MOBILE_PHONE><EMAIL>sample.user@mail.example</EMAIL><DESCRIPTION>demo_user</DESCRIPTION><STATE>0</STATE><RIGHT_LEVEL>0</RIGHT_LEVEL><APP_PARAM><Param><PageTheme>jsnet</PageTheme><PageStyle>default.htm</PageStyle></Param></APP_PARAM><GROUP_USER>1</GROUP_USER><ROLE_USER>1</ROLE_USER>";
		// Sample of the layout commonObjsInsert reads: the later TABLE elements take USER_ID from
		// the saved User model through ref-field='User.ID'.
		String objMoreXml = "<TABLES><TABLE CLASS_NAME='User'><ADDRESS>test</ADDRESS><BIRTHDAY>2013-06-23 13:00:00</BIRTHDAY><CREATE_TIME>2013-06-23 12:00:00</CREATE_TIME><DESCRIPTION>1</DESCRIPTION><EMAIL>sample.user@mail.example</EMAIL><LOGIN_NAME>test</LOGIN_NAME><PASSWORD>123456</PASSWORD><SEX>1</SEX><STATE>1</STATE><USER_CARD>1</USER_CARD><USER_NAME>test</USER_NAME><USER_TYPE>1</USER_TYPE></TABLE><TABLE CLASS_NAME='Usertemplate'><USER_ID ref-field='User.ID'></USER_ID><BACKGROUND_IMAGE>../images/bg.jpg</BACKGROUND_IMAGE><PAGE_INDEX>1</PAGE_INDEX><REPORT_INDEX>2</REPORT_INDEX></TABLE><TABLE CLASS_NAME='Usertorole'><USER_ID ref-field='User.ID'>1</USER_ID><ROLE_ID>1</ROLE_ID></TABLE></TABLES>";
		String sql = "select * from UUM_USER";
		System.out.println("耗时：" + (System.currentTimeMillis() - start) + " ms");
	}
}
