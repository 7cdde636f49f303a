/*
 * Computes a standard CRC-32 over the whole byte array with java.util.zip.
 */
package unnamed;

import java.util.zip.CRC32;

/**
 * CRC-32 of a firmware part, the same CRC that package_info.json lists.
 */
public class CrcCalculator {

	public int calculate(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// The unsigned 32-bit value is narrowed to int, so CRCs of 2^31 or more come back
		// negative.
		return (int) crc.getValue();
	}
}
