/*
 * Runs parameterized SQL through JDBC connections from a DataSource and returns rows as lists of
 * column-label maps, dom4j XML documents or Gson JSON strings. Every query and update goes through
 * getConnection and release. While beginTransation has stored a connection in the thread-local,
 * calls on the same thread share it, and only commitTransation or rollbackTransation closes it;
 * otherwise each call opens and closes its own. All reads go through query, which pages by
 * skipping rows, and bind, which turns plain java.util.Date values into Timestamps. Inserts and
 * bean updates use table metadata from the Session built on this Dao.
 */
package melletec.frame.dataaccess;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import melletec.orm.session.Session;
import melletec.orm.tableinfo.FieldInfo;
import melletec.orm.tableinfo.TableInfo;
import melletec.sqlclient.ISqlParser;
import melletec.sqlclient.SqlParser;
import melletec.util.DateUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.uorm.dao.common.SqlParameter;

import com.google.gson.GsonBuilder;

/**
 * 数据访问类, 基于DataSource的JDBC实现
 */
public class Dao implements IDao
{
    private static final Logger logger = Logger.getLogger(Dao.class);

    /**
     * Format that toText applies to date values in the XML and JSON output.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前线程事务的连接
     */
    private final ThreadLocal<Connection> transConnection = new ThreadLocal<Connection>();

    /**
     * Built with this Dao; supplies the TableInfo used by saveModelData and updateBusinessObjsCol,
     * and performs the per-object update.
     */
    private final Session session = new Session(this);

    /**
     * Must be set through setDataSource before any call, because getConnection and beginTransation
     * read it directly.
     */
    private DataSource dataSource;

    @Override
    public Document fill(String sql, SqlParameter... params) throws SQLException
    {
        // A start of 0 with pageSize -1 reads every row.
        return toDocument(query(sql, params, 0, -1));
    }

    @Override
    public String fillJson(String sql, SqlParameter... params) throws SQLException
    {
        // toJsonRows rewrites dates to text inside the maps before Gson serializes the list.
        return toJson(toJsonRows(query(sql, params, 0, -1)));
    }

    @Override
    public Document fillByPagedQuery(String countSql, String sql, int startNum, int pageSize, SqlParameter... params) throws SQLException
    {
        // Two statements run: the page query, then countSql with the same params. For example, 95
        // matching rows with startNum 20 and pageSize 10 give 10 ROW elements and TOTAL="95".
        Document doc = toDocument(query(sql, params, startNum, pageSize));
        doc.getRootElement().addAttribute("TOTAL", String.valueOf(queryCount(countSql, params)));
        return doc;
    }

    @Override
    public String fillJsonByPagedQuery(String countSql, String sql, int startNum, int pageSize, SqlParameter... params) throws SQLException
    {
        Map<String, Object> page = new LinkedHashMap<String, Object>();
        // LinkedHashMap keeps total ahead of rows in the JSON text.
        page.put("total", queryCount(countSql, params));
        page.put("rows", toJsonRows(query(sql, params, startNum, pageSize)));
        return toJson(page);
    }

    @Override
    public List<Map<String, Object>> queryForListMap(String sql, SqlParameter... params) throws SQLException
    {
        return query(sql, params, 0, -1);
    }

    @Override
    public int saveModelData(Class<?> cls, Map<String, Object> map) throws SQLException
    {
        TableInfo info = session.getTableInfo(cls);
        FieldInfo key = info.getKey();
        // Starts true whenever the entity has a key; a non-null key value in the map turns it off
        // below.
        boolean generateKey = key != null;
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            FieldInfo field = info.getField(entry.getKey());
            // Map keys with no matching field are dropped, and a null key value is dropped so the
            // database supplies it. Example: {id=null, name="a", tmp=1} with key id builds INSERT
            // ... (name) VALUES (?), and generateKey stays true.
            if (field == null || (field == key && entry.getValue() == null))
            {
                continue;
            }
            if (field == key)
            {
                generateKey = false;
            }
            cols.append(cols.length() > 0 ? ", " : "").append(field.getName());
            marks.append(marks.length() > 0 ? ", ?" : "?");
            params.add(new SqlParameter(field.getName(), entry.getValue()));
        }
        String sql = "INSERT INTO " + info.getTableName() + " (" + cols + ") VALUES (" + marks + ")";
        logger.debug(sql);

        Connection conn = getConnection();
        try
        {
            // Passing the key column name asks the driver to return that column through
            // getGeneratedKeys.
            PreparedStatement ps = generateKey ? conn.prepareStatement(sql, new String[] { key.getName() }) : conn.prepareStatement(sql);
            try
            {
                bind(ps, params.toArray(new SqlParameter[params.size()]));
                int rows = ps.executeUpdate();
                if (generateKey)
                {
                    // 数据库生成的主键以主键列名放回map
                    ResultSet rs = ps.getGeneratedKeys();
                    if (rs.next())
                    {
                        // Read as the key field's Java type, so the value put back matches the
                        // entity field.
                        map.put(key.getName(), rs.getObject(1, key.getField().getType()));
                    }
                    rs.close();
                }
                return rows;
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            release(conn);
        }
    }

    @Override
    public int updateBusinessObjsCol(boolean isFilterNull, List<? extends Serializable> objs) throws SQLException
    {
        int rows = 0;
        for (Serializable obj : objs)
        {
            TableInfo info = session.getTableInfo(obj.getClass());
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (FieldInfo field : info.getFields())
            {
                try
                {
                    Object value = field.getField().get(obj);
                    // With isFilterNull, null fields are left out of the map given to
                    // session.update; otherwise nulls are included as well.
                    if (value != null || !isFilterNull)
                    {
                        map.put(field.getName(), value);
                    }
                }
                catch (IllegalAccessException e)
                {
                    // Wrapped so that callers only ever see SQLException.
                    throw new SQLException(e);
                }
            }
            // The row counts of all objects are summed.
            rows += session.update(map, obj.getClass());
        }
        return rows;
    }

    @Override
    public int update(String sql, SqlParameter... params) throws SQLException
    {
        logger.debug(sql);
        Connection conn = getConnection();
        try
        {
            PreparedStatement ps = conn.prepareStatement(sql);
            try
            {
                bind(ps, params);
                return ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            release(conn);
        }
    }

    @Override
    public boolean execute(String sql, SqlParameter... params) throws SQLException
    {
        // True only when at least one row changed, so a statement that affects no rows gives
        // false.
        return update(sql, params) > 0;
    }

    @Override
    public ISqlParser getSqlParser()
    {
        // 每次新建, 调用方设置的自定义解析器不影响其它调用
        return new SqlParser();
    }

    @Override
    public Session getSession()
    {
        return session;
    }

    @Override
    public boolean isTransaction()
    {
        return transConnection.get() != null;
    }

    @Override
    public void beginTransation() throws SQLException
    {
        Connection conn = dataSource.getConnection();
        // With autocommit off, the statements of later calls on this thread stay uncommitted until
        // commitTransation or rollbackTransation.
        conn.setAutoCommit(false);
        transConnection.set(conn);
    }

    @Override
    public void commitTransation() throws SQLException
    {
        Connection conn = transConnection.get();
        // Removed before commit, so the thread leaves the transaction even if commit throws; the
        // finally still closes the connection.
        transConnection.remove();
        try
        {
            conn.commit();
        }
        finally
        {
            conn.close();
        }
    }

    @Override
    public void rollbackTransation() throws SQLException
    {
        Connection conn = transConnection.get();
        // Same order as commitTransation: detach from the thread first, then roll back and close.
        transConnection.remove();
        try
        {
            conn.rollback();
        }
        finally
        {
            conn.close();
        }
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * 事务中取当前线程的连接, 否则取新连接
     */
    private Connection getConnection() throws SQLException
    {
        Connection conn = transConnection.get();
        return conn != null ? conn : dataSource.getConnection();
    }

    /**
     * 释放非事务连接
     */
    private void release(Connection conn) throws SQLException
    {
        // The transaction's connection is left open for the next call on this thread.
        if (conn != transConnection.get())
        {
            conn.close();
        }
    }

    private void bind(PreparedStatement ps, SqlParameter[] params) throws SQLException
    {
        // A null params array binds nothing; JDBC parameter indexes start at 1.
        for (int i = 0; params != null && i < params.length; i++)
        {
            Object value = params[i].getValue();
            // A plain java.util.Date becomes a Timestamp that keeps its milliseconds; the java.sql
            // subtypes pass through unchanged.
            if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof Timestamp))
            {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /**
     * 查询从startNum(0开始)起的pageSize行, pageSize小于0时取全部
     */
    private List<Map<String, Object>> query(String sql, SqlParameter[] params, int startNum, int pageSize) throws SQLException
    {
        logger.debug(sql);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Connection conn = getConnection();
        try
        {
            PreparedStatement ps = conn.prepareStatement(sql);
            try
            {
                bind(ps, params);
                // Rows before startNum are read and dropped on the client side; a negative
                // startNum counts as 0.
                int skip = Math.max(startNum, 0);
                if (pageSize >= 0)
                {
                    // Caps the driver at skip+pageSize rows. For example, startNum 20 with
                    // pageSize 10 sets a limit of 30; rows 0-19 are skipped and rows 20-29 are
                    // returned.
                    ps.setMaxRows(skip + pageSize);
                }
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next())
                {
                    if (skip-- > 0)
                    {
                        continue;
                    }
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                    {
                        // Column labels are the keys, so SQL aliases name the entries; a label
                        // repeated in the select keeps only its last value.
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
                rs.close();
            }
            finally
            {
                ps.close();
            }
        }
        finally
        {
            release(conn);
        }
        return rows;
    }

    private int queryCount(String countSql, SqlParameter[] params) throws SQLException
    {
        List<Map<String, Object>> rows = query(countSql, params, 0, -1);
        // The first column of the first row is taken as the count, whatever its label, and it must
        // be a Number.
        return ((Number) rows.get(0).values().iterator().next()).intValue();
    }

    private Document toDocument(List<Map<String, Object>> rows)
    {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("ROOT");
        for (Map<String, Object> row : rows)
        {
            Element rowElement = root.addElement("ROW");
            for (Map.Entry<String, Object> col : row.entrySet())
            {
                // Each column label becomes an element name under ROW; a null value leaves the
                // element empty.
                Element colElement = rowElement.addElement(col.getKey());
                if (col.getValue() != null)
                {
                    colElement.setText(String.valueOf(toText(col.getValue())));
                }
            }
        }
        return doc;
    }

    private List<Map<String, Object>> toJsonRows(List<Map<String, Object>> rows)
    {
        for (Map<String, Object> row : rows)
        {
            for (Map.Entry<String, Object> col : row.entrySet())
            {
                // Changes values inside the caller's maps; only Date values differ afterwards.
                col.setValue(toText(col.getValue()));
            }
        }
        return rows;
    }

    /**
     * 日期转为yyyy-MM-dd HH:mm:ss文本, 其它值不变
     */
    private Object toText(Object value)
    {
        return value instanceof Date ? DateUtil.formatDateString((Date) value, DATE_PATTERN) : value;
    }

    private String toJson(Object value)
    {
        // serializeNulls keeps null columns as keys with null values, and disableHtmlEscaping
        // leaves characters such as < and & unescaped.
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(value);
    }
}
