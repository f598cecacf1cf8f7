/*
 * Reads a FASTA file into the sequences of one sample, merging records whose trimmed text matches
 * case-insensitively into one sequence whose count and id list grow with each repeat. One pass
 * over the lines applies the length filters and truncation from the settings, and fills two maps:
 * one from upper-cased content to sequence, and one from sequence to record ids. Singletons may
 * then be dropped, the survivors are put in order of their internal ids and, if any were dropped,
 * renumbered without gaps. Progress, counts or the wrapped failure go to the listeners, and
 * imports are serialized on one lock shared by all instances.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.MutableInputSequence;
import de.valvaza.cs.agak.jaguc.data.Sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Basic sequence importer to read DNA sequences from FASTA files
 * 
 */
public class FastaImporter extends AbstractTask implements SequenceImporter {

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Static, so one lock serializes imports across every instance; the import resets
     * InputSequenceImpl's id counter through a static call and then uses the internal ids of the
     * sequences it creates as list positions.
     */
    private static final Object mutex = new Object(); // ensures at most one
                                                      // thread at the time

    /**
     * read sequences from passed filename for sample s applying all settings
     * defined in settings
     */
    @Override
    public SequenceImporter.Result importSequencesFromFileFor(final Sample sample, final File file, final SequenceImporter.Settings settings)
            throws BackendException {

        // These start values only satisfy definite assignment: the catch always rethrows, so the
        // return is reached only after a successful read.
        List<InputSequenceImpl> sequences = Collections.emptyList();
        Map<InputSequence, ArrayList<String>> seqIds = Collections.emptyMap();
        String checksum = "";

        synchronized (mutex) {
            // init
            final int estimatedSize = (int) (file.length() / 120); // very coarse estimation

            final Map<String, InputSequenceImpl> foundSequences = new HashMap<String, InputSequenceImpl>(estimatedSize);
            seqIds = new HashMap<InputSequence, ArrayList<String>>(estimatedSize);

            long totalBytes = file.length();
            // Counts characters of the lines read, without line terminators, so it stays below
            // totalBytes; the report after the loop sets progress to the full size.
            long readCharacters = 0;

            int duplicates = 0;
            int nSequences = 0;
            int singletons = 0;

            // read file; the reader is opened inside the try, so an unreadable file is reported
            // to the listeners too, and closed when the try ends
            try (final BufferedReader seqFile = new BufferedReader(new FileReader(file))) {
                // The checksum covers the whole file, is taken before any line is parsed and is
                // returned with the result.
                checksum = ChecksumUtil.checksum(file);
                String header = seqFile.readLine();
                readCharacters += header == null ? 0 : header.length();

                // The list built after the loop puts each kept sequence at index getInternalId()
                // in a list sized to the number of distinct sequences, so the ids from this import
                // are expected to run from 0 up.
                InputSequenceImpl.resetIdCounter();
                // An empty first line ends the import at once with no sequences; later headers are
                // never empty, since the content loop below only stops at null or at a line
                // starting with '>'.
                while (header != null && header.length() > 0) {
                    // invariant: "header" holds current line and the next
                    // one
                    // is yet to be read
                    reportProgress("Reading FASTA file", readCharacters, totalBytes);
                    // Counted before the length filters, so "total" also includes records dropped
                    // as too short or too long.
                    nSequences++;

                    // Lines before the first '>' are skipped, empty ones too.
                    while (header.length() == 0 || header.charAt(0) != '>') {
                        header = seqFile.readLine();
                        readCharacters += header == null ? 0 : header.length();
                    }
                    // The record id is everything after '>', spaces included.
                    final String seqId = header.substring(1);

                    final StringBuilder content = new StringBuilder();
                    String line;
                    // skip comments
                    do {
                        // Only ';' lines directly after the header are skipped; an empty line ends
                        // the skipping and is handled as content.
                        line = seqFile.readLine();
                        readCharacters += line == null ? 0 : line.length();
                    } while (line != null && line.length() > 0 && line.charAt(0) == ';');

                    // read sequence content
                    while (line != null && (line.length() == 0 || line.charAt(0) != '>')) {
                        // Lines are joined with no separator, so a sequence wrapped over several
                        // lines becomes one string and empty lines add nothing.
                        content.append(line);
                        line = seqFile.readLine();
                        readCharacters += line == null ? 0 : line.length();
                    }

                    // line holds header of next sequence

                    header = line; // prepare next iteration

                    // Both limits test the raw joined length, before truncation and trimming, and
                    // a null limit is not applied; e.g. with minimum 100 and maximum 500 a
                    // 99-character record is skipped, though still counted in total.
                    if (settings.getMinimumLength() != null &&
                            content.length() < settings.getMinimumLength()) {
                        // too short
                        continue;
                    }

                    if (settings.getMaximumLength() != null &&
                            content.length() > settings.getMaximumLength()) {
                        // too long
                        continue;
                    }

                    if (settings.getTruncateAfterLength() != null) {
                        // truncate String
                        content.setLength(settings.getTruncateAfterLength());
                    }

                    final String trimmedContent = content.toString().trim();
                    final String upperCaseContent = trimmedContent.toUpperCase();
                    // Looking up the upper-cased text makes matching case-insensitive while the
                    // stored sequence keeps the case of its first occurrence, e.g. "acgt" then
                    // "ACGT" gives one sequence "acgt" whose id list holds both ids.
                    final MutableInputSequence knownSequence = foundSequences.get(upperCaseContent);
                    if (knownSequence != null) {
                        knownSequence.incrementCounter();
                        // Every key of foundSequences is also a key of seqIds, so this get does
                        // not return null.
                        seqIds.get(knownSequence).add(seqId);
                        duplicates++;
                        continue;
                    }

                    /*
                     * else
                     */
                    final InputSequenceImpl newSequence = new InputSequenceImpl(sample, seqId, trimmedContent);
                    // New sequences enter both maps together, which keeps that pairing.
                    foundSequences.put(upperCaseContent, newSequence);

                    final ArrayList<String> thisSeqIds = new ArrayList<String>(5); // use small capacity
                    thisSeqIds.add(seqId);
                    seqIds.put(newSequence, thisSeqIds);
                }

                reportProgress("Reading FASTA file", totalBytes, totalBytes);

                // prepare results

                int nReadUniques = foundSequences.size();
                // nReadUniques is taken before singletons are removed, so "uniques" includes them
                // and the list below has a slot for every internal id handed out.
                boolean resetInternalIdsNeeded = false;
                if (settings.doesDeleteSingletons()) {
                    final Iterator<Map.Entry<String, InputSequenceImpl>> iter = foundSequences.entrySet().iterator();
                    while (iter.hasNext()) {
                        final Map.Entry<String, InputSequenceImpl> entry = iter.next();
                        final InputSequence seq = entry.getValue();
                        // A count of 1 means no later record was merged into this sequence; it
                        // leaves both maps, through the iterator so the entry-set traversal stays
                        // valid.
                        if (seq.getCount() == 1) {
                            // remove singleton
                            seqIds.remove(seq);
                            iter.remove();
                            resetInternalIdsNeeded = true;
                            singletons++;
                        }
                    }
                }

                final Collection<InputSequenceImpl> unorderedSeqs = foundSequences.values();
                // sort sequences by order of entry
                // pre-made list for efficiency
                sequences = new ArrayList<InputSequenceImpl>(Collections.nCopies(nReadUniques, null));
                // The list starts as nReadUniques nulls, so set() can place each sequence at its
                // internal id in any order; slots of removed singletons stay null.
                for (final InputSequenceImpl seq : unorderedSeqs) {
                    sequences.set(seq.getInternalId(), seq);
                }

                // Compacting in place works because nextFree never exceeds i, so a write only
                // lands on a slot already read; e.g. ids 0 to 4 with singletons 1 and 3 removed
                // turn [a, null, c, null, e] into a=0, c=1, e=2 and the list is cut to three.
                if (resetInternalIdsNeeded) {
                    // fix ids, gaps between them will be occupied

                    int nextFree = 0;
                    for (int i = 0; i < sequences.size(); i++) {
                        final InputSequenceImpl seq = sequences.get(i);
                        if (seq != null) {
                            // The entry is removed before the id changes and put back after, so
                            // the map stays usable if the key's hash or equality depends on the
                            // internal id.
                            final ArrayList<String> ids = seqIds.remove(seq);
                            seq.setInternalId(nextFree);
                            seqIds.put(seq, ids);

                            sequences.set(nextFree, seq);
                            nextFree++;
                        }
                    }

                    // subList returns a view over the longer list, ending after the last kept
                    // sequence.
                    sequences = sequences.subList(0, nextFree);
                }

                final Hashtable<String, Object> results = new Hashtable<String, Object>();
                // Counts for listeners: records read, distinct texts before singleton removal,
                // merged repeats and removed singletons.
                results.put("total", Integer.valueOf(nSequences));
                results.put("uniques", Integer.valueOf(nReadUniques));
                results.put("duplicates", Integer.valueOf(duplicates));
                results.put("singletons", Integer.valueOf(singletons));
                reportSuccess(results);

            }
            catch (final Exception e) {
                // Listeners get the wrapped exception under "BackendException" before it is
                // rethrown, so no Result is returned.
                final BackendException failure = new BackendException("Sequence import for sample " + sample + " failed", e);
                final Hashtable<String, Object> failResults = new Hashtable<String, Object>();
                failResults.put("BackendException", failure);
                reportFail(failResults);
                logger.error("<importSequencesFromFileFor>\tSequence import failed", e);
                throw failure;
            }
        } // synchronized

        return new SequenceImporter.Result(checksum, sequences, seqIds);
    }

    /**
     * Both views return the same fixed label.
     */
    public String getShortView() {
        return "FASTAReader";
    }

    public String getView() {
        return "FASTAReader";
    }
}
