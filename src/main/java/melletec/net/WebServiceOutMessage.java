/*
 * An operation's output message schema; adds no fields to WebServiceNode.
 */
package melletec.net;

public class WebServiceOutMessage extends WebServiceNode
{

    public WebServiceOutMessage()
    {
        super();
    }
}
