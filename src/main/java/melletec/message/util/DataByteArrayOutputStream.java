/*
 * Writes through DataOutputStream into a ByteArrayOutputStream subclass whose internal array it
 * exposes without copying.
 */
package melletec.message.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutput that writes into a growing byte array, which restart() empties for reuse.
 */
public class DataByteArrayOutputStream extends DataOutputStream
{
	public DataByteArrayOutputStream()
	{
		super(new Buffer());
	}

	/**
	 * Drops what was written, keeping the array.
	 */
	public void restart()
	{
		((Buffer) out).reset();
		// Zeroing written makes size() count again from the restart.
		written = 0;
	}

	/**
	 * The bytes written since the last restart; the array is shared, not copied.
	 */
	public ByteSequence toByteSequence()
	{
		Buffer buffer = (Buffer) out;
		// buf can be longer than the data written, so size() gives the valid length. Later writes
		// or a restart reuse the same array, so the contents of the sequence change under whoever
		// holds it.
		return new ByteSequence(buffer.data(), 0, buffer.size());
	}

	private static class Buffer extends ByteArrayOutputStream
	{
		/**
		 * Exposes the protected buf field of ByteArrayOutputStream.
		 */
		byte[] data()
		{
			return buf;
		}
	}
}
