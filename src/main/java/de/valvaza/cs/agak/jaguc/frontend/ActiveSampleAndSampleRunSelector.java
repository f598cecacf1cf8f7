/*
 * Declares the operations for selecting, creating, deleting and refreshing samples and sample runs
 * in the sample tree; no implementation is shown here.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile;
import de.valvaza.cs.agak.jaguc.data.MutableSample;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

public interface ActiveSampleAndSampleRunSelector {

    /**
     * Selects given sample in the SampleTree.
     */
    void selectSample(Sample s);

    void initNewSample(MutableSample s);

    void deleteSample(MutableSample s);

    void selectSampleRun(SampleRun s);

    void initNewSampleRunFromSimFile(Sample s, SimilarityFile simFile);
    
    /**
     * Starts a new run of sample f, restricted by the given sequence filter.
     */
    void initNewSampleRunWithFilter(Sample f, SequenceFilter filters);
    
    void refreshSampleTree(boolean saveSample);
}
