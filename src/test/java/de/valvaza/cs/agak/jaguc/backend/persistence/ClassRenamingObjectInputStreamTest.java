package de.valvaza.cs.agak.jaguc.backend.persistence;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ClassRenamingObjectInputStreamTest {

	/** stands for a class that was renamed: its name in the stream is replaced by "Old" */
	static class Neu implements Serializable {
		private static final long serialVersionUID = 1L;
		int value;
	}

	private static final String NEW = Neu.class.getName();
	private static final String OLD = NEW.substring(0, NEW.length() - 3) + "Old";

	/** Serializes the object and renames its class in the stream (same length, so still valid). */
	private static byte[] storedUnderOldName(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		String text = new String(bytes.toByteArray(), "ISO-8859-1");
		return text.replace("$Neu", "$Old").getBytes("ISO-8859-1");
	}

	@Test
	public void storedObjectsAreReadAsTheAliasedClass() throws Exception {
		Neu object = new Neu();
		object.value = 42;
		byte[] stored = storedUnderOldName(object);
		assertTrue(new String(stored, "ISO-8859-1").contains(OLD));

		Map<String, String> aliases = Collections.singletonMap(OLD, NEW);
		Neu read = (Neu) new ClassRenamingObjectInputStream(new ByteArrayInputStream(stored), aliases).readObject();
		assertEquals(42, read.value);
	}
}
