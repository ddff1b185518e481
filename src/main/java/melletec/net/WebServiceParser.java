/*
 * Fetches a WSDL document over HTTP, pulls in the WSDL and schema documents it imports, and builds
 * a WebServiceDescription holding the first service port and, for each binding operation, its SOAP
 * action, its input message with headers and its output message. parseWsdl drives the whole parse.
 * It reads the text with external entities disabled and registers the prefixes mywsdl, myxsd and
 * mysoap on the root so its XPath queries resolve. It then collects the schema roots into one
 * list, and message parts are matched against that list through getElement, which returns the
 * first hit in list order. parseElement, parseComplexType and parseElementItems recurse through
 * nested types, and parseElement stops resolving once its depth counter passes parseDeepLevel.
 */
package melletec.net;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import melletec.util.FileUtil;
import melletec.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 服务解析类
 * 
 */
public class WebServiceParser
{
    /**
     * WSDL 命名空间 http://schemas.xmlsoap.org/wsdl/
     */
    private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
    /**
     * xsd 命名空间 http://www.w3.org/2001/XMLSchema
     */
    private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    /**
     * soap 命名空间 http://schemas.xmlsoap.org/wsdl/soap/
     */
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";

    /**
     * 解析深度
     */
    private int parseDeepLevel = 5;

    public int getParseDeepLevel()
    {
        return parseDeepLevel;
    }

    /**
     * With a value below zero, each top-level node keeps only its name and type without prefix,
     * because at depth 0 the check deepLevel > parseDeepLevel already holds.
     */
    public void setParseDeepLevel(int value)
    {
        parseDeepLevel = value;
    }

    /**
     * 解析服务描述
     * 
     * @param wsdlUrl
     *            服务地址
     * @return 服务描述对象
     * @throws Exception 解析异常
     */
    public WebServiceDescription parseWsdl(String wsdlUrl) throws Exception
    {
        // Filled in step by step as the parse goes on and returned at the end.
        WebServiceDescription wsdlDesc = new WebServiceDescription();
        // getServiceWsdl appends "?wsdl" to an address that has no query string before the HTTP
        // fetch.
        String serviceWsdl = getServiceWsdl(wsdlUrl);
        if (StringUtil.isNullOrEmpty(serviceWsdl)) { throw new Exception("无效的服务-" + wsdlUrl); }
        // Exactly one leading character is dropped when the text does not start with '<'. Text
        // that starts with two such characters still fails to parse and is reported as an invalid
        // service.
        if (!serviceWsdl.substring(0, 1).equalsIgnoreCase("<"))
        {
            serviceWsdl = serviceWsdl.substring(1);
        }
        Document serviceDoc = null;
        try
        {
            // A parse failure is rethrown with only the address in the message; the cause is not
            // attached.
            serviceDoc = parseXml(serviceWsdl);
        }
        catch (Exception ex)
        {
            throw new Exception("无效的服务-" + wsdlUrl);
        }
        Element rootElement = serviceDoc.getRootElement();
        // The prefixes must be registered before any of the XPath queries below. They are fixed by
        // this class and do not depend on the prefixes the WSDL itself uses.
        setNamespace(serviceDoc);
        // The schemas inside the WSDL's own types section come first in the list, so getElement
        // searches them before any imported schema. importSchema adds to this same list.
        List<Element> schemas = rootElement.selectNodes("//myxsd:schema");
        // Imports must run before the port, binding, portType and message lookups below, because
        // the imported content is added to this same document.
        importWsdl(serviceDoc, wsdlUrl);
        importSchema(schemas, rootElement, wsdlUrl);

        // Also the base of the default soapAction that is built below for operations without a
        // soap:operation element.
        wsdlDesc.targetNamespace = rootElement.attributeValue("targetNamespace");

        wsdlDesc.ports = new ArrayList<WebServicePort>();
        List<Node> portNodes = rootElement.selectNodes("mywsdl:service/mywsdl:port");
        // Only the first port of the first service is read. A WSDL with no service port makes
        // get(0) throw IndexOutOfBoundsException.
        Node portNode = portNodes.get(0);
        WebServicePort port = new WebServicePort();
        port.name = portNode.valueOf("@name");
        port.location = portNode.selectSingleNode("mysoap:address").valueOf("@location");
        wsdlDesc.ports.add(port);

        // The prefix is stripped from the binding reference, so "tns:CalcSoap" becomes "CalcSoap".
        // That name is then matched against binding elements anywhere in the document.
        String strBinding = getAttributeValue(portNode, "binding", false);
        Node bindNode = rootElement.selectSingleNode("//mywsdl:binding[@name='" + strBinding + "']");

        // Operations are listed from the binding. The portType operation with the same name
        // supplies the documentation and the message names.
        List<Node> operationNodes = bindNode.selectNodes("mywsdl:operation");

        port.operations = new ArrayList<WebServiceOperation>();
        for (Node operation : operationNodes)
        {
            WebServiceOperation o = new WebServiceOperation();
            o.name = operation.valueOf("@name");
            Node actionNode = operation.selectSingleNode("mysoap:operation");
            // Without soap:operation, the action is the targetNamespace after trimEnd with '\\'
            // and then '/', followed by "/" and the operation name. Otherwise the soapAction
            // attribute is kept in full, including any colon.
            o.soapAction = (actionNode == null) ? (StringUtil.trimEnd(
                    StringUtil.trimEnd(wsdlDesc.targetNamespace, new char[]
                    { '\\' }), new char[]
                    { '/' }))
                    + "/" + o.name
                    : getAttributeValue(actionNode, "soapAction", true);
            // If no portType operation has this name, the selectSingleNode call on the next line
            // throws NullPointerException.
            Node portOperationNode = rootElement.selectSingleNode("//mywsdl:portType/mywsdl:operation[@name='" + o.name
                    + "']");

            // 调用说明
            Node descNode = portOperationNode.selectSingleNode("mywsdl:documentation");
            o.nodeDesc = (descNode == null) ? "" : descNode.getText();

            /** /////////////////////////////////输入参数////////////////////////////////// */
            o.inMessage = new WebServiceInMessage();
            Node inPortTypeNode = portOperationNode.selectSingleNode("mywsdl:input");
            // The message name has its prefix stripped so it can be compared with the unprefixed
            // name attribute of the message elements.
            String strInPortTypeMessage = getAttributeValue(inPortTypeNode, "message", false);
            // Becomes "" when soap:body or its namespace attribute is missing. It is replaced
            // later when the part's element is found in a schema.
            o.inMessage.targetNamespace = getAttributeValue(operation.selectSingleNode("mywsdl:input/mysoap:body"),
                    "namespace", true);
            // This default is kept only when the message has no parts. Otherwise the name of the
            // part's element replaces it.
            o.inMessage.name = o.name;
            // The parts attribute of soap:body names the part that forms the body. It is consulted
            // only when the message has more than one part.
            String bodyPartName = this.getAttributeValue(operation.selectSingleNode("mywsdl:input/mysoap:body"),
                    "parts", false);
            List<Node> inMessageNodes = rootElement.selectNodes("//mywsdl:message[@name='" + strInPortTypeMessage
                    + "']/mywsdl:part");

            if (inMessageNodes.size() > 0)
            {
                String strInMessageElement = null;

                // Part choice: if parts="body" and the message has parts "auth" and "body", the
                // element of "body" is used. With no parts attribute, or no match, the last part
                // is used.
                if (!StringUtil.isNullOrEmpty(bodyPartName) && inMessageNodes.size() > 1)
                {
                    for (int p = 0; p < inMessageNodes.size(); p++)
                    {
                        if (!bodyPartName.equals(getAttributeValue(inMessageNodes.get(p), "name", false))) continue;
                        strInMessageElement = getAttributeValue(inMessageNodes.get(p), "element", false);
                        break;
                    }
                }
                // The fallback applies only when no part matched. A matched part without an
                // element attribute yields "", not null, so it is kept and handled as a type-based
                // message below.
                if (strInMessageElement == null)
                {
                    strInMessageElement = getAttributeValue(inMessageNodes.get(inMessageNodes.size() - 1), "element",
                            false);
                }
                // Left as "" for type-based parts, in which case inMessage.name carries no
                // operation name.
                o.inMessage.name = strInMessageElement;

                if (!StringUtil.isNullOrEmpty(strInMessageElement))
                {
                    Node inMessageElement = getElement(schemas, "//myxsd:schema/myxsd:element[@name='" + strInMessageElement + "']");
                    if (inMessageElement == null)
                    {
                        // The element is not found in any collected schema, so a fixed note goes
                        // into nodeDesc and nodes stays unset.
                        o.inMessage.nodeDesc = "由于可能引用了其它架构文档，解析暂不支持!";
                    }
                    else
                    {
                        // Namespace and form come from the schema that encloses the element.
                        // elementForm is true unless elementFormDefault is exactly "unqualified",
                        // so a schema without that attribute also gives true.
                        o.inMessage.targetNamespace = getAttributeValue(inMessageElement.getParent(),
                                "targetNamespace", true);
                        // Only the children of the wrapper element are kept as nodes. The wrapper
                        // itself is represented by inMessage.name.
                        o.inMessage.nodes = parseElement(schemas, inMessageElement, o.inMessage.targetNamespace, 0).nodes;
                        o.inMessage.elementForm = !"unqualified".equals(getAttributeValue(inMessageElement.getParent(),
                                "elementFormDefault", true)); // 引用
                    }
                }
                else
                {
                    // Type-based parts each become a node, built from the part's own name and type
                    // at depth 0 with the soap:body namespace.
                    o.inMessage.nodes = new ArrayList<SchemaNode>();
                    for (Node inMessageNode : inMessageNodes)
                    {
                        o.inMessage.nodes.add(parseElement(schemas, inMessageNode, o.inMessage.targetNamespace, 0));
                    }
                }
            }

            // Head
            List<Node> headerNodes = operation.selectNodes("mywsdl:input/mysoap:header");
            // Created even when there are no headers, so callers get an empty list rather than
            // null.
            o.inMessage.headers = new ArrayList<WebServiceHeader>();
            for (Node headerNode : headerNodes)
            {
                if (headerNode != null)
                {
                    WebServiceHeader header = new WebServiceHeader();
                    // Default namespace for the header, replaced when its element is found in a
                    // schema.
                    header.targetNamespace = o.inMessage.targetNamespace;

                    String headerPartName = headerNode.valueOf("@part");
                    String strHeadMessage = getAttributeValue(headerNode, "message", false);
                    List<Node> headerParts = rootElement.selectNodes("//mywsdl:message[@name='" + strHeadMessage
                            + "']/mywsdl:part");
                    Node headNode = null;
                    if (headerParts.size() > 0)
                    {
                        if (!StringUtil.isNullOrEmpty(headerPartName))
                        {
                            // The loop does not break, so if several parts share the requested
                            // name, the last one wins. With no part name, or no match, the first
                            // part is used.
                            for (Node nodeItem : headerParts)
                            {
                                if (headerPartName.equals(getAttributeValue(nodeItem, "name", false)))
                                {
                                    headNode = nodeItem;
                                }
                            }
                        }
                        if (headNode == null)
                        {
                            headNode = headerParts.get(0);
                        }
                    }

                    if (headNode != null)
                    {
                        // A part with an element attribute is resolved through the schemas. A part
                        // without one sends the code to the branch that lists every part of the
                        // header message.
                        String strHeaderElement = getAttributeValue(headNode, "element", false);
                        if (!StringUtil.isNullOrEmpty(strHeaderElement))
                        {
                            header.name = strHeaderElement;
                            // Looked up as a top-level schema element, the same way as the body
                            // element.
                            Node headerElement = getElement(schemas, "//myxsd:schema/myxsd:element[@name='" + strHeaderElement + "']");
                            if (headerElement == null)
                            {
                                header.nodeDesc = "由于可能引用了其它架构文档，解析暂不支持!";
                            }
                            else
                            {
                                header.targetNamespace = getAttributeValue(headerElement.getParent(),
                                        "targetNamespace", true);
                                header.elementForm = !"unqualified".equals(getAttributeValue(headerElement.getParent(),
                                        "elementFormDefault", true)); // 引用

                                // The header's fields come only from the named complexType in the
                                // element's type attribute. If no such type is found in the
                                // collected schemas, the same fixed note is set.
                                String strHeaderType = getAttributeValue(headerElement, "type", false);
                                Node headerType = getElement(schemas, "//myxsd:complexType[@name='" + strHeaderType
                                        + "']");
                                if (headerType == null)
                                {
                                    header.nodeDesc = "由于可能引用了其它架构文档，解析暂不支持!";
                                }
                                else
                                {
                                    // The fields take the namespace of the schema that holds the
                                    // type, which can differ from the header element's namespace
                                    // set just above.
                                    String headerTargetNamespace = getAttributeValue(headerType.getParent(),
                                            "targetNamespace", true);
                                    header.nodes = this.parseComplexType(schemas, headerType, headerTargetNamespace, 0);
                                }
                            }
                        }
                        else // 直接配置element
                        {
                            // Every part of the header message is added here, not only the part
                            // that was selected.
                            header.nodes = new ArrayList<SchemaNode>();
                            for (Node headerPart : headerParts)
                            {
                                header.nodes.add(this.parseElement(schemas, headerPart, header.targetNamespace, 0));
                            }
                        }
                    }

                    // Added even when nothing was resolved, so each soap:header element yields
                    // exactly one entry.
                    o.inMessage.headers.add(header);

                }

            }
            /** ///////////////////////////////////输出参数//////////////////////////////// */
            o.outMessage = new WebServiceOutMessage();

            // The output side repeats the input steps but always takes the first part, and the
            // soap:body parts attribute is not consulted.
            Node outPortTypeNode = portOperationNode.selectSingleNode("mywsdl:output");
            String strOutPortTypeMessage = getAttributeValue(outPortTypeNode, "message", false);
            o.outMessage.targetNamespace = getAttributeValue(
                    operation.selectSingleNode("mywsdl:output/mysoap:body "), "namespace", true);
            // This default is kept only when the output message has no parts.
            o.outMessage.name = o.name + "Response";
            List<Node> outMessageNodes = rootElement.selectNodes("//mywsdl:message[@name='" + strOutPortTypeMessage
                    + "']/mywsdl:part");
            if (outMessageNodes.size() > 0)
            {
                // Only the first part's element is used, even when the message has several parts.
                String strOutMessageElement = getAttributeValue(outMessageNodes.get(0), "element", false);
                o.outMessage.name = strOutMessageElement;
                if (!StringUtil.isNullOrEmpty(strOutMessageElement))
                {
                    Node outMessageElement = getElement(schemas, "//myxsd:schema/myxsd:element[@name='" + strOutMessageElement
                            + "']");
                    if (outMessageElement == null)
                    {
                        o.outMessage.nodeDesc = "由于可能引用了其它架构文档，解析暂不支持!";
                    }
                    else
                    {
                        o.outMessage.targetNamespace = getAttributeValue(outMessageElement.getParent(),
                                "targetNamespace", true);
                        o.outMessage.elementForm = !"unqualified".equals(getAttributeValue(
                                outMessageElement.getParent(), "elementFormDefault", true));
                        // As on the input side, only the children of the response wrapper element
                        // become nodes.
                        o.outMessage.nodes = parseElement(schemas, outMessageElement, o.outMessage.targetNamespace, 0).nodes;
                    }
                }
                else
                {
                    // Type-based output parts are each added as a node, just as on the input side.
                    o.outMessage.nodes = new ArrayList<SchemaNode>();
                    for (Node outMessageNode : outMessageNodes)
                    {
                        o.outMessage.nodes.add(parseElement(schemas, outMessageNode, o.outMessage.targetNamespace, 0));
                    }
                }
            }
            // The operation is added only after both of its messages are built. An exception
            // anywhere above aborts the whole parse.
            port.operations.add(o);
        }
        return wsdlDesc;
    }

    /**
     * 根据服务地址获取服务描述字符串
     * 
     * @param wsdlAddress
     *            服务地址
     * @return 服务描述字符串
     * @throws Exception 获取异常
     */
    private String getServiceWsdl(String wsdlAddress) throws Exception
    {
        // An address that already has a query string, such as "?wsdl=part.wsdl", is used as is.
        wsdlAddress = (wsdlAddress.indexOf('?') > -1)? wsdlAddress : wsdlAddress + "?wsdl";
        // importWsdl also fetches through this method, so an imported WSDL location without a
        // query string gets "?wsdl" appended too.
        return HttpRequestProxy.get(wsdlAddress);    
    }

    /**
     * 解析XML文本，不加载外部实体
     * 
     * @param text
     *            XML文本
     * @return XML文档
     * @throws Exception 解析异常
     */
    private Document parseXml(String text) throws Exception
    {
        SAXReader reader = new SAXReader();
        // With external general and parameter entities off, entity declarations that point outside
        // the text are not fetched.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name belongs to the Xerces parser. If the underlying SAX parser does not
        // recognize it, setFeature throws and the exception reaches the caller.
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The text is read through a StringReader, so it is already decoded and any encoding
        // declaration in it has no effect on decoding.
        return reader.read(new StringReader(text));
    }

    /**
     * 设置命名空间
     * 
     * @param xmlDoc
     *            XML文档
     */
    private void setNamespace(Document xmlDoc)
    {
        Element rootElement = xmlDoc.getRootElement();
        // Declared on the root so they are in scope for every element below it. Documents whose
        // roots did not go through this method cannot answer the prefixed queries.
        rootElement.addNamespace("mywsdl", WSDL_NAMESPACE);
        rootElement.addNamespace("myxsd", XSD_NAMESPACE);
        rootElement.addNamespace("mysoap", SOAP_NAMESPACE);
    }

    /**
     * 引入WSDL文档
     * 
     * @param xmlDoc
     *            Wsdl文档
     * @param filePath
     *            引入文档路径
     * @throws Exception 解析异常
     */
    private void importWsdl(Document xmlDoc, String filePath) throws Exception
    {
        // The import list is taken once, before anything is appended, so import elements inside an
        // appended WSDL are not followed.
        List<Node> wsdlNodes = xmlDoc.getRootElement().selectNodes("//mywsdl:import");
        for (Node wsdlNode : wsdlNodes)
        {
            String wsdlLocation = getAttributeValue(wsdlNode, "location", true);
            if (!StringUtil.isNullOrEmpty(wsdlLocation))
            {
                Document docWsdl = null;
                try
                {
                    // A location starting with "http" is used as is. Any other location is
                    // appended to FileUtil.getFilePath of the importing document's address.
                    String subFilePath = wsdlLocation.startsWith("http") ? wsdlLocation
                            : FileUtil.getFilePath(filePath, false) + wsdlLocation;
                    docWsdl = parseXml(getServiceWsdl(subFilePath));
                    // appendContent adds copies of the imported root's children into the element
                    // that holds the import. The imported messages, bindings and port types then
                    // answer the "//" queries on this document.
                    wsdlNode.getParent().appendContent(docWsdl.getRootElement());
                }
                catch (Exception ex)
                {
                    // Wraps any fetch or parse failure and keeps the cause, with the failing
                    // location in the message.
                    throw new Exception("无效的WSDL文档:" + wsdlLocation, ex);
                }
            }
        }
    }

    /**
     * 导入结构文档
     * 
     * @param schemas
     *            解析结构集合
     * @param rootElement
     *            根节点，xsd文档或wsdl文档
     * @param filePath
     *            文件路径
     * @throws Exception 解析异常
     */
    private void importSchema(List<Element> schemas, Element rootElement, String filePath) throws Exception
    {
        // 引用部分
        List<Node> schemaNodes = rootElement.selectNodes("//myxsd:schema/myxsd:import");
        // Each fetched schema is added to the list and then searched for its own imports and
        // includes, with its own path as the base for relative locations. A location already
        // fetched is skipped, so schemas that import each other are read once.
        for (Node schemaNode : schemaNodes)
        {
            // The location is read with its full value, because stripping at the first colon would
            // cut "http:" off absolute addresses.
            String schemaLocation = getAttributeValue(schemaNode, "schemaLocation", true);
            if (!StringUtil.isNullOrEmpty(schemaLocation))
            {
                Document docSchema = null;
                try
                {
                    String subFilePath = schemaLocation.startsWith("http") ? schemaLocation
                            : FileUtil.getFilePath(filePath, false) + schemaLocation;
                    // Locations are compared with the names set on fetched schema documents. A
                    // location is fetched at most once, even when the same schema is both imported
                    // and included.
                    if (schemas.stream().anyMatch(s -> subFilePath.equals(s.getDocument().getName())))
                    {
                        continue;
                    }
                    // Fetched without appending "?wsdl", unlike WSDL documents.
                    docSchema = parseXml(HttpRequestProxy.get(subFilePath));
                    // The name is set before the recursive call below, so a schema that imports
                    // its importer finds that importer already listed and skips it.
                    docSchema.setName(subFilePath);
                    Element element = docSchema.getRootElement();
                    setNamespace(docSchema);
                    // When the import element has a namespace, it becomes the imported root's
                    // targetNamespace and replaces any value already there. getAttributeValue
                    // later reads it from the parent of each element.
                    String namespace = getAttributeValue(schemaNode, "namespace", true);
                    if (!StringUtil.isNullOrEmpty(namespace))
                    {
                        element.addAttribute("targetNamespace", namespace);
                    }
                    // Added before the recursion, so this schema comes before the schemas it
                    // imports in getElement's search order.
                    schemas.add(element);
                    importSchema(schemas, element, subFilePath);
                }
                catch (Exception ex)
                {
                    throw new Exception("无效的结构文档:" + schemaLocation, ex);
                }
            }
        }

        // 包含部分
        schemaNodes = rootElement.selectNodes("//myxsd:schema/myxsd:include");
        // Includes are handled after all imports, with the same resolution, duplicate check and
        // recursion.
        for (Node schemaNode : schemaNodes)
        {
            String schemaLocation = getAttributeValue(schemaNode, "schemaLocation", true);
            if (!StringUtil.isNullOrEmpty(schemaLocation))
            {
                Document docSchema = null;
                try
                {
                    String subFilePath = schemaLocation.startsWith("http") ? schemaLocation
                            : FileUtil.getFilePath(filePath, false) + schemaLocation;
                    if (schemas.stream().anyMatch(s -> subFilePath.equals(s.getDocument().getName())))
                    {
                        continue;
                    }
                    docSchema = parseXml(HttpRequestProxy.get(subFilePath));
                    docSchema.setName(subFilePath);
                    Element element = docSchema.getRootElement();
                    setNamespace(docSchema);
                    String namespace = getAttributeValue(schemaNode, "namespace", true);
                    if (!StringUtil.isNullOrEmpty(namespace))
                    {
                        element.addAttribute("targetNamespace", namespace);
                    }
                    schemas.add(element);
                    importSchema(schemas, element, subFilePath);
                }
                catch (Exception ex)
                {
                    throw new Exception("无效的结构文档:" + schemaLocation, ex);
                }
            }
        }
    }

    /**
     * 解析元素
     * 
     * @param schemas
     *            解析结构集合
     * @param node
     *            schema节点
     * @param nsType
     *            命名空间
     * @param deepLevel
     *            解析深度
     * @return SchemaNode
     */
    public SchemaNode parseElement(List<Element> schemas, Node node, String nsType, int deepLevel)
    {
        SchemaNode wsNode = new SchemaNode();
        // A named element keeps its type without prefix, so "tns:Order" becomes "Order" and
        // "xs:string" becomes "string".
        if (!StringUtil.isNullOrEmpty(node.valueOf("@name")))
        {
            wsNode.name = node.valueOf("@name");
            wsNode.dataType = getAttributeValue(node, "type", false);
        }
        else if (!StringUtil.isNullOrEmpty(node.valueOf("@ref")))
        {
            // A ref is resolved to the top-level element of that name and parsed in its place at
            // the same depth, with a null namespace. If the ref is not found, the node stays
            // without name or type and parsing goes on.
            String refElement = getAttributeValue(node, "ref", false);
            Node nodeRef = getElement(schemas, "//myxsd:schema/myxsd:element[@name='" + refElement + "']");
            if (nodeRef != null)
            {
                wsNode = parseElement(schemas, nodeRef, null, deepLevel);
                return wsNode;
            }
        }
        // With the default of 5, elements at depths 0 to 5 are resolved. An element reached at
        // depth 6 is returned with only its name and type.
        if (deepLevel > parseDeepLevel) { return wsNode; }
        deepLevel++;
        // An element with no type or a base data type gets the namespace passed in and no child
        // nodes from a named type.
        if (StringUtil.isNullOrEmpty(wsNode.dataType) || WebServiceProxy.isServiceBaseDataType(wsNode.dataType))
        {
            wsNode.targetNamespace = nsType;
        }
        else
        {
            // Named complex types are searched across every collected schema. The first schema in
            // list order that defines the name wins.
            Node nodeType = getElement(schemas, "//myxsd:complexType[@name='" + wsNode.dataType + "']");
            if (nodeType != null)
            {
                String targetAttribute = nodeType.getParent().valueOf("@targetNamespace");
                wsNode.nodes = parseComplexType(schemas, nodeType, targetAttribute, deepLevel);
                if (!StringUtil.isNullOrEmpty(targetAttribute))
                {
                    wsNode.targetNamespace = targetAttribute;
                }
                // A non-empty namespace passed in overrides the type's schema namespace. For
                // example, nsType "urn:op" with the type defined in "urn:types" gives "urn:op".
                if (!StringUtil.isNullOrEmpty(nsType))
                {
                    wsNode.targetNamespace = nsType;
                }
            }
            else
            {
                // A named simpleType replaces dataType with its base type from parseSimpleType, so
                // no child nodes are added.
                nodeType = getElement(schemas, "//myxsd:simpleType[@name='" + wsNode.dataType + "']");
                if (nodeType != null)
                {
                    String targetAttribute = nodeType.getParent().valueOf("@targetNamespace");
                    if (!StringUtil.isNullOrEmpty(targetAttribute))
                    {
                        wsNode.targetNamespace = targetAttribute;
                    }
                    wsNode.dataType = parseSimpleType(nodeType);
                }
            }
        }

        // Inline anonymous types are read after any named type. A non-empty inline complexType
        // replaces the nodes, and an inline simpleType replaces dataType.
        List<Node> items = ((Element) node).elements();
        if (items.size() > 0)
        {
            for (Node item : items)
            {
                // complexType
                if (item.getName().equalsIgnoreCase("complexType"))
                {
                    // Inline content is parsed with the namespace passed in, not with a schema's
                    // namespace. A null result, from a complexType with no children, leaves the
                    // nodes as they were.
                    List<SchemaNode> nodeItems = parseComplexType(schemas, item, nsType, deepLevel);
                    if (nodeItems != null)
                    {
                        wsNode.nodes = nodeItems;
                    }
                }
                // simpleType
                else if (item.getName().equalsIgnoreCase("simpleType"))
                {
                    wsNode.dataType = parseSimpleType(item);
                }
            }
        }

        return wsNode;
    }

    /**
     * 解析复杂类型
     * 
     * @param schemas
     *            解析结构集合
     * @param node
     *            复杂类型节点
     * @param nsType
     *            命名空间
     * @param deepLevel
     *            解析深度
     * @return SchemaNode集合(参数)
     */
    public List<SchemaNode> parseComplexType(List<Element> schemas, Node node, String nsType, int deepLevel)
    {
        List<Node> items = ((Element) node).elements();
        // Returns null, not an empty list, for a type with no children. parseElement stores that
        // null when the type is named.
        if (items.size() == 0) { return null; }
        List<SchemaNode> nodes = new ArrayList<SchemaNode>();
        // The depth is passed on unchanged. Only parseElement increments it, so nesting through
        // all, choice and sequence does not count toward the limit.
        for (Node item : items)
        {
            // all
            if (item.getName().equalsIgnoreCase("all"))
            {
                nodes.addAll(parseElementItems(schemas, item, nsType, deepLevel));
            }
            else if (item.getName().equalsIgnoreCase("choice"))
            {
                // Every alternative of a choice is listed, exactly as if it were a sequence.
                nodes.addAll(parseElementItems(schemas, item, nsType, deepLevel));
            }
            // sequence
            else if (item.getName().equalsIgnoreCase("sequence"))
            {
                nodes.addAll(parseElementItems(schemas, item, nsType, deepLevel));
            }
            // simpleContent
            else if (item.getName().equalsIgnoreCase("simpleContent"))
            {
                nodes.addAll(parseSimpleContent(item));
            }
            // complexContent
            else if (item.getName().equalsIgnoreCase("complexContent"))
            {
                // Only the members of the base type named in restriction or extension are returned
                // here.
                nodes.addAll(parseComplexContent(schemas, item, nsType, deepLevel));
            }
            else if (item.getName().equalsIgnoreCase("attribute"))
            {
                SchemaNode attr = new SchemaNode();
                attr.name = item.valueOf("@name");
                // nodeType 1 marks an attribute. parseSimpleContent uses the same marker.
                attr.nodeType = 1;
                attr.dataType = getAttributeValue(item, "type", false);
                nodes.add(attr);
            }
        }

        return nodes;
    }

    /**
     * 解析某一个复杂类型的元素
     * 
     * @param schemas
     *            解析结构集合
     * @param node
     *            子节点
     * @param nsType
     *            命名空间
     * @param deepLevel
     *            解析深度
     * @return SchemaNode集合(参数)
     */
    protected List<SchemaNode> parseElementItems(List<Element> schemas, Node node, String nsType, int deepLevel)
    {
        List<Node> items = ((Element) node).elements();
        List<SchemaNode> nodes = new ArrayList<SchemaNode>();
        // Returns an empty list rather than null, so callers can pass the result straight to
        // addAll.
        if (items.size() == 0) { return nodes; }
        SchemaNode nodeItem = null;
        for (Node item : items)
        {
            // choice
            if (item.getName().equalsIgnoreCase("choice"))
            {
                // Nested choice and sequence groups are flattened into one list in document order.
                // Children such as any or group are skipped.
                nodes.addAll(parseElementItems(schemas, item, nsType, deepLevel));
            }
            // sequence
            else if (item.getName().equalsIgnoreCase("sequence"))
            {
                nodes.addAll(parseElementItems(schemas, item, nsType, deepLevel));
            }
            // element
            else if (item.getName().equalsIgnoreCase("element"))
            {
                nodeItem = parseElement(schemas, item, nsType, deepLevel);
                if (item != null)
                    nodes.add(nodeItem);
            }
        }
        return nodes;
    }

    /**
     * 解析ComplexContent
     * 
     * @param schemas
     *            解析结构集合
     * @param node
     *            子节点
     * @param nsType
     *            命名空间
     * @param deepLevel
     *            解析深度
     * @return SchemaNode集合(参数)
     */
    protected List<SchemaNode> parseComplexContent(List<Element> schemas, Node node, String nsType, int deepLevel)
    {
        List<SchemaNode> nodes = new ArrayList<SchemaNode>();
        // restriction is checked before extension, and the first child of either kind is the only
        // one read.
        Node restrictionOrExtension = node.selectSingleNode("myxsd:restriction");
        if (restrictionOrExtension == null)
            restrictionOrExtension = node.selectSingleNode("myxsd:extension");
        if (restrictionOrExtension != null)
        {
            String baseType = getAttributeValue(restrictionOrExtension, "base", false);
            // The base type is searched only in the document that contains this node, not through
            // the schema list. A base type that is not found gives an empty list.
            Node restrictionType = node.getDocument().selectSingleNode(
                    "//myxsd:complexType[@name='" + baseType + "']");
            if (restrictionType != null)
            {
                nodes = parseComplexType(schemas, restrictionType, nsType, deepLevel);
            }
        }
        return nodes;
    }

    /**
     * 解析simpleContent
     * 
     * @param node
     *            子节点
     * @return SchemaNode集合(参数)
     */
    protected List<SchemaNode> parseSimpleContent(Node node)
    {
        List<SchemaNode> nodes = new ArrayList<SchemaNode>();
        // Only extension is read, so simpleContent with a restriction contributes no attributes.
        Node restrictionOrExtension = node.selectSingleNode("myxsd:extension");
        if (restrictionOrExtension != null)
        {
            List<Node> attributes = restrictionOrExtension.selectNodes("myxsd:attribute");
            for (Node item : attributes)
            {
                // attribute
                if (item.getName().equalsIgnoreCase("attribute"))
                {
                    SchemaNode attr = new SchemaNode();
                    attr.name = item.valueOf("@name");
                    attr.nodeType = 1;
                    attr.dataType = getAttributeValue(item, "type", false);
                    nodes.add(attr);
                }
            }
        }
        return nodes;
    }

    /**
     * 解析简单类型
     * 
     * @param node
     *            子节点
     * @return 数据类型
     */
    protected String parseSimpleType(Node node)
    {
        // restriction is checked before extension, in the same order as in parseComplexContent.
        Node restrictionOrExtension = node.selectSingleNode("myxsd:restriction");
        if (restrictionOrExtension == null)
            restrictionOrExtension = node.selectSingleNode("myxsd:extension");
        if (restrictionOrExtension != null)
        {
            String baseType = getAttributeValue(restrictionOrExtension, "base", false);
            // A base data type ends the chain. For example, A restricts B and B restricts xs:int,
            // so A yields "int".
            if (WebServiceProxy.isServiceBaseDataType(baseType)) { return baseType; }
            // Named bases are followed only within the same document. A base that is found neither
            // there nor as a base data type falls through to "string".
            Node restrictionType = node.getDocument().selectSingleNode(
                    "//myxsd:simpleType[@name='" + baseType + "']");
            if (restrictionType != null)
            {
                return parseSimpleType(restrictionType);
            }
        }
        else
        {
            // 处理list
            Node listNode = node.selectSingleNode("myxsd:list");
            if (listNode != null)
            {
                // For a list, the item type is returned in place of a list type: itemType without
                // prefix first, then the base of an inline simpleType.
                if (!StringUtil.isNullOrEmpty(listNode.valueOf("@itemType"))) { return getAttributeValue(listNode, "itemType", false); }
                Node subSimpleNode = listNode.selectSingleNode("myxsd:simpleType");
                if (subSimpleNode != null) { return parseSimpleType(subSimpleNode); }
            }
        }
        // Fallback for unions, unresolved bases and lists without an item type.
        return "string";
    }

    /**
     * 获取节点属性的值
     * 
     * @param node
     *            节点
     * @param attrName
     *            属性
     * @param includeNS
     *            属性值是有包含命名空间
     * @return 属性值
     */
    private String getAttributeValue(Node node, String attrName, boolean includeNS)
    {
        // Returns "" for a null node. dom4j's valueOf also gives "" for a missing attribute, so
        // callers receive "" rather than null.
        if (node != null && node.valueOf("@" + attrName) != null)
        {
            String strAttrValue = node.valueOf("@" + attrName);
            if (!includeNS)
            {
                strAttrValue = (strAttrValue.indexOf(":") > 0) ? strAttrValue
                        .substring(strAttrValue.indexOf(":") + 1) : strAttrValue;
            }
            return strAttrValue;
        }
        return "";
    }

    /**
     * 获取Element元素
     * 
     * @param schemas
     *            解析结构集合
     * @param xpath
     *            xpath
     * @return 节点
     */
    private Node getElement(List<Element> schemas, String xpath)
    {
        // Queries starting with "//" search the whole document of the given schema. Schemas in the
        // WSDL's types section share one document, so the first of them already answers for all of
        // them.
        for (Element schema : schemas)
        {
            Node item = schema.selectSingleNode(xpath);
            if (item != null) { return item; }
        }
        // null when no collected schema matches. Callers set the fixed unsupported note or keep
        // the plain type.
        return null;
    }
}
