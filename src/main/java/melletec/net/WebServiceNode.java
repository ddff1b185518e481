/*
 * A web service schema node; inherits every field from SchemaNode and adds none.
 */
package melletec.net;

public class WebServiceNode extends SchemaNode
{

    public WebServiceNode()
    {
        super();
    }
}
