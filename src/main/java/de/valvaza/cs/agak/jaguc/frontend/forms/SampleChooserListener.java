/*
 * Receives the samples picked in the chooser, empty on cancel.
 */
package de.valvaza.cs.agak.jaguc.frontend.forms;

import de.valvaza.cs.agak.jaguc.data.MutableSample;

import java.util.List;

public interface SampleChooserListener {

    void onUserChoseSamples(List<MutableSample> samples);
}
