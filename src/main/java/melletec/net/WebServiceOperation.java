/*
 * An operation node carrying its SOAP action plus input and output message schemas.
 */
package melletec.net;

public class WebServiceOperation extends WebServiceNode
{
	public String				soapAction;
	public WebServiceInMessage inMessage;
	public WebServiceOutMessage outMessage;

	public WebServiceOperation()
	{
		super();
	}
}
