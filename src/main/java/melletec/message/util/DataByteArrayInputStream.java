/*
 * Wraps an empty ByteArrayInputStream, so any read from the no-argument instance reaches end of
 * stream at once.
 */
package melletec.message.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A DataInput over a byte array; the no-argument form reads from an empty one.
 */
public class DataByteArrayInputStream extends DataInputStream
{
	public DataByteArrayInputStream()
	{
		super(new ByteArrayInputStream(new byte[0]));
	}
}
