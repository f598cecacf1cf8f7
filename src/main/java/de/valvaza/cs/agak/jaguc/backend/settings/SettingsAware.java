package de.valvaza.cs.agak.jaguc.backend.settings;

import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;

import java.util.Set;

/**
 * An object, which asks to be notified of every
 * new deployed {@link de.valvaza.cs.agak.jaguc.data.settings.Settings}.
 * <p/>
 * implementing classes <b>should</b> only use the Settings Object passed to them
 * or implement a mechanism to signal their users to wait for onSettingsChanged(..) to finish
 */
public interface SettingsAware {
    /**
     * Gets called when a new {@link de.valvaza.cs.agak.jaguc.data.settings.Settings} gets
     * {@linkplain de.valvaza.cs.agak.jaguc.backend.settings.SettingsManager#deploySettings(de.valvaza.cs.agak.jaguc.data.settings.Settings) deployed}.
     * <p/>
     * implementing subjects <b>should</b> not modify the passed Objects in any way.
     *
     * @param newSettings      the new deployed {@link de.valvaza.cs.agak.jaguc.data.settings.Settings}.
     * @param changedSettings  a {@link java.util.Set} of {@link de.valvaza.cs.agak.jaguc.data.settings.Key Keys} giving a hint on which {@link de.valvaza.cs.agak.jaguc.data.settings.Settings} have changed.
     */
    void onSettingsChanged(Settings newSettings, Set<Key> changedSettings);
}
