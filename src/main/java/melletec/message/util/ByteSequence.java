/*
 * Keeps a reference to the given array without copying it or checking bounds; readers should use
 * offset and length, not the array's full size.
 */
package melletec.message.util;

/**
 * A slice of a byte array: the data, where the slice starts and how long it is.
 */
public class ByteSequence
{
	private final byte[] data;
	private final int offset;
	private final int length;

	public ByteSequence(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}
}
