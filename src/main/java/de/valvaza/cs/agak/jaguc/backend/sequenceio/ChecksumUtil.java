package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.backend.BackendException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes checksums of files, so a sample can be matched with the file it was imported from.
 */
public final class ChecksumUtil {

	private ChecksumUtil() {
	}

	/**
	 * @return the MD5 digest of the file's bytes, as 32 lower-case hex digits
	 * @throws BackendException if the file cannot be read
	 */
	public static String checksum(File file) throws BackendException {
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException("MD5 is not available", ex);
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[64 * 1024];
				int read;
				while ((read = in.read(buffer)) >= 0) {
					digest.update(buffer, 0, read);
				}
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			throw new BackendException("Cannot read " + file + ": " + ex.getMessage(), ex);
		}
		StringBuilder hex = new StringBuilder(32);
		for (byte b : digest.digest()) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
