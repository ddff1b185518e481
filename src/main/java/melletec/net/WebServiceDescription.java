/*
 * Describes a parsed web service and builds sample SOAP envelopes for its operations.
 * getRequestSoapFormat and getResponseSoapFormat look an operation up by name, then call
 * getNodeXml, which walks a SchemaNode tree recursively, writing attribute children as
 * name="dataType" and element children as nested tags whose leaf text is the data type. The
 * namespace in force is passed down the recursion so that a child writes xmlns only where it
 * changes.
 */
package melletec.net;

import java.util.List;

import melletec.util.StringUtil;

public class WebServiceDescription
{
	public String							name;
	public String							wsdlAddress;
	public String							targetNamespace;
	public String							description;
	public List<WebServicePort>				ports;

	public WebServiceDescription()
	{
	}

	/**
	 * Searches only the first port's operations, ignoring case, and returns the first match, or
	 * null when there is no port, no operation list or no matching name.
	 */
	public WebServiceOperation getOpeartion(String operationName)
	{
		if (this.ports == null || this.ports.size() == 0 || this.ports.get(0).operations == null)
			return null;

		WebServiceOperation operation = null;
		for (WebServiceOperation o : this.ports.get(0).operations)
		{
			if (o.name.equalsIgnoreCase(operationName))
			{
				operation = o;
				break;
			}
		}
		return operation;
	}

	/**
	 * isParent marks a tree root, which always writes xmlns; children inherit ns. Example: root
	 * GetUser with no namespace, description namespace urn:a, attribute child id of type int and
	 * element child name of type string yields <GetUser xmlns="urn:a"
	 * id="int"><name>string</name></GetUser>.
	 */
	public String getNodeXml(SchemaNode node, boolean isParent, String ns, boolean elementForm)
	{
		if (node == null)
			return "";
		StringBuilder sbNode = new StringBuilder(500);
		sbNode.append("<");
		sbNode.append(node.name);

		String newNs = ns;
		if (isParent)
		{
			// The node's own namespace wins; otherwise the root falls back to the description's
			// namespace.
			newNs = this.targetNamespace;
			sbNode.append(" xmlns=\"");
			if (!StringUtil.isNullOrEmpty(node.targetNamespace))
			{
				sbNode.append(node.targetNamespace);
				newNs = node.targetNamespace;
			}
			else
				sbNode.append(this.targetNamespace);

			sbNode.append("\"");

			if (node.nodes != null && node.nodes.size() > 0)
			{
				for (SchemaNode item : node.nodes)
				{
					if (item.nodeType == 1)
					{
						sbNode.append(" ");
						sbNode.append(item.name);
						sbNode.append("=\"");
						sbNode.append(item.dataType);
						sbNode.append("\"");
					}
				}
			}
			sbNode.append(">");
		}
		else
		{
			newNs = ns;
			// With elementForm on, a child declares xmlns only when its namespace is set and
			// differs from the inherited one; with it off, every child gets xmlns="". The flag
			// given at the root is reused for the whole subtree rather than each child's own
			// field.
			if (elementForm)
			{
				if (!StringUtil.isNullOrEmpty(node.targetNamespace) && !node.targetNamespace.equals(ns))
				{
					newNs = node.targetNamespace;
					sbNode.append(" xmlns=\"");
					sbNode.append(node.targetNamespace);
					sbNode.append("\"");
				}
			}
			else
			{
				sbNode.append(" xmlns=\"\"");
			}

			if (node.nodes != null && node.nodes.size() > 0)
			{
				for (SchemaNode item : node.nodes)
				{
					if (item.nodeType == 1)
					{
						sbNode.append(" ");
						sbNode.append(item.name);
						sbNode.append("=\"");
						sbNode.append(item.dataType);
						sbNode.append("\"");
					}
				}
			}

			sbNode.append(">");
		}

		// Text content is the data type only for nodes with no element children; attribute
		// children do not count.
		boolean hasItem = false;
		if (node.nodes != null && node.nodes.size() > 0)
		{
			for (SchemaNode item : node.nodes)
			{
				if (item.nodeType != 1)
				{
					hasItem = true;
					sbNode.append(getNodeXml(item, false, newNs, elementForm));
				}
			}
		}

		if (!hasItem && node.dataType != null)
			sbNode.append(node.dataType);
		sbNode.append("</");
		sbNode.append(node.name);
		sbNode.append(">");
		return sbNode.toString();
	}

	/**
	 * Throws when the operation is unknown. Each in-message header is rendered as its own root
	 * using its own elementForm, then the in-message fills the Body.
	 */
	public String getRequestSoapFormat(String operationName) throws Exception
	{
		WebServiceOperation operation = getOpeartion(operationName);
		if (operation == null)
			throw new Exception("找不到服务方法" + operationName + "!");
		StringBuilder sbSoap = new StringBuilder(500);
		sbSoap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sbSoap.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sbSoap.append("<soap:Header>\n");
		if (operation.inMessage.headers != null)
		{
			for (WebServiceHeader item : operation.inMessage.headers)
			{
				sbSoap.append(getNodeXml(item, true, null, item.elementForm));
			}
		}
		sbSoap.append("</soap:Header>\n");
		sbSoap.append("<soap:Body>\n");

		sbSoap.append(getNodeXml(operation.inMessage, true, null, operation.inMessage.elementForm));
		sbSoap.append("</soap:Body>\n");
		sbSoap.append("</soap:Envelope>");
		return sbSoap.toString();
	}

	/**
	 * Uses the same lookup and envelope as the request, but with no Header section and the
	 * out-message in the Body.
	 */
	public String getResponseSoapFormat(String operationName) throws Exception
	{
		WebServiceOperation operation = getOpeartion(operationName);
		if (operation == null)
			throw new Exception("找不到服务方法" + operationName + "!");
		StringBuilder sbSoap = new StringBuilder(500);
		sbSoap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sbSoap.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sbSoap.append("<soap:Body>\n");

		sbSoap.append(getNodeXml(operation.outMessage, true, null, operation.outMessage.elementForm));

		sbSoap.append("</soap:Body>\n");
		sbSoap.append("</soap:Envelope>");
		return sbSoap.toString();
	}

}
