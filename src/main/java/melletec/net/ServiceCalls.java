/*
 * Batches service calls through XML. loadXml parses a request document into ServiceCall entries, a
 * caller then sets each entry's WSResult, and getResult serializes every result in load order. The
 * list is the only shared state, and loadXml appends to it, so loading twice accumulates calls.
 * getResult dereferences each call's result, so every call needs one set before it runs.
 */
package melletec.net;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import melletec.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ServiceCalls
{
	private List<ServiceCall>	serviceCalls	= new ArrayList<ServiceCall>();

	public ServiceCall get(int index)
	{
		return serviceCalls.get(index);
	}

	public int getCount()
	{
		if (this.serviceCalls == null)
		{
			return 0;
		}
		return this.serviceCalls.size();
	}

	public void loadXml(String serializedXml)
	{
		if (StringUtil.isNullOrEmpty(serializedXml))
			return;
		Document xml = null;
		try
		{
			SAXReader reader = new SAXReader();
			// External general and parameter entities and external DTD loading are switched off
			// before parsing; any parse or feature error leaves xml null, so nothing is added.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xml = reader.read(new StringReader(serializedXml));
		}
		catch (Exception ex)
		{
		}
		if (xml != null)
		{
			List<Node> items = xml.getRootElement().elements();
			for (Node node : items)
			{
				// Only direct children of the root named ServiceCall, in any letter case, become
				// calls; other children are skipped.
				if (node.getName().equalsIgnoreCase("ServiceCall"))
				{
					ServiceCall c = new ServiceCall();

					c.setMethodName(node.selectSingleNode("MethodName").getText());

					List<Node> nodeArguments = node.selectNodes("Arguments/Argument");
					List<Object> args = new ArrayList<Object>();
					for (Node arg : nodeArguments)
					{
						// Arguments are kept as raw text strings in document order; a call with no
						// Argument elements gets an empty array.
						args.add(arg.getText());
					}
					c.setArguments(args.toArray());
					this.serviceCalls.add(c);
				}
			}
		}
	}

	public String getResult()
	{
		Document xml = DocumentHelper.createDocument();
		Element rootElement = xml.addElement("Results");

		// Example: two calls give a Results root with two Result children, each holding its
		// escaped inner Result; with no calls the root has no children.
		for (ServiceCall call : this.serviceCalls)
		{
			Element node = rootElement.addElement("Result");

			Document xmlResult = DocumentHelper.createDocument();
			Element rootResult = xmlResult.addElement("Result");
			rootResult.addElement("errorCode").addText(String.valueOf(call.getResult().getErrorCode()));
			rootResult.addElement("resultVal").addText(String.valueOf(call.getResult().getResultVal()));
			// String.valueOf turns a null errorString into the text "null".
			rootResult.addElement("errorString").addText(String.valueOf(call.getResult().getErrorString()));

			// The inner Result is added as text, so it appears escaped, e.g. &lt;Result&gt;...
			// inside the outer Result.
			node.addText(rootResult.asXML());
		}

		return xml.asXML();
	}
}
