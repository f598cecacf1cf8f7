/*
 * Lets a listener remember the settings of the last notification, starting from the built-in
 * defaults.
 */
package de.valvaza.cs.agak.jaguc.backend.settings;

import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;

import java.util.Set;

/**
 * Keeps the most recently deployed settings in {@link #settings}.
 */
public abstract class SimpleSavingSettingsAware implements SettingsAware {
    /**
     * Holds the defaults until the first notification arrives.
     */
    protected Settings settings = SettingsImpl.newDefaults();

    @Override
    public void onSettingsChanged(Settings newSettings, Set<Key> changedSettings) {
        // The changed-key hint is ignored; the whole new object replaces the old one.
        this.settings = newSettings;
    }
}
