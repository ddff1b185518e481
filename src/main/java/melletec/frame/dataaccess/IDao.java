package melletec.frame.dataaccess;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import melletec.orm.session.Session;
import melletec.sqlclient.ISqlParser;

import org.dom4j.Document;
import org.uorm.dao.common.SqlParameter;

/**
 * 数据访问接口
 */
public interface IDao
{
    /**
     * 查询数据, 结果为&lt;ROOT&gt;&lt;ROW&gt;&lt;列名&gt;值&lt;/列名&gt;...&lt;/ROW&gt;...&lt;/ROOT&gt;
     * 
     * @param sql
     * @param params
     * @return
     * @throws SQLException
     */
    public Document fill(String sql, SqlParameter... params) throws SQLException;

    /**
     * 查询数据, 结果为Json: [{"列名":值,...}]
     * 
     * @param sql
     * @param params
     * @return
     * @throws SQLException
     */
    public String fillJson(String sql, SqlParameter... params) throws SQLException;

    /**
     * 分页查询, ROOT带TOTAL属性(总行数)
     * 
     * @param countSql
     *            统计总行数的sql
     * @param sql
     *            查询sql
     * @param startNum
     *            开始索引(从0开始)
     * @param pageSize
     *            查询行数
     * @param params
     * @return
     * @throws SQLException
     */
    public Document fillByPagedQuery(String countSql, String sql, int startNum, int pageSize, SqlParameter... params) throws SQLException;

    /**
     * 分页查询, 结果为Json: {"total":n,"rows":[...]}
     * 
     * @see #fillByPagedQuery
     */
    public String fillJsonByPagedQuery(String countSql, String sql, int startNum, int pageSize, SqlParameter... params) throws SQLException;

    /**
     * 查询数据, 每行为列名到值的Map
     * 
     * @param sql
     * @param params
     * @return
     * @throws SQLException
     */
    public List<Map<String, Object>> queryForListMap(String sql, SqlParameter... params) throws SQLException;

    /**
     * 插入实体数据. map中无主键值时由数据库生成, 并以主键列名放回map
     * 
     * @param cls
     *            实体类
     * @param map
     *            列名到值
     * @return 插入的记录数
     * @throws SQLException
     */
    public int saveModelData(Class<?> cls, Map<String, Object> map) throws SQLException;

    /**
     * 按主键更新各实体对象
     * 
     * @param isFilterNull
     *            是否过滤空字段
     * @param objs
     *            实体对象
     * @return 更新的记录数
     * @throws SQLException
     */
    public int updateBusinessObjsCol(boolean isFilterNull, List<? extends Serializable> objs) throws SQLException;

    /**
     * 执行更新
     * 
     * @return 影响的记录数
     * @throws SQLException
     */
    public int update(String sql, SqlParameter... params) throws SQLException;

    /**
     * 执行更新
     * 
     * @return 是否有记录变化
     * @throws SQLException
     */
    public boolean execute(String sql, SqlParameter... params) throws SQLException;

    /**
     * 获取Sql解析器
     */
    public ISqlParser getSqlParser();

    /**
     * 获取实体会话
     */
    public Session getSession();

    /**
     * 当前线程是否在事务中
     */
    public boolean isTransaction();

    /**
     * 开始事务, 此后当前线程的调用共用一个连接, 直到提交或回滚
     * 
     * @throws SQLException
     */
    public void beginTransation() throws SQLException;

    /**
     * 提交事务
     * 
     * @throws SQLException
     */
    public void commitTransation() throws SQLException;

    /**
     * 回滚事务
     * 
     * @throws SQLException
     */
    public void rollbackTransation() throws SQLException;
}
