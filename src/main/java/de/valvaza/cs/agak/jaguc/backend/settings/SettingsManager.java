package de.valvaza.cs.agak.jaguc.backend.settings;

import de.valvaza.cs.agak.jaguc.data.settings.Settings;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * The SettingsManager deploys and retrieves the current
 * {@linkplain de.valvaza.cs.agak.jaguc.data.settings.Settings Settings}.
 * It notifies the known {@linkplain SettingsAware SettingsAware objects}
 * on every update of the deployed Settings.
 * <br/>
 * <b>Implementations have to be Threadsafe!</b>
 */
public interface SettingsManager extends InitializingBean {
    /**
     * Returns the active {@link de.valvaza.cs.agak.jaguc.data.settings.Settings}.
     *
     * @return the active {@link de.valvaza.cs.agak.jaguc.data.settings.Settings}. An immutable Instance.
     */
    Settings getActiveSettings();


    /**
     * If different to the {@linkplain #getActiveSettings() active settings},
     * deploys the given {@link de.valvaza.cs.agak.jaguc.data.settings.Settings}s.
     * <p/>
     * It will replace the active Settings Object by calling {@link de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl#copyOf(de.valvaza.cs.agak.jaguc.data.settings.Settings)},
     * then call {@link SettingsAware#onSettingsChanged(de.valvaza.cs.agak.jaguc.data.settings.Settings, java.util.Set) onSettingsChanged} on every listener.
     *
     * @param newSettings the {@link de.valvaza.cs.agak.jaguc.data.settings.Settings} to be deployed.
     */
    void deploySettings(Settings newSettings);


    /**
     * Replaces all previously set {@linkplain SettingsAware SettingsAware listeners}
     * with the given ones.
     *
     * @param newListeners all {@linkplain SettingsAware SettingsAware listeners} that should be used.
     */
    void setSettingsAwareListeners(List<SettingsAware> newListeners);


    /**
     * Adds the given {@linkplain SettingsAware}.
     * It will be notified when new {@link de.valvaza.cs.agak.jaguc.data.settings.Settings} are {@linkplain #deploySettings(de.valvaza.cs.agak.jaguc.data.settings.Settings) deployed}
     *
     * @param listener the {@link SettingsAware} that asks for notification.
     */
    void addSettingsAwareListener(SettingsAware listener);
}
