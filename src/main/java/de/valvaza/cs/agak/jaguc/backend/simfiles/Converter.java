package de.valvaza.cs.agak.jaguc.backend.simfiles;

/**
 * Converts similarity values to bytes and back, two bytes per value, big-endian (as
 * {@link java.io.DataInputStream#readShort()} reads them).
 */
public final class Converter {

	private Converter() {
	}

	/**
	 * @param bytes an even number of bytes
	 */
	public static short[] bytesToShorts(byte[] bytes) {
		if (bytes.length % 2 != 0) {
			throw new IllegalArgumentException("An odd number of bytes (" + bytes.length + ") holds no shorts");
		}
		final short[] shorts = new short[bytes.length / 2];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = (short) (((bytes[2 * i] & 0xff) << 8) | (bytes[(2 * i) + 1] & 0xff));
		}
		return shorts;
	}

	public static byte[] shortsToBytes(short... shorts) {
		final byte[] bytes = new byte[2 * shorts.length];
		for (int i = 0; i < shorts.length; i++) {
			bytes[2 * i] = (byte) (shorts[i] >> 8);
			bytes[(2 * i) + 1] = (byte) shorts[i];
		}
		return bytes;
	}
}
