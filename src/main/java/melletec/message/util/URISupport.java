/*
 * Splits a URI's query into a map from option name to value, keeping the order in which names
 * first appear.
 */
package melletec.message.util;

import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for transport URIs.
 */
public class URISupport
{
	/**
	 * The query options of a URI, such as tcp://host:port?useLogging=true&timeout=5000, by name;
	 * names and values are URL-decoded, and a URI without a query gives an empty map.
	 */
	public static Map<String, String> parseParameters(URI uri) throws Exception
	{
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		// The raw, still-encoded query is split, so an encoded & or = inside a value is decoded
		// only after splitting and cannot break a pair apart.
		String query = uri.getRawQuery();
		if (query == null || query.isEmpty())
		{
			return parameters;
		}
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int index = pair.indexOf('=');
			String name = index < 0 ? pair : pair.substring(0, index);
			String value = index < 0 ? "" : pair.substring(index + 1);
			// A name without '=' maps to an empty value, URLDecoder turns '+' into a space, and a
			// repeated name keeps its first position but takes the last value.
			parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return parameters;
	}
}
