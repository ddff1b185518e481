/*
 * Marks a SOAP header node; adds nothing to WebServiceNode's schema fields.
 */
package melletec.net;

public class WebServiceHeader extends WebServiceNode
{

    public WebServiceHeader()
    {
        super();
    }
}
