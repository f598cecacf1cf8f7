package de.valvaza.cs.agak.jaguc.backend.simfiles;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Saves a triangular similarity matrix, row by row, row-order dependently, in a file.
 * Indices are reversed, the first row is saved at the end of the file.<br/>
 * Indices in the mass aligner are decrementing too, so the last line will be the first one calculated.<br/>
 * <br/>
 * Uses a {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader SimilarityFileHeader} to
 * save important informations about the created {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile SimilarityFile},
 * that could be needed to read from the file.
 * On disk, the saved files look like this:
 * <ul>
 * <li>the {@link java.io.ObjectOutputStream ObjectOutputStream} serialization of the SimilarityFileHeader
 * <li>the lower half of the given similarities matrix
 * <ul><li>each similarity value is 16 bit in width
 * <li>rows get saved last-to-first
 * <li>columns of the same row get saved first-to-last
 * <li>the columns get converted to bytes and written through the {@link java.nio.channels.FileChannel FileChannel}
 * of a {@link java.io.RandomAccessFile#RandomAccessFile(java.io.File, String) new RandomAccessFile(File, "rw")}
 * <li>when the file is created, every cell is first filled with -1
 * and the file is cut after the last cell.
 * </ul>
 * </ul>
 * <br/>
 */
public final class WritingDiskAligner implements MassAligner {
    private final MassAligner aligner;
    private final SimFileWriter writer;


    private volatile boolean done = false;

    public WritingDiskAligner(File simFile, MassAligner aligner, SimilarityFileHeader header) throws BackendException {
        assert simFile != null;
        assert aligner != null;
        assert header != null;
        this.aligner = aligner;
        writer = new SimFileWriter(simFile, header, true);
    }


    public static long estimateFileSize(SimilarityFileHeader header) throws BackendException {

        int headerBytes = 0;

        // do not write to file... only to memory buffer...
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oo = new ObjectOutputStream(new BufferedOutputStream(bytes));
            oo.writeObject(header);
            oo.flush();
            headerBytes = bytes.size();
            oo.close();
        }
        catch (IOException e) {
            throw new BackendException("Could not determine the size of the header.", e);
        }

        long n = header.numberOfSequences;
        // two bytes per value in the lower half matrix
        long valuesBytes = 2L * n * (n - 1L) / 2L;

        return headerBytes + valuesBytes;
    }

    @Override
    public short[][] getSimilaritiesMatrix() throws BackendException {
        if (done)
            return aligner.getSimilaritiesMatrix();

        short[] longestRow = getNextSimilaritiesMatrixRow();
        short[][] matrix = new short[longestRow.length + 1][];

        matrix[matrix.length - 1] = longestRow;
        for (int i = matrix.length - 2; i >= 0; i--) {
            matrix[i] = getNextSimilaritiesMatrixRow();
        }

        // the rows have already been written to the file.
        // no need to write them again...
        done = true;
        return matrix;
    }

    @Override
    public short[] getNextSimilaritiesMatrixRow() throws BackendException {
        short[] row = aligner.getNextSimilaritiesMatrixRow();
        assert row == null || !ArrayUtils.contains(row, (short) -1);

        if (row != null) {
            writer.writeRow(row);
        } else {
            done = true;
        }
        return row;
    }

    public void writeCompleteMatrix() throws BackendException {
        short[] simRow;

        do {
            simRow = getNextSimilaritiesMatrixRow();
        } while (simRow != null);
    }


    @Override
    public void addTaskListener(TaskListener listener) {
        aligner.addTaskListener(listener);
    }

    @Override
    public void removeTaskListener(TaskListener listener) {
        aligner.removeTaskListener(listener);
    }

    @Override
    public void skipRows(int rows) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<InputSequence> getSequences() throws BackendException {
        return aligner.getSequences();
    }

    public void close() throws BackendException {
        writer.close();
    }

    @Override
    protected void finalize() {
        try {
            close();
        }
        catch (BackendException ex) {
        }
    }


    /**
     * Writes the lower half matrix in a {@link de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile}, row by row.<br/>
     */
    private static final class SimFileWriter {
        private final Logger logger = Logger.getLogger(getClass());
        private int nextMainSeq;
        private final int numOfSeqs;
        private FileChannel channel;
        private final String absoluteFilename;

        SimFileWriter(File simFile, SimilarityFileHeader header, boolean overwriteFile) throws BackendException {
            assert simFile != null;
            assert header != null;

            absoluteFilename = simFile.getAbsolutePath();
            numOfSeqs = header.numberOfSequences;

            RandomAccessFile raf = null;
            FileOutputStream fileOut = null;
            try {

                // open file in mode rw
                raf = new RandomAccessFile(simFile, "rw");
                this.channel = raf.getChannel();

                // Both the random access file and the stream write to the same final file
                fileOut = new FileOutputStream(simFile);
                BufferedOutputStream outStream = new BufferedOutputStream(fileOut);
                FileChannel streamChannel = fileOut.getChannel();

                // write header
                ObjectOutputStream objectOut = new ObjectOutputStream(outStream);
                objectOut.writeObject(header);
                // important to write everything before getting file size
                objectOut.flush();
                long afterHeader = streamChannel.position();

                // must we prepare a file for override?
                if (overwriteFile) {
                    byte[] minusOne = Converter.shortsToBytes((short) -1);
                    for (int mainSeq = numOfSeqs - 1; mainSeq >= 0; mainSeq--) {
                        for (int slaveSeq = 0; slaveSeq < mainSeq; slaveSeq++) {
                            outStream.write(minusOne);
                        }
                    }
                    streamChannel.truncate(streamChannel.position());
                }
                objectOut.close();

                this.channel.position(afterHeader);
            }
            catch (FileNotFoundException e) {
                IOUtils.closeQuietly(raf);
                throw new BackendException("Could not find file " + absoluteFilename, e);
            }
            catch (IOException e) {
                IOUtils.closeQuietly(fileOut);
                IOUtils.closeQuietly(raf);
                throw new BackendException("Could not write to file " + absoluteFilename + ": " + e.toString(), e);
            }

            nextMainSeq = numOfSeqs - 1;
        }

        void writeRow(short[] row) throws BackendException {
            assert row != null;
            if (row.length != nextMainSeq) {
                logger.warn("<writeRow>\trow.length " + row.length + ", but nextMainSeq " + nextMainSeq);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("<writeRow>\twriting row " + nextMainSeq);
                }
            }
            assert row.length == nextMainSeq;
            try {
                byte[] bytes = Converter.shortsToBytes(row);

                // write row to file channel
                int written = channel.write(ByteBuffer.wrap(bytes));
                if (written != bytes.length) {
                    logger.warn("<writeRow>\tCould not write complete row of alignments to "
                            + absoluteFilename);
                }
                // force to disk
                channel.force(true);
            }
            catch (IOException e) {
                throw new BackendException("Could not write into file " + absoluteFilename, e);
            }

            nextMainSeq--;
            if (nextMainSeq < 0) {
                close();
            }
        }

        void writeMatrix(short[][] matrix) throws BackendException {
            for (int i = nextMainSeq; i >= 0; i--) {
                writeRow(matrix[i]);
            }
        }

        void close() throws BackendException {
            nextMainSeq = -1;
            try {
                if (channel != null) {
                    channel.close();
                    channel = null;
                }
            }
            catch (IOException e) {
                throw new BackendException("Error while closing " + absoluteFilename, e);
            }
        }
    }
}
