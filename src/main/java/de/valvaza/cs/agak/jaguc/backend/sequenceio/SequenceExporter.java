package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.io.File;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The overloads that take sequenceProperties use the passed map as an output and fill it with each
 * sequence's FASTA properties. The stream overloads always use the tag index as representative
 * index. The file overloads derive two file names from one base name.
 */
public interface SequenceExporter {
    /**
     * Writes a tag and rep file exporting all InputSequences in list seqs into files file.tag and file.rep
     * using index as tag-id.
     * The index-th InputSequence seqs[index] will be called Tag[index].
     * The FASTA-Label for sample s and old-id idInSample will be: Tag0000[index]_S[s.getId()]_[idInSample]_[repIndex]
     * Each InputSequence seq distinct from the representative seqs[repIndex] will appear exactly once in the tag file.
     * One representative per tag will be chosen and written to the rep file.
     * The representative has to be included in the tag file's sequence occurrences!
     * @param seqs all InputSequences that are to be exported
     * @param file base name for the export tag and rep files
     */
    void exportToFile(List<? extends InputSequence> seqs, File file) throws BackendException;
    
    /**
     * as exportToFile, but writes to an OutputStream instead of a File.
     * Assumes repIndex = Tag Index.
     */
    void exportToStream(List<? extends InputSequence> seqs, OutputStream os) throws BackendException;
    
    /**
     * as exportToFile, but the respective FASTA property EnumMap
     * is stored in Map<InputSequence, EnumMap<SequenceProperty,String>> sequenceProperties.
     */
    void exportToFile(List<? extends InputSequence> seqs, File file,final Map<InputSequence, EnumMap<SequenceProperty, String>> sequenceProperties) throws BackendException;
    
    /**
     * as exportToFile, but writes to an OutputStream instead of a File, where the respective
     * FASTA property EnumMap is stored in Map<InputSequence, EnumMap<SequenceProperty,String>> sequenceProperties.
     * Assumes repIndex = Tag Index.
     */
    void exportToStream(List<? extends InputSequence> seqs, OutputStream os,final Map<InputSequence, EnumMap<SequenceProperty, String>> sequenceProperties) throws BackendException;
}
