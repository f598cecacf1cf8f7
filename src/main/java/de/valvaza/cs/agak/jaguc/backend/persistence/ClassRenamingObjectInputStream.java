package de.valvaza.cs.agak.jaguc.backend.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

/**
 * An {@link ObjectInputStream} that reads objects stored under old class names: a class name
 * found in the alias map is read as the class the map names instead. The current class must have
 * the same serialized fields as the stored one.
 */
public class ClassRenamingObjectInputStream extends ObjectInputStream {

	private final Map<String, String> aliases;

	/**
	 * @param aliases stored class name -&gt; current class name
	 */
	public ClassRenamingObjectInputStream( InputStream in, Map<String, String> aliases ) throws IOException {
		super( in );
		this.aliases = aliases;
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		final ObjectStreamClass stored = super.readClassDescriptor();
		final String currentName = aliases.get( stored.getName() );
		if ( currentName == null )
			return stored;
		// The descriptor of the current class replaces the stored one, so the stored name is not
		// compared with it.
		final ObjectStreamClass current = ObjectStreamClass.lookup(
				Class.forName( currentName, false, ClassRenamingObjectInputStream.class.getClassLoader() ) );
		if ( current == null )
			throw new ClassNotFoundException( currentName + " (alias of " + stored.getName() + ") is not serializable" );
		return current;
	}
}
