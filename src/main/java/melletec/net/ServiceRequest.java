package melletec.net;

import java.util.Date;

/**
 * Plain record of one request and its response; both timestamps start at construction time and
 * RequestState starts at 0.
 */
public class ServiceRequest
{
	/// <summary>
	/// 请求编号
	/// </summary>
	public String															RequetsID;

	/// <summary>
	/// 请求Action
	/// </summary>
	public String															RequestAction	= "";

	/// <summary>
	/// 请求地址
	/// </summary>
	public String															RequestUrl		= "";

	/// <summary>
	/// 来源节点代码
	/// </summary>
	public String															SourceCode;

	/// <summary>
	/// 目标节点代码
	/// </summary>
	public String															TargetCode;

	/// <summary>
	/// 请求用户
	/// </summary>
	public String															RequestUser;

	/// <summary>
	/// 请求Token
	/// </summary>
	public String															RequestToken;

	/// <summary>
	/// 请求类型
	/// </summary>
	public int																RequestType;

	/// <summary>
	/// 请求时间
	/// </summary>
	public Date																RequestTime		= new Date();

	/// <summary>
	/// 响应时间
	/// </summary>
	public Date																RespnoseTime	= new Date();

	/// <summary>
	/// 请求XML
	/// </summary>
	public String															RequestXml;

	/// <summary>
	/// 响应XML
	/// </summary>
	public String															ResponseXml;

	/// <summary>
	/// 请求状态
	/// </summary>
	public int																RequestState	= 0;

	/**
	 * 运行信息
	 */
	public String															StateDesc		= "";
}
