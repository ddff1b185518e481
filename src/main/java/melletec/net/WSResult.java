/*
 * Holds one call outcome as an error code, error text and result value, and renders them as a
 * small WSResult XML fragment whose string parts are escaped.
 */
package melletec.net;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import melletec.util.XmlUtil;

/**
 * PROPERTY access makes JAXB bind through the getter and setter pairs.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class WSResult
{
	public int	errorCode	= 0;
	public String	errorString	= "";
	public String	resultVal	= "";

	public String toXML()
	{
		StringBuilder sbXml = new StringBuilder();
		sbXml.append("<WSResult>");
		sbXml.append(String.format("<errorCode>%s</errorCode>", getErrorCode()));
		// errorCode is an int and is written as is; both string values pass through
		// XmlUtil.escapeXml before being placed between tags.
		sbXml.append(String.format("<errorString>%s</errorString>", XmlUtil.escapeXml(getErrorString())));
		sbXml.append(String.format("<resultVal>%s</resultVal>", XmlUtil.escapeXml(getResultVal())));
		sbXml.append("</WSResult>");
		return sbXml.toString();
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorString()
	{
		return this.errorString;
	}

	public void setErrorString(String errorString)
	{
		this.errorString = errorString;
	}

	public String getResultVal()
	{
		return this.resultVal;
	}

	public void setResultVal(String resultVal)
	{
		this.resultVal = resultVal;
	}
}
