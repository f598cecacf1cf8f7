package de.valvaza.cs.agak.jaguc.cluster.root.aligning;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.remote.ClusterRootException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Gives row-wise access to a merged similarity matrix stored in a file on disk, whose rows get
 * shorter by one; the whole matrix is never held in memory.
 *
 * @see SplittingRemoteMassAligner
 */
public class MergedDiskMassAligner extends AbstractTask implements MassAligner {
	private List<InputSequence> sequences;
	private int nextRow;
	private DataInputStream similarityMatrix;
    private String filename;
    SimilarityFileHeader header;

    public MergedDiskMassAligner(final List<InputSequence> sequences, String folder, String filePrefix, String jobId, String suffix) throws ClusterRootException {		
        this.sequences = sequences;
		// Rows are handed out from longest to shortest: with 4 sequences the rows hold 3, 2, 1 and
		// 0 shorts.
		this.nextRow = sequences.size() - 1;
		this.filename = folder + filePrefix + jobId + suffix;
        try
        {
            similarityMatrix = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(filename))));
            // The header is read through an object stream stacked on the same stream, so the
            // matrix shorts are read straight after it.
            ObjectInputStream ois = new ObjectInputStream(similarityMatrix);
            header = (SimilarityFileHeader) ois.readObject();
        }
        catch(FileNotFoundException e)
        {
            throw new ClusterRootException("Could not find file " + filename, e);
        }
        catch(IOException e)
        {
            IOUtils.closeQuietly(similarityMatrix);
            throw new ClusterRootException("Could not read from file " + filename, e);
        }
        catch(ClassNotFoundException e)
        {
            IOUtils.closeQuietly(similarityMatrix);
            throw new ClusterRootException("The file " + filename + " is not a valid similarity file: " + e.toString(), e);
        }
    }

	/**
	 * This task is different from others.
	 * It implements MassAligner and therefore provides methods
	 * to iterate over the results, yet the results themselves
	 * are stored on disk.
	 * There is no need to report progress in this task. 
	 */
	@Override
	public short[] getNextSimilaritiesMatrixRow() throws BackendException {
		// Stays null once every row has been read, which signals the end to callers.
		short[] nextSimilaritiesMatrixRow = null;

		if (nextRow >= 0) {
			try
            {
                nextSimilaritiesMatrixRow = new short[nextRow];
                for (int i = 0; i < nextRow; i++) {
                    nextSimilaritiesMatrixRow[i] = similarityMatrix.readShort();
                }
            }
            catch(IOException e)
            {
                    throw new BackendException("Could not read from file " + filename, e);
            }

            nextRow--;

            try
            {
                // The stream is closed as soon as the last row, the empty one, has been returned.
                if(nextRow < 0)
                    similarityMatrix.close();
            }
            catch(IOException e)
            {
                    throw new BackendException("Could not close file " + filename, e);
            }
		}

		return nextSimilaritiesMatrixRow;
	}
	
	@Override
	public void skipRows(final int rows) {
        // row n holds n shorts (2n bytes); sum over the skipped rows
        long bytesToSkip = (long) nextRow*(nextRow+1) - (long) (nextRow-rows)*(nextRow-rows+1);
        try
        {
            long skipped = 0;
            while(skipped < bytesToSkip)
            {
                long step = similarityMatrix.skip(bytesToSkip - skipped);
                if(step <= 0)
                    break;
                skipped += step;
            }
            // A short skip means the file ended early; then, as after skipping every row left,
            // reading is marked finished and the stream closed.
            if(skipped < bytesToSkip || rows > nextRow)
            {
                nextRow = -1;
                similarityMatrix.close();
            }
        }
        catch(IOException e)
        {
            throw new IllegalStateException("Error while skipping rows in similarity matrix", e);
        }
        // After a short skip this drives nextRow below -1, so later reads still return null.
        nextRow -= rows;	
    }
	
	@Override
	public short[][] getSimilaritiesMatrix() throws BackendException {
		// Only row-wise access is offered; the matrix is never loaded whole.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<InputSequence> getSequences() throws BackendException {
		return sequences;
	}
}
