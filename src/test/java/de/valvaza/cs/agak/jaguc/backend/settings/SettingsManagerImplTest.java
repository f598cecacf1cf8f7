/*
 * Checks SettingsManagerImpl: which keys its listeners are told about when settings are deployed,
 * that it keeps its own read-only copy, and that a new manager finds a deployed settings file
 * again in afterPropertiesSet. user.home is pointed at a temporary folder before each test and
 * restored after it. The last test checks that SettingsImpl rejects a non-numeric value for a
 * number key.
 */
package de.valvaza.cs.agak.jaguc.backend.settings;

import static org.junit.Assert.*;

import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.MutableSettings;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsManagerImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the real user.home between setup and teardown.
	 */
	private String userHome;
	/**
	 * One entry per notification, in order, holding the keys reported as changed.
	 */
	private final List<Set<Key>> notified = new ArrayList<Set<Key>>();
	private final SettingsAware listener = new SettingsAware() {
		public void onSettingsChanged(Settings newSettings, Set<Key> changedSettings) {
			notified.add(changedSettings);
		}
	};

	@Before
	public void redirectHome() throws IOException {
		// the manager remembers the last settings file under user.home
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	/**
	 * Every manager gets the same recording listener, so notifications from several managers pile
	 * up in notified.
	 */
	private SettingsManagerImpl manager() {
		SettingsManagerImpl manager = new SettingsManagerImpl();
		manager.setSettingsAwareListeners(Arrays.asList(listener));
		return manager;
	}

	/**
	 * Writes the lines in ISO-8859-1 into a new file under the temporary folder.
	 */
	private File settingsFile(String name, String... lines) throws IOException {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		return file;
	}

	@Test
	public void listenersHearOnlyWhatChanged() throws Exception {
		SettingsManagerImpl manager = manager();
		// Initialization notifies the listener once.
		manager.afterPropertiesSet();
		// nothing remembered yet: the defaults, every key new
		assertEquals(EnumSet.allOf(Key.class), notified.get(0));
		// The default executable name.
		assertEquals("megablast", manager.getActiveSettings().getString(Key.BLAST_EXECUTABLE));

		MutableSettings changed = SettingsImpl.copyOf(manager.getActiveSettings());
		changed.setString(Key.CPU_CORES, "17");
		changed.setString(Key.DB_PASSWORD, "secret");
		// Only CPU_CORES and DB_PASSWORD differ from the active settings, so only these two are
		// reported.
		manager.deploySettings(changed);
		assertEquals(EnumSet.of(Key.CPU_CORES, Key.DB_PASSWORD), notified.get(1));
		assertEquals(Integer.valueOf(17), manager.getActiveSettings().getInteger(Key.CPU_CORES));

		// the manager keeps a copy: later changes to the deployed object do not leak in
		changed.setString(Key.CPU_CORES, "3");
		assertEquals(Integer.valueOf(17), manager.getActiveSettings().getInteger(Key.CPU_CORES));
		// The object getActiveSettings returns is not of the mutable type.
		assertFalse(manager.getActiveSettings() instanceof MutableSettings);

		// Deploying settings equal to the active ones sends no notification, so the list stays at
		// two.
		manager.deploySettings(SettingsImpl.copyOf(manager.getActiveSettings()));
		assertEquals(2, notified.size());
	}

	@Test
	public void aDeployedSettingsFileIsUsedAtTheNextStart() throws Exception {
		// The file holds a comment, spaces around an equals sign, an empty value and an unknown
		// key; loading does not fail on the unknown key.
		File file = settingsFile("my.properties", "# local database", "DB_HOSTNAME=127.0.0.1",
				"DB_DATABASE = jaguc_x", "DB_PASSWORD=", "CLUSTER_SUPPORT=true", "NO_SUCH_KEY=1");
		// Deploying makes this manager remember the file under the redirected home.
		manager().deploySettings(SettingsImpl.loadSettingsFromFile(file));

		SettingsManagerImpl next = manager();
		// A fresh manager takes up the remembered file during afterPropertiesSet.
		next.afterPropertiesSet();
		Settings active = next.getActiveSettings();
		// SETTINGS_FILE holds the absolute path of the loaded file.
		assertEquals(file.getAbsolutePath(), active.getString(Key.SETTINGS_FILE));
		assertEquals("127.0.0.1", active.getString(Key.DB_HOSTNAME));
		// The spaces around key and value are trimmed.
		assertEquals("jaguc_x", active.getString(Key.DB_DATABASE));
		// given empty: an empty password; missing keys keep their defaults
		assertEquals("", active.getString(Key.DB_PASSWORD));
		assertEquals(Boolean.TRUE, active.getBoolean(Key.CLUSTER_SUPPORT));
		// DB_PORT was not in the file and keeps its default, 3306.
		assertEquals(Integer.valueOf(3306), active.getInteger(Key.DB_PORT));
		// TEMPFOLDER ends with the platform separator.
		assertTrue(active.getString(Key.TEMPFOLDER).endsWith(File.separator));
	}

	@Test
	public void aVanishedSettingsFileFallsBackToTheDefaults() throws Exception {
		File file = settingsFile("gone.properties", "DB_DATABASE=gone");
		manager().deploySettings(SettingsImpl.loadSettingsFromFile(file));
		// Deleted after deployment, so the next start finds the remembered path gone.
		assertTrue(file.delete());

		SettingsManagerImpl next = manager();
		next.afterPropertiesSet();
		// jaguc is the default database name.
		assertEquals("jaguc", next.getActiveSettings().getString(Key.DB_DATABASE));
		assertNull(next.getActiveSettings().getString(Key.SETTINGS_FILE));
		// no password given means: ask the user
		assertNull(next.getActiveSettings().getString(Key.DB_PASSWORD));
	}

	@Test(expected = IOException.class)
	public void aNumberKeyWithTextIsRejected() throws Exception {
		// A text value for the number key DB_PORT makes loading throw an IOException.
		SettingsImpl.loadSettingsFromFile(settingsFile("bad.properties", "DB_PORT=abc"));
	}
}
