package de.valvaza.cs.agak.jaguc.backend.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

/**
 * An {@link ObjectInputStream} that reads objects stored under old class names: a class name
 * found in the alias map is read as the class the map names instead (also as an array's element
 * type). The current class must have the same serialized fields as the stored one.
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
		final String currentName = currentName( stored.getName() );
		if ( currentName == null )
			return stored;
		// The descriptor of the current class replaces the stored one, so the stored name is not
		// compared with it.
		final ObjectStreamClass current = ObjectStreamClass.lookup( Class.forName( currentName, false, getClassLoader() ) );
		if ( current == null )
			throw new ClassNotFoundException( currentName + " (alias of " + stored.getName() + ") is not serializable" );
		return current;
	}

	/** @return the current name of a stored class or array class name, or null if it has no alias */
	private String currentName( String storedName ) {
		final String alias = aliases.get( storedName );
		if ( alias != null )
			return alias;
		// array class names read "[[Lname;"
		final int dims = storedName.lastIndexOf( '[' ) + 1;
		if ( dims > 0 && storedName.length() > dims + 2 && storedName.charAt( dims ) == 'L' && storedName.endsWith( ";" ) ) {
			final String element = aliases.get( storedName.substring( dims + 1, storedName.length() - 1 ) );
			if ( element != null )
				return storedName.substring( 0, dims + 1 ) + element + ";";
		}
		return null;
	}

	private static ClassLoader getClassLoader() {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ClassRenamingObjectInputStream.class.getClassLoader();
	}
}
