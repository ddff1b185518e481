/*
 * An operation's input message schema, plus the header nodes sent alongside it.
 */
package melletec.net;

import java.util.List;

public class WebServiceInMessage extends WebServiceNode
{
	public List<WebServiceHeader>	headers;

	public WebServiceInMessage()
	{
		super();
	}
}
