/*
 * Keeps the active settings as a private copy, hands out read-only views, and on each deploy works
 * out which keys changed, swaps in a new copy and notifies every listener with it. When the
 * deployed settings name their own file, that path is written to a pointer file in the user's home
 * directory. At startup afterPropertiesSet reads that pointer, loads the named file and deploys
 * it, and falls back to the built-in defaults on any failure. Deploying and listener changes are
 * synchronized, while reads go through the volatile field without a lock.
 */
package de.valvaza.cs.agak.jaguc.backend.settings;

import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.MutableSettings;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class SettingsManagerImpl implements SettingsManager {

    private final Logger logger = Logger.getLogger(getClass());

    /**
     * Copy-on-write, so listeners may be changed while they are being notified
     */
    private final List<SettingsAware> listeners = new CopyOnWriteArrayList<SettingsAware>();
    /**
     * Null until the first deploySettings call, which afterPropertiesSet makes; getActiveSettings
     * dereferences it, so it relies on that call having run.
     */
    private volatile MutableSettings activeSettings;


    public Settings getActiveSettings() {
        // A view is returned instead of the field, so callers cannot change the stored settings.
        return activeSettings.unmodifiableView();
    }

    public synchronized void deploySettings(Settings newSettings) {
        // Passing the object that is already active skips everything, including the pointer-file
        // write below.
        if (activeSettings == newSettings) return;
        // On the first deploy activeSettings is null, so every key counts as changed and listeners
        // get a full first notification.
        Set<Key> differences = differences(activeSettings, newSettings);
        if (!differences.isEmpty()) {
            logger.info("<deploySettings>\tnewSettings = " + newSettings);
            MutableSettings copy = SettingsImpl.copyOf(newSettings);
            activeSettings = copy;
            // The copy-on-write list iterates a snapshot, so a listener added during this loop is
            // first notified on the next deploy; a listener that throws stops the later ones and
            // the pointer-file write.
            for (SettingsAware listener : listeners) {
                listener.onSettingsChanged(copy, differences);
            }
        }

        // if the settings know their file
        if (newSettings.getString(Key.SETTINGS_FILE) != null) {
            // Runs even when no key differed; a write failure is only logged and does not undo the
            // deploy.
            try {
                // remember where this settings file lives
                File lastValidConfigRedirector = getLastValidConfigRedirector();
                BufferedWriter out = new BufferedWriter(new FileWriter(lastValidConfigRedirector));

                try {
                    out.write(newSettings.getString(Key.SETTINGS_FILE));
                }
                finally {
                    out.close();
                }
            }
            catch (Exception e){
                logger.warn("<deploySettings>\tCould not point to the new deployed settings in the lastValidConfigFile");
            }
        }
        logger.info("<deploySettings>\tSuccessfully deployed new settings.");
        if (logger.isDebugEnabled()) {
            logger.debug("<deploySettings>\tnewSettings = " + newSettings);
        }
    }

    /**
     * Null-safe comparison per key: old null and new "x" marks the key, both null skips it, equal
     * strings skip it.
     */
    private Set<Key> differences(Settings oldSettings, Settings newSettings) {
        if (oldSettings == null) {
            return EnumSet.allOf(Key.class);
        }
        Set<Key> diffs = EnumSet.noneOf(Key.class);
        for (Key key : Key.values()) {
            String oldValue = oldSettings.getString(key);
            String newValue = newSettings.getString(key);
            if (oldValue == null && newValue == null || oldValue != null && newValue != null && oldValue.equals(newValue)) continue;
            diffs.add(key);
        }
        return diffs;
    }

    /**
     * A null list makes addAll throw after the clear, which leaves no listeners.
     */
    public synchronized void setSettingsAwareListeners(List<SettingsAware> newListeners) {
        this.listeners.clear();
        this.listeners.addAll(newListeners);
    }

    public synchronized void addSettingsAwareListener(SettingsAware listener) {
        this.listeners.add(listener);
    }

    /**
     * Tries setting up the manager with the last saved {@link de.valvaza.cs.agak.jaguc.data.settings.Settings}
     * or the build in defaults if that fails.
     *
     * @throws Exception any {@link Exception Exceptions} from the underlying system
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Throws IllegalArgumentException when no listener was registered, so the listener setters
        // must run before this method.
        Assert.notEmpty(listeners);
        logger.info("<afterPropertiesSet>\tlisteners = " + listeners);

        File lastValidConfigRedirector = getLastValidConfigRedirector();
        // Any failure falls back to the defaults: a missing pointer file, an empty one (readLine
        // gives null and the File constructor throws), or a settings file that fails to load.
        try {

            BufferedReader read = new BufferedReader(
                    new FileReader(
                            lastValidConfigRedirector));
            File lastConfigFile;
            try {
                lastConfigFile = new File(read.readLine());
            }
            finally {
                read.close();
            }

            logger.info("<afterPropertiesSet>\tTrying to load default settings from "+lastConfigFile.getAbsolutePath());
            Settings lastSettings = SettingsImpl.loadSettingsFromFile(lastConfigFile);
            deploySettings(lastSettings);
        }
        catch (Throwable ex){
            logger.warn("<afterPropertiesSet>\tCould not load last settings. Falling back to defaults",ex);
            // present defaults to user
            deploySettings(SettingsImpl.newDefaults());
        }
    }

    private File getLastValidConfigRedirector(){
        // Creates the directory first, so the writer in deploySettings can create the pointer
        // file; the read path calls this too and creates the directory as a side effect.
        new File(System.getProperty("user.home")+System.getProperty("file.separator")+".jaguc2").mkdirs();
        return new File(
                new File(
                        System.getProperty("user.home"), ".jaguc2"),
                "lastValidJagucConfig");
    }
}
