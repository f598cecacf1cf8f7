package de.valvaza.cs.agak.jaguc.backend.simfiles;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAlignerFactory;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessor;
import de.valvaza.cs.agak.jaguc.backend.aligning.transforming.PreprocessorFactory;
import de.valvaza.cs.agak.jaguc.backend.persistence.ClassRenamingObjectInputStream;
import de.valvaza.cs.agak.jaguc.backend.persistence.convert.SerializationUtil;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.InputSequenceSource;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A file that can be read by {@link ReadingDiskAligner} or written by {@link WritingDiskAligner}.
 * Is saved in a special file format which has to start with a valid {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader}.
 */
public class SimilarityFile {

    private final SimFileReader reader;
    private final File simFile;

    public SimilarityFile(File simFile) throws BackendException {

        reader = new SimFileReader(simFile);
        reader.close(); // the header stays readable
        this.simFile = simFile;
    }


    /**
     * Return the {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader}
     * used at the beginning of this SimilarityFile
     */
    public SimilarityFileHeader getHeader() {
        return reader.getHeader();
    }


    /**
     * Verifies that the supposed lower half sim matrix,
     * saved in this {@link SimilarityFile} is syntactically correct
     * and calling {@link #getReadingMassAligner(List)} would work without exceptions
     */
    public boolean isInternallyValid() throws BackendException {
        ReadingDiskAligner readingAligner = new ReadingDiskAligner(this.simFile, Collections.<InputSequence>emptyList());
        try {
            short[] row = readingAligner.getNextSimilaritiesMatrixRow();
            if (row == null)
                return true; // no sequences, no rows

            int rowLen = row.length;
            boolean expNextNull = false;

            while (row != null) {
                if (expNextNull)     // there have been more lines
                    return false;
                if (row.length != rowLen)  // reported line length must fit
                    return false;
                for (short s : row) {
                    if (s < 0 || s > 10000)
                        return false; // only sim values in valid range
                }

                row = readingAligner.getNextSimilaritiesMatrixRow();
                expNextNull = rowLen == 0;
                rowLen--;
            }
            return expNextNull;
        }
        catch (BackendException e) {
            return false; // the file ended before the matrix did
        }
        finally {
            readingAligner.rowsReader.close();
        }
    }

    /**
     * Creates a new {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile.ReadingDiskAligner} that does currently not save anything.
     * This can be used to read the sequences the {@code ReadingDiskAligner}
     * was saved with.
     *
     * @param inputSeqs The current list of sequences,
     *                  <em>which may or may not be the same,
     *                  the SimilarityFile was saved with.</em><br/>
     *                  This List will be used by {@link MassAligner#getSequences()}.
     * @return the created {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile.ReadingDiskAligner}
     * @throws de.valvaza.cs.agak.jaguc.backend.BackendException
     *          If there is a problem in the backend.
     */
    public MassAligner getReadingMassAligner(List<InputSequence> inputSeqs) throws BackendException {
        return new ReadingDiskAligner(this.simFile, inputSeqs);
    }


    /**
     * Reads the lower half matrix saved in a {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile}, row by row.<br/>
     */
    static class SimFileReader {
        private int nextMainSeq;
        private final String absoluteFilename;
        private SimilarityFileHeader readHeader = null;

        private ObjectInputStream objectIn;
        private BufferedInputStream in = null;

        SimFileReader(File simFile) throws BackendException {
            assert simFile != null;
            absoluteFilename = simFile.getAbsolutePath();

            try {
                // open the file and read its header

                FileInputStream fileIn = new FileInputStream(simFile);
                in = new BufferedInputStream(fileIn);
                objectIn = new ClassRenamingObjectInputStream(in, SerializationUtil.serializedClassAliases);
                readHeader = (SimilarityFileHeader) objectIn.readObject();
            }
            catch (ObjectStreamException e) {
                close();
                throw new BackendException("The file " + absoluteFilename + " is not a valid similarity file: " + e.toString(), e);
            }
            catch (Exception e) {
                close();
                throw new BackendException("The file " + absoluteFilename + " could not be opened", e);
            }

            nextMainSeq = readHeader.numberOfSequences - 1;
            assert readHeader != null;
        }

        SimilarityFileHeader getHeader() {
            return readHeader;
        }

        short[] getNextRow() throws BackendException {
            if (nextMainSeq < 0) {
                close();
                return null;
            }

            try {
                // two bytes per similarity value
                final int lengthOfNextRow = nextMainSeq * 2;
                byte[] bytes = new byte[lengthOfNextRow];

                int bytesRead = in.read(bytes);
                if (bytesRead != lengthOfNextRow) {
                    throw new BackendException("An error occurred while reading the similarity values from " + absoluteFilename
                            + ": The file ended unexpectedly at row " + nextMainSeq);
                }

                nextMainSeq--;
                return Converter.bytesToShorts(bytes);
            }
            catch (IOException e) {
                throw new BackendException("An error occurred while reading the similarity values from " + absoluteFilename, e);
            }
        }

        void close() {
            nextMainSeq = -1;
            try {
                if (objectIn != null){
                    objectIn.close();
                    objectIn = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        void skipRows(int rows) {
            // close the file stream on too big skip
            if (nextMainSeq - rows < 0) {
                nextMainSeq = -1;
                close();
            }
            else {
                // move the buffered stream, which may hold bytes read ahead, past the skipped rows
                try {
                    long skipped = 0;
                    for (int i = 0; i < rows; i++) {
                        skipped += 2 * nextMainSeq;
                        nextMainSeq--;
                    }
                    IOUtils.skipFully(in, skipped);
                }
                catch (IOException e) {
                    // if an error occurred, the result cannot be used.
                    close();
                }
            }
        }
    }

    /**
     * Reads the sequences and the lower half matrix saved in a {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile}, row by row.<br/>
     * Task listeners are ignored.
     * <br/><br/>
     * The sequences are rebuilt with the {@link de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessor} and {@link MassAligner} specified in the
     * {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile SimilarityFiles} {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader}.
     */
    private static final class ReadingDiskAligner implements MassAligner {

        private final File simFile;
        private final SimFileReader rowsReader;

        private List<InputSequence> inputSeqs;
        private List<InputSequence> sequences = null;

        private final int numOfSeqs;
        private boolean endOfFileReached = false;

        private ReadingDiskAligner(File simFile, List<InputSequence> inputSeqs) throws BackendException {
            assert simFile != null;
            assert inputSeqs != null;
            this.simFile = simFile;
            this.inputSeqs = inputSeqs;
            rowsReader = new SimFileReader(simFile);
            numOfSeqs = rowsReader.getHeader().numberOfSequences;
        }

        @Override
        public short[][] getSimilaritiesMatrix() {
            SimFileReader matrixReader = null;
            try {
                matrixReader = new SimFileReader(simFile);
                short[][] matrix = new short[numOfSeqs][];
                for (int i = numOfSeqs - 1; i >= 0; i--) {
                    matrix[i] = matrixReader.getNextRow();
                }
                return matrix;
            }
            catch (BackendException e) {
                return null;
            }
            finally {
                if (matrixReader != null)
                    matrixReader.close();
            }
        }

        @Override
        public short[] getNextSimilaritiesMatrixRow() throws BackendException {
            if (endOfFileReached)
                return null;

            short[] row = rowsReader.getNextRow();
            if (row == null) {
                endOfFileReached = true;
                rowsReader.close();
            }
            return row;
        }

        @Override
        public void addTaskListener(TaskListener listener) {
            // Do nothing here.
        }

        @Override
        public void removeTaskListener(TaskListener listener) {
            // Do nothing here.
        }

        @Override
        public void skipRows(int rows) {
            rowsReader.skipRows(rows);
        }

        @Override
        public List<InputSequence> getSequences() throws BackendException {
            if (sequences == null) {
                SimilarityFileHeader header = rowsReader.getHeader();
                assert header != null;
                SequenceFilter filter = header.sequenceFilter;
                Alphabet alphabet = filter.getAlphabet();
                AlignmentScore score = header.alignmentScore;

                InputSequenceSource reader = new ListReader(inputSeqs, filter);
                Preprocessor preprocessor = PreprocessorFactory.createTransformator(header.transformator, alphabet, reader);

                MassAligner aligner = MassAlignerFactory.createAligner(header.massAligner, preprocessor, score);
                sequences = aligner.getSequences();
            }

            return Collections.unmodifiableList(sequences);
        }


    }
}
