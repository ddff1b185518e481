/*
 * Carries a single user token as one read/write bean property.
 */
package melletec.net;

public class UserAuthHeader
{
	private String	userToken;

	public String getUserToken()
	{
		return this.userToken;
	}

	public void setUserToken(String val)
	{
		this.userToken = val;
	}
}
