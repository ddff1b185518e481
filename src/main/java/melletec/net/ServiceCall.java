/*
 * Holds one service invocation: a method name, its arguments, and the WSResult set afterwards;
 * ServiceCalls fills name and arguments from XML and later serializes the result.
 */
package melletec.net;

public class ServiceCall
{
	private String		methodName;
	private Object[]	arguments;
	private WSResult	result;

	public String getMethodName()
	{
		return this.methodName;
	}

	public void setMethodName(String val)
	{
		this.methodName = val;
	}

	public Object[] getArguments()
	{
		return this.arguments;
	}

	public void setArguments(Object[] val)
	{
		this.arguments = val;
	}

	public WSResult getResult()
	{
		return this.result;
	}

	public void setResult(WSResult val)
	{
		this.result = val;
	}
}
