/*
 * Builds SOAP requests from a cached WSDL description, posts them over HTTP and extracts the
 * answer from the reply. callService first gets the description through parseWebServiceWsdl, which
 * shares a static map keyed by WSDL address and guarded by lockService. It then looks up the
 * operation and writes the header and body, with makeNodeXml recursively mapping caller-supplied
 * XML onto schema nodes. It posts the envelope through sendSoap and returns a fault as an
 * exception, a base-type value as text, or the whole response element as XML. All XML text goes
 * through parseXml, which refuses DOCTYPE declarations.
 */
package melletec.net;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import melletec.util.StringUtil;
import melletec.util.XmlUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class WebServiceProxy {
	/**
	 * Parsed descriptions keyed by WSDL address; read and written only inside blocks synchronized
	 * on lockService, and a failed parse stores null under its address.
	 */
	private static HashMap<String, WebServiceDescription> hTabServiceWsdl = new HashMap<String, WebServiceDescription>();
	/**
	 * XML Schema type names whose argument values are written as escaped text instead of being
	 * parsed as XML.
	 */
	private static final List<String> serviceBaseDataType = Arrays.asList("string", "int", "long", "short", "double", "float", "boolean", "dateTime", "decimal", "base64Binary",
			"integer", "byte", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "anyURI");
	private static String _SOAP_ENVELOPE = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
	private static String _SOAP_XMLDOCUMENT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static Integer lockService = new Integer(1);

	/**
	 * 指定的数据类型是否是webservice基本类型.
	 */
	public static boolean isServiceBaseDataType(String typeName) {
		return serviceBaseDataType.contains(typeName);
	}

	/**
	 * 解析WSDL.
	 */
	public static WebServiceDescription parseWebServiceWsdl(String wsdlAddress) {
		// A null or empty address returns null without touching the cache.
		if (StringUtil.isNullOrEmpty(wsdlAddress))
			return null;
		WebServiceDescription wsdl = null;
		synchronized (lockService) {
			// A cached null left by a failed parse falls through and is parsed again, so only
			// successful descriptions are served from the map.
			if (hTabServiceWsdl.containsKey(wsdlAddress)) {
				wsdl = hTabServiceWsdl.get(wsdlAddress);
				if (wsdl != null) {
					return wsdl;
				}
			}

			// Parsing runs while holding the lock, so callers for other addresses wait; any
			// exception leaves wsdl null, which callService turns into an invalid-service
			// exception.
			try {
				WebServiceParser parser = new WebServiceParser();
				wsdl = parser.parseWsdl(wsdlAddress);
			} catch (Exception ex) {
			}
			hTabServiceWsdl.put(wsdlAddress, wsdl);
		}
		return wsdl;
	}

	/**
	 * 清除WSDL文件缓存.
	 */
	public static void removeServiceCache(String wsdlAddress) {
		synchronized (lockService) {
			if (hTabServiceWsdl.containsKey(wsdlAddress)) {
				hTabServiceWsdl.remove(wsdlAddress);
			}
		}
	}

	/**
	 * 清除WSDL文件缓存.
	 */
	public static void clearServiceCache() {
		synchronized (lockService) {
			hTabServiceWsdl.clear();
		}
	}

	/**
	 * 调用WebService.
	 * 
	 * @param wsdlAddress WSDL描述信息地址
	 * @param methodName 要调用的方法名称
	 * @param header Header部分的XML片段
	 * @param arguments 参数值
	 * @return 调用结果
	 */
	public static String callService(String wsdlAddress, String methodName, String header, String... arguments) throws Exception {
		return callService(wsdlAddress, null, methodName, header, true, arguments);
	}

	/**
	 * 调用WebService.
	 * 
	 * @param wsdlAddress WSDL描述信息地址
	 * @param serviceUrl 优先使用的服务地址
	 * @param methodName 要调用的方法名称
	 * @param header Header部分的XML片段
	 * @param keepAlive 是否保持连接打开。
	 * @param arguments 参数值
	 * @return 调用结果
	 */
	public static String callService(String wsdlAddress, String serviceUrl, String methodName, String header, boolean keepAlive, String... arguments) throws Exception {
		WebServiceDescription serviceWsdl = parseWebServiceWsdl(wsdlAddress);
		if (serviceWsdl == null) {
			throw new Exception("无效的服务:" + wsdlAddress);
		}
		WebServiceOperation operation = serviceWsdl.getOpeartion(methodName);
		if (operation == null) {
			throw new Exception("没有找到服务方法:" + methodName + "!");
		}

		StringBuilder sbSoap = new StringBuilder();
		sbSoap.append(_SOAP_XMLDOCUMENT);
		sbSoap.append(_SOAP_ENVELOPE);

		sbSoap.append("<soap:Header>\n");
		// The fragment is wrapped in ROOT so several sibling header elements parse as one
		// document; each child is matched by name, ignoring case, to a header the operation
		// declares, and unmatched children are dropped.
		if (!StringUtil.isNullOrEmpty(header) && operation.inMessage.headers != null && operation.inMessage.headers.size() > 0) {
			Document xmlHeader = parseXml("<ROOT>" + header + "</ROOT>");
			List<WebServiceHeader> headers = operation.inMessage.headers;
			List<Element> headerNodes = xmlHeader.getRootElement().elements();
			for (Element head : headerNodes) {
				String strHeadName = head.getName();
				WebServiceHeader headerNode = null;
				for (WebServiceHeader item : headers) {
					if (item.name.equalsIgnoreCase(strHeadName)) {
						headerNode = item;
						break;
					}
				}

				if (headerNode != null) {
					// Headers are written as parent elements carrying their own default namespace,
					// or the service namespace when the header declares none.
					sbSoap.append(makeNodeXml(serviceWsdl, head, headerNode, StringUtil.isNullOrEmpty(headerNode.targetNamespace) ? serviceWsdl.targetNamespace : headerNode.targetNamespace,
							true, headerNode.elementForm));
				}
			}
		}
		sbSoap.append("</soap:Header>\n");

		sbSoap.append("<soap:Body>\n");
		sbSoap.append("<");
		sbSoap.append(methodName);
		sbSoap.append(" xmlns=\"");
		// The operation wrapper takes the input message namespace, falling back to the service
		// namespace.
		sbSoap.append(StringUtil.isNullOrEmpty(operation.inMessage.targetNamespace) ? serviceWsdl.targetNamespace : operation.inMessage.targetNamespace);
		sbSoap.append("\">\n");

		List<SchemaNode> arrArguments = operation.inMessage.nodes;
		if (arrArguments != null) {
			// Only too few arguments fail; extras are ignored, e.g. 2 declared parameters with 3
			// arguments sends the first two.
			if (arrArguments.size() > arguments.length) {
				throw new Exception("没有提供足够的方法参数!");
			}

			for (int i = 0; i < arrArguments.size(); i++) {
				// A null argument omits the parameter element, while an empty string still writes
				// an empty element.
				if (arguments[i] == null)
					continue;
				if (arguments[i].length() == 0 || isServiceBaseDataType(arrArguments.get(i).dataType)) {
					if (operation.inMessage.elementForm) {
						sbSoap.append(String.format("<%1$s>%2$s</%1$s>", arrArguments.get(i).name, XmlUtil.escapeXml(arguments[i])));
					} else {
						// With elementForm false, xmlns="" takes the parameter out of the
						// wrapper's default namespace.
						sbSoap.append(String.format("<%1$s xmlns=\"\">%2$s</%1$s>", arrArguments.get(i).name, XmlUtil.escapeXml(arguments[i])));
					}
				} else {
					// A non-base, non-empty argument must be a single-rooted XML document; its
					// root is renamed to the declared parameter name by makeNodeXml.
					Document argDoc = parseXml(arguments[i]);
					sbSoap.append(makeNodeXml(serviceWsdl, argDoc.getRootElement(), arrArguments.get(i),
							StringUtil.isNullOrEmpty(operation.inMessage.targetNamespace) ? serviceWsdl.targetNamespace : operation.inMessage.targetNamespace, false,
							operation.inMessage.elementForm));
				}
			}
		}

		sbSoap.append("</" + methodName + ">\n");
		sbSoap.append("</soap:Body>\n");

		sbSoap.append("</soap:Envelope>");
		// An explicit serviceUrl takes precedence; otherwise the first port's location is used.
		String strResult = sendSoap(StringUtil.isNullOrEmpty(serviceUrl) ? serviceWsdl.ports.get(0).location : serviceUrl, operation.soapAction, keepAlive, sbSoap.toString());

		Document resultDoc;
		try {
			resultDoc = parseXml(strResult);
		} catch (Exception ex) {
			// The raw reply is kept as the cause's message so an unparsable response can still be
			// inspected.
			throw new Exception("无法处理服务返回的结果!", new Exception(strResult));
		}

		Element rootElement = resultDoc.getRootElement();
		// A faultstring element anywhere in the reply becomes the exception message.
		if (rootElement.selectSingleNode("//faultstring") != null) {
			throw new Exception(rootElement.selectSingleNode("//faultstring").getText());
		}

		// Binding prefix sp lets XPath find methodName plus "Response", e.g. GetUser gives
		// GetUserResponse, in the output namespace.
		rootElement.addNamespace("sp", StringUtil.isNullOrEmpty(operation.outMessage.targetNamespace) ? serviceWsdl.targetNamespace : operation.outMessage.targetNamespace);
		Node tempNode = rootElement.selectSingleNode("//sp:" + methodName + "Response");

		// The service namespace is tried as well only when the output message declares a different
		// namespace.
		if (tempNode == null && !StringUtil.isNullOrEmpty(operation.outMessage.targetNamespace) && !operation.outMessage.targetNamespace.equalsIgnoreCase(serviceWsdl.targetNamespace)) {
			rootElement.addNamespace("sp2", serviceWsdl.targetNamespace);
			tempNode = rootElement.selectSingleNode("//sp2:" + methodName + "Response");
		}

		if (tempNode == null) {
			return null;
		}

		// For a base type, the text of the first child element is returned, or the response's own
		// text if it has none. Otherwise, also when no output parameter is declared, the whole
		// response element is returned as XML.
		if (operation.outMessage.nodes != null && !operation.outMessage.nodes.isEmpty() && isServiceBaseDataType(operation.outMessage.nodes.get(0).dataType)) {
			List<Node> childNodes = tempNode.selectNodes("*");
			if (!childNodes.isEmpty()) {
				return childNodes.get(0).getText();
			}
			return tempNode.getText();
		} else {
			return tempNode.asXML();
		}
	}

	/**
	 * 发送SOAP请求.
	 */
	public static String sendSoap(String serviceUrl, String soapAction, boolean keepAlive, String soapString) throws Exception {
		// The request carries a UTF-8 XML content type and the operation's SOAPAction, and the
		// body is sent as utf-8.
		HashMap<String, String> requestProperties = new HashMap<String, String>();

		requestProperties.put("Content-Type", "text/xml;charset=utf-8");
		requestProperties.put("SOAPAction", soapAction);
		return HttpRequestProxy.send(serviceUrl, soapString, requestProperties, "utf-8");
	}

	/**
	 * XML解析WSResult.
	 * 
	 * @param resultXml SOAP返回Body部分值
	 * @return WSResult对象
	 */
	public static WSResult getWSResultByXml(String resultXml) throws Exception {
		WSResult resultObj = new WSResult();

		// Null or empty input yields a WSResult left at its defaults.
		if (StringUtil.isNullOrEmpty(resultXml)) {
			return resultObj;
		}

		Document xmlDoc = parseXml(resultXml);
		Element rootNode = xmlDoc.getRootElement();
		List<Element> items = rootNode.elements();
		// Fields come from the children of the root's first child, e.g.
		// <r><x><errorCode>3</errorCode></x></r> sets error code 3; with no child the root's empty
		// list is looped.
		if (!items.isEmpty()) {
			items = items.get(0).elements();
		}

		for (Element item : items) {
			if (item.getName().equals("resultVal")) {
				resultObj.setResultVal(item.getText());
			} else if (item.getName().equals("errorCode")) {
				// A non-numeric errorCode throws NumberFormatException out of this method.
				resultObj.setErrorCode(Integer.parseInt(item.getText()));
			} else if (item.getName().equals("errorString")) {
				resultObj.setErrorString(item.getText());
			}
		}

		return resultObj;
	}

	/**
	 * 解析XML文本,禁止DOCTYPE声明以防外部实体注入.
	 */
	private static Document parseXml(String text) throws Exception {
		SAXReader reader = new SAXReader();
		// With this feature any document containing a DOCTYPE fails to parse, so no entities can
		// be declared.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return reader.read(new StringReader(text));
	}

	/**
	 * Writes node as an element named after the schema node, not the input, adds schema children
	 * of nodeType 1 as attributes read from the input (missing ones become empty), then recurses.
	 * isParent forces xmlns=ns; otherwise the namespace changes only where a child's
	 * targetNamespace differs, and that new value passes down to its descendants.
	 */
	private static String makeNodeXml(WebServiceDescription wsdl, Node node, SchemaNode wsNode, String ns, boolean isParent, boolean elementForm) {
		if (node == null) {
			return "";
		}

		StringBuilder sbSoap = new StringBuilder();
		sbSoap.append("<");
		sbSoap.append(wsNode.name);
		if (isParent) {
			sbSoap.append(" xmlns=\"");
			sbSoap.append(ns);
			sbSoap.append("\"");
			if (wsNode.nodes != null && wsNode.nodes.size() > 0) {
				for (SchemaNode item : wsNode.nodes) {
					if (item.nodeType == 1) {
						sbSoap.append(" ");
						sbSoap.append(item.name);
						sbSoap.append("=\"");
						sbSoap.append(XmlUtil.escapeXml(node.valueOf("@" + item.name)));
						sbSoap.append("\"");
					}
				}
			}
			sbSoap.append(">");
		} else {
			if (elementForm) {
				// E.g. ns urn:a and child namespace urn:b writes xmlns="urn:b", and grandchildren
				// are compared against urn:b.
				if (!StringUtil.isNullOrEmpty(wsNode.targetNamespace) && !wsNode.targetNamespace.equals(ns)) {
					ns = wsNode.targetNamespace;
					sbSoap.append(" xmlns=\"");
					sbSoap.append(wsNode.targetNamespace);
					sbSoap.append("\"");
				}
			} else {
				// Unqualified form resets every nested element to no namespace.
				sbSoap.append(" xmlns=\"\"");
			}
			if (wsNode.nodes != null && wsNode.nodes.size() > 0) {
				for (SchemaNode item : wsNode.nodes) {
					if (item.nodeType == 1) {
						sbSoap.append(" ");
						sbSoap.append(item.name);
						sbSoap.append("=\"");
						sbSoap.append(XmlUtil.escapeXml(node.valueOf("@" + item.name)));
						sbSoap.append("\"");
					}
				}
			}
			sbSoap.append(">");
		}

		List<Node> nodes = ((Element) node).elements();
		// elements() holds only elements, so a text-only node gives an empty list and its escaped
		// text is written; input children with no matching schema child are dropped.
		if (nodes.size() > 0 && nodes.get(0).getNodeType() != Node.TEXT_NODE) {
			for (Node nodeItem : nodes) {
				SchemaNode subNode = getChildNodeByName(wsNode, nodeItem.getName());
				if (subNode != null) {
					sbSoap.append(makeNodeXml(wsdl, nodeItem, subNode, ns, false, elementForm));
				}
			}
		} else {
			sbSoap.append(XmlUtil.escapeXml(node.getText()));
		}

		sbSoap.append("</");
		sbSoap.append(wsNode.name);
		sbSoap.append(">");
		return sbSoap.toString();
	}

	/**
	 * Searches only schema children that are not nodeType 1, ignoring case; the first match wins
	 * and null means none.
	 */
	private static SchemaNode getChildNodeByName(SchemaNode node, String childName) {
		if (node == null || node.nodes == null) {
			return null;
		}
		for (SchemaNode item : node.nodes) {
			if (item.nodeType != 1 && item.name.equalsIgnoreCase(childName)) {
				return item;
			}
		}
		return null;
	}
}
