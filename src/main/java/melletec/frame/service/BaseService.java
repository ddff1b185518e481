/*
 * Base class for services published both as JAX-WS (through @WebService) and as JAX-RS under
 * /BaseService. It offers generic query, insert, update, delete and Excel export endpoints that
 * hand the work to an injected BaseBusiness. Write results are wrapped in a WSResult that holds
 * the business return value as text. Calls that take a className first look up a Spring bean of
 * that name and fall back to baseBusiness. When the isModuleVerification context property is true,
 * each instance registers itself with ModuleVerification, which then sets isServiceEnable through
 * setModuleEnable.
 */
package melletec.frame.service;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import melletec.frame.business.BaseBusiness;
import melletec.frame.security.IModuleVerification;
import melletec.frame.security.ModuleVerification;
import melletec.net.WSResult;
import melletec.util.DateUtil;
import melletec.util.SpringContextUtil;

import org.apache.log4j.Logger;

/**
 * 服务基类
 * 
 * 
 */
@Path("/BaseService")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
@WebService(name = "/BaseService")
public class BaseService implements IModuleVerification {
	private static final Logger logger = Logger.getLogger(BaseService.class);

	// 产品模块代码
	public final static short JMAM = 0x0000;
	public final static short JDVN = 0x0001;
	public final static short JNMP = 0x0002;
	public final static short JSMP = 0x0003;
	public final static short JDIN = 0x0004;
	public final static short JDMA = 0x0005;
	public final static short JPPM = 0x0006;
	public final static short JPPN = 0x0007;
	public final static short JURM = 0x0008;
	// The codes jump from 0x0008 to 0x0014 (20); getModuleCode returns one of these, and
	// subclasses can override it to choose another.
	public final static short JUUM = 0x0014;
	public final static short JCMP = 0x0015;
	public final static short JWFM = 0x0016;
	public final static short JMTC = 0x0017;
	public final static short JDSM = 0x0018;
	public final static short JTSE = 0x0019;
	public final static short JTSM = 0x001A;

	/** 模块是否可使用，模块权限控制用 */
	protected boolean isServiceEnable = true;
	/** BaseBusiness */
	protected BaseBusiness baseBusiness = null;

	// One WSResult is made per service instance, and getEmptyResult returns this same object on
	// every call, so all callers share it.
	private final WSResult emptyResult = new WSResult();

	public BaseService() {
		// If the property is absent, parseBoolean(null) gives false and no check is done.
		// Registration calls getModuleCode and setModuleEnable while the object is still being
		// constructed. A subclass override of getModuleCode therefore runs before the subclass's
		// own fields are set, so it should return a constant.
		if (Boolean.parseBoolean(SpringContextUtil.getContextProperty("isModuleVerification"))) {
			// 注册该模块，并检查授权
			ModuleVerification.registerModule(this);
		}
	}

	@Override
	@WebMethod(exclude = true)
	public int getModuleCode() {
		// This is the default when getModuleCode is not overridden; 0x0014 is 20, which is above
		// zero, so registration accepts it.
		return JUUM;
	}

	@Override
	@WebMethod(exclude = true)
	public void setModuleEnable(boolean isEnable) {
		// Called by ModuleVerification when the module is registered and then from its timer
		// thread every 60 seconds, so the value can change between requests.
		isServiceEnable = isEnable;
	}

	@WebMethod(exclude = true)
	public boolean isModuleEnable() {
		return isServiceEnable;
	}

	/**
	 * 将返回值封装为结果对象
	 * 
	 * @param value
	 *            返回值
	 * @return WSResult 结果对象
	 */
	@WebMethod(exclude = true)
	protected WSResult getResult(String value) {
		// Builds a new WSResult on every call, unlike getEmptyResult.
		WSResult retObj = new WSResult();
		retObj.setResultVal(value);
		return retObj;
	}

	/**
	 * 获取默认结果
	 * 
	 * @return WSResult 默认结果
	 */
	@WebMethod(exclude = true)
	protected WSResult getEmptyResult() {
		return emptyResult;
	}

	/**
	 * 直接利用XML进行数据查询
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonXmlQuery
	 * @param xml
	 * @throws SQLException
	 */
	@POST
	@Path("/commonXmlQuery")
	public WSResult commonXmlQuery(@FormParam("queryXml") String xml) throws SQLException {
		// Returns the business WSResult as it is, while the write endpoints wrap a plain value
		// with getResult. baseBusiness must be set before any endpoint here is called.
		return baseBusiness.commonXmlQuery(xml);
	}

	/**
	 * 分页查询
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonQueryForPage
	 * @param xml
	 * @param startNum
	 * @param pageSize
	 * @throws SQLException
	 */
	@POST
	@Path("/commonQueryForPage")
	public WSResult commonQueryForPage(@FormParam("queryXml") String xml, @FormParam("startPageNum") int startNum, @FormParam("pageSize") int pageSize) throws SQLException {
		// startPageNum and pageSize are passed on unchanged; no range check is made here.
		return baseBusiness.commonQueryForPage(xml, startNum, pageSize);
	}

	/**
	 * 对象插入，优先使用以类名注册的业务对象
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjInsert
	 * @param className
	 * @param xml
	 */
	@POST
	@Path("/commonObjInsert")
	public WSResult commonObjInsert(@FormParam("className") String className, @FormParam("saveXml") String xml) throws Exception {
		// The fallback below is used only when getBean returns null. A bean of that name that is
		// not a BaseBusiness makes the cast throw ClassCastException.
		BaseBusiness businessObj = (BaseBusiness) SpringContextUtil.getBean(className);
		if (businessObj == null) {
			businessObj = this.baseBusiness;
		}
		// String.valueOf turns the business return value into text; a return of 3, for example,
		// gives the result value "3".
		return getResult(String.valueOf(businessObj.commonObjInsert(className, xml)));
	}

	/**
	 * 对象批量插入
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjsInsert
	 * @param xml
	 */
	@POST
	@Path("/commonObjsInsert")
	public WSResult commonObjsInsert(@FormParam("saveXml") String xml) throws Exception {
		return getResult(String.valueOf(baseBusiness.commonObjsInsert(xml)));
	}

	/**
	 * 按主键更新对象，优先使用以类名注册的业务对象
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjUpdateByPk
	 * @param className
	 * @param xml
	 * @param isFilterNull
	 */
	@POST
	@Path("/commonObjUpdateByPk")
	public WSResult commonObjUpdateByPk(@FormParam("className") String className, @FormParam("updateXml") String xml, @FormParam("isFilterNull") boolean isFilterNull) throws Exception {
		// Uses the same bean-by-name lookup as commonObjInsert, and passes isFilterNull on
		// unchanged.
		BaseBusiness businessObj = (BaseBusiness) SpringContextUtil.getBean(className);
		if (businessObj == null) {
			businessObj = this.baseBusiness;
		}
		return getResult(String.valueOf(businessObj.commonObjUpdateByPk(className, xml, isFilterNull)));
	}

	/**
	 * 按主键批量更新对象
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjsUpdateByPk
	 * @param xml
	 * @param isFilterNull
	 */
	@POST
	@Path("/commonObjsUpdateByPk")
	public WSResult commonObjsUpdateByPk(@FormParam("updateXml") String xml, @FormParam("isFilterNull") boolean isFilterNull) throws Exception {
		return getResult(String.valueOf(baseBusiness.commonObjsUpdateByPk(xml, isFilterNull)));
	}

	/**
	 * 根据条件更新
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjUpdateByCondition
	 * @param xml
	 */
	@POST
	@Path("/commonObjUpdateByCondition")
	public WSResult commonObjUpdateByCondition(@FormParam("updateXml") String xml) throws Exception {
		return getResult(String.valueOf(baseBusiness.commonObjUpdateByCondition(xml)));
	}

	/**
	 * 根据条件进行批量更新
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjsUpdateByCondition
	 * @param xml
	 */
	@POST
	@Path("/commonObjsUpdateByCondition")
	public WSResult commonObjsUpdateByCondition(@FormParam("updateXml") String xml) throws Exception {
		return getResult(String.valueOf(baseBusiness.commonObjsUpdateByCondition(xml)));
	}

	/**
	 * 通用删除，优先使用以类名注册的业务对象
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjDelete
	 * @param className
	 * @param ids
	 */
	@POST
	@Path("/commonObjDelete")
	public WSResult commonObjDelete(@FormParam("className") String className, @FormParam("deleteIds") String ids) throws Exception {
		// Uses the same lookup; ids goes to commonObjDelete exactly as it was received.
		BaseBusiness businessObj = (BaseBusiness) SpringContextUtil.getBean(className);
		if (businessObj == null) {
			businessObj = this.baseBusiness;
		}
		return getResult(String.valueOf(businessObj.commonObjDelete(className, ids)));
	}

	/**
	 * 根据条件删除
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjDeleteByCondition
	 * @param xml
	 * @throws Exception
	 */
	@POST
	@Path("/commonObjDeleteByCondition")
	public WSResult commonObjDeleteByCondition(@FormParam("deleteXml") String xml) throws Exception {
		return getResult(String.valueOf(baseBusiness.commonObjDeleteByCondition(xml)));
	}

	/**
	 * 根据条件批量删除
	 * 
	 * @see melletec.frame.business.BaseBusiness#commonObjsDeleteByCondition
	 * @param xml
	 */
	@POST
	@Path("/commonObjsDeleteByCondition")
	public WSResult commonObjsDeleteByCondition(@FormParam("deleteXml") String xml) throws Exception {
		return getResult(String.valueOf(baseBusiness.commonObjsDeleteByCondition(xml)));
	}

	/**
	 * 根据查询条件导出Excel文件
	 */
	@GET
	@Path("/commonExport")
	@WebMethod(exclude = true)
	public Response commonExport(@FormParam("name") String name, @FormParam("isAppendDate") boolean isAppendDate, @FormParam("className") String className, @FormParam("queryXml") String queryXml, @FormParam("colfields") String colfields,
			@FormParam("colnames") String colnames, @FormParam("colwidths") String colwidths) throws Exception {
		String fileName;
		// Each text parameter is turned back into bytes with ISO-8859-1 and read again as UTF-8.
		// This recovers non-ASCII text that the container decoded as ISO-8859-1. colwidths is not
		// converted, and a null parameter throws NullPointerException here.
		name = new String(name.getBytes("iso-8859-1"), "utf-8");
		queryXml = new String(queryXml.getBytes("iso-8859-1"), "utf-8");
		colfields = new String(colfields.getBytes("iso-8859-1"), "utf-8");
		colnames = new String(colnames.getBytes("iso-8859-1"), "utf-8");

		fileName = name;
		if (isAppendDate) {
			// The date is added with no separator, so "report" becomes report followed by
			// yyyy-MM-dd. Only the download name changes; commonExport still receives the plain
			// name.
			fileName += DateUtil.formatDateString(new Date(), "yyyy-MM-dd");
		}
		BaseBusiness businessObj = (BaseBusiness) SpringContextUtil.getBean(className);
		if (businessObj == null) {
			businessObj = this.baseBusiness;
		}
		File file = businessObj.commonExport(name, queryXml, colfields, colnames, colwidths);
		// The download name is encoded as GBK bytes and carried in an ISO-8859-1 string, so the
		// header holds GBK bytes, and ".xls" is added. The body is the File that the business
		// layer returns.
		return Response.ok(file, "application/vnd.ms-excel;charset=utf-8").header("Content-Disposition", "attachment;filename=" + new String(fileName.getBytes("gbk"), "iso-8859-1") + ".xls").build();
	}

	@WebMethod(exclude = true)
	public BaseBusiness getBaseBusiness() {
		return baseBusiness;
	}

	@WebMethod(exclude = true)
	public void setBaseBusiness(BaseBusiness baseBusiness) {
		this.baseBusiness = baseBusiness;
	}
}
