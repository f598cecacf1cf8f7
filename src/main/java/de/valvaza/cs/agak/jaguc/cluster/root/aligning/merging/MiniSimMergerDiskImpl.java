package de.valvaza.cs.agak.jaguc.cluster.root.aligning.merging;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligners;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.settings.SettingsAware;
import de.valvaza.cs.agak.jaguc.backend.simfiles.Converter;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFile;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader;
import de.valvaza.cs.agak.jaguc.cluster.root.RootDBHandler;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;
import de.valvaza.cs.agak.jaguc.remote.ClusterRootException;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.MiniSim;
import de.valvaza.cs.agak.jaguc.remote.MiniSimMerger;
import de.valvaza.cs.agak.jaguc.remote.Strategy;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

/**
 * This class is a version of {@code MiniSimMerger} that optimizes on RAM usage, using the disk to store calculated MiniSims during the merge process.
 *
 */
public class MiniSimMergerDiskImpl extends AbstractTask implements MiniSimMerger, SettingsAware {
	
	private final Logger logger = Logger.getLogger(getClass());	

	/** 
	 * An instance of RootDBHandler has to be passed to this class to get access to the collected MiniSims from the
	 * database
	 */ 
	private RootDBHandler dbHandler;
	
	private Settings settings = SettingsImpl.newDefaults();
	
	/**
	 * This is read once from the default settings when the object is created. onSettingsChanged
	 * does not update it.
	 */
	private String folder = settings.getString(Key.TEMPFOLDER);
	
	/**
	 * Set by prepareSimFile and used by mergeMiniSims. Because it is one field, one instance
	 * serves one merge at a time.
	 */
	private FileChannel channel;
		
	/** <code>timeOutInterval</code> is the interval (milliseconds), after which a slave is considered being unavailable */
	private int timeOutInterval;
	
	/** <code>miniSimCollectInterval</code> is the interval (milliseconds), in which the MiniSims are collected from the database  */
	private int miniSimCollectInterval;
	
	/** Execution is aborted if the MiniSim with the same coordinates turns out to be corrupted more than
	 * <code>corruptThreshold</code> times. */
	private int corruptThreshold;

	/** Set by the configuration; the input streams of the MiniSim files are closed after each row block whatever its value */
	private boolean deleteMode;

	/**
	 * Creates a merger working on the given database handler; the settings start with default values.
	 */
	public MiniSimMergerDiskImpl(final RootDBHandler dbHandler) {
		this.dbHandler = dbHandler;
	}
	
	/**
	 * Sets the <code>timeOutInterval</code> timer deciding when the slave timed out.
	 * 
	 * @param timeOutInterval gives the timeout in milliseconds
	 * @see #timeOutInterval
	 */
	@Required
	public void setTimeOutInterval(int timeOutInterval) {
		this.timeOutInterval = timeOutInterval;
	}
	
	/**
	 * Sets the <code>miniSimCollectInterval</code> interval deciding when the next try for collection should be made.
	 * 
	 * @param miniSimCollectInterval gives the collect interval in milliseconds
	 * @see #miniSimCollectInterval
	 */
	@Required
	public void setMiniSimCollectInterval(int miniSimCollectInterval) {
		this.miniSimCollectInterval = miniSimCollectInterval;
	}
	
	/**
	 * Sets the amount of times, a MiniSim with the same coordinates may occur in the database before execution is aborted
	 * 
	 * @param corruptThreshold gives the number of instances, after which execution is aborted
	 */
	@Required
	public void setCorruptThreshold(final int corruptThreshold) {
		this.corruptThreshold = corruptThreshold;
	}

	/**
	 * Sets the delete mode; the input streams of the MiniSim files are closed after each row block
	 * whatever it is.
	 * 
	 * @param deleteMode does not change the merge
	 */
	@Required
	public void setDeleteMode(final boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	/**
	 * Only the settings object is replaced. Values already derived from it, such as folder, keep
	 * their old value.
	 */
	@Override
	public void onSettingsChanged(final Settings newSettings, final Set<Key> changedSettings) {
		this.settings = newSettings;
	}
	
	/**
	 * {@inheritDoc}
	 * <br><br>
	 * This method checks the consistency and correctness of the MiniSims during the merge process and stores the
	 * MiniSims on the disk to save RAM.<br>
	 * A MiniSim is consistent if it contains exactly the expected number of values and all values lie between 0 and
	 * 10000. If it is not consistent, its MiniJob is reset in the database and it will be calculated again.
	 * <code>corruptThreshold</code> governs the maximum number of times one MiniSim can be corrupted to prevent
	 * infinite execution.<br><br>
	 * The MiniSims collected by the database are stored temporary on the disk to save RAM during merge process.
	 * After merging is finished, all MiniSim files are deleted.
	 */
	@Override
	public MassAligner mergeMiniSims(final MassAligningJob job, final String jobRunId, 
			final Strategy strategy) throws ClusterRootException {
			
		// Each run writes its MiniSim files into a sub-folder named after the run id.
		final String folder = this.folder + jobRunId + File.separator;
		new File(folder).mkdirs();
		
		String miniSimFilePrefix = "MiniSim_";
		String simFilePrefix = "SimFile_";		

		ArrayList<Point> expectedMiniSims = strategy.getAllCoordinates();
		
		// This is a second list of the same coordinates that never shrinks. It gives each
		// coordinate a fixed index into corruptCounts, while expectedMiniSims loses entries as
		// MiniSims arrive.
		ArrayList<Point> allMiniSims = strategy.getAllCoordinates();
		int[] corruptCounts = new int[allMiniSims.size()];
		
		boolean cont = true; // Set to true to indicate that merging can continue / has not been aborted
		
		logger.info("<mergeMiniSims>\tCollecting MiniSims from database");
		
		// Continue adding MiniSims until all expected MiniSims arrived
		while(expectedMiniSims.size() > 0) {
			
			Collection<MiniSim> collectedMiniSims = dbHandler.readMiniSim(jobRunId);
						
			logger.info("<mergeMiniSims>\t" + collectedMiniSims.size() + " MiniSims found");
			
			// Go through collection of all MiniSim objects
			Iterator<MiniSim> iter = collectedMiniSims.iterator();			
			// The batch is left at the first MiniSim that exceeds the corruption threshold.
			while(iter.hasNext() && cont) {
				
				MiniSim miniSim = iter.next();
				
				int x = miniSim.miniJobCoordinatesX();
				int y = miniSim.miniJobCoordinatesY();
								
				// Before MiniSim value is added, check if it is not corrupted
				if(!isConsistent(strategy,miniSim.jobId(),x,y)) {

					logger.warn("<mergeMiniSims>\tMiniSim (" + x + "," + y + ") is corrupted.");
					
					// The coordinates must be among the strategy's. An unknown point gives index
					// -1, and the array access then throws.
					int index = allMiniSims.indexOf(new Point(x,y));
					corruptCounts[index]++;
							
					// With a threshold of 2, the third corruption of the same coordinates stops
					// the merge. The rest of the current batch is skipped, and the exception is
					// thrown after the loop.
					cont = corruptCounts[index] <= corruptThreshold;
					
					// The reset makes the MiniJob run again, so this coordinate can show up in a
					// later readMiniSim batch.
					dbHandler.resetMiniJob(miniSim);
								
				} else {
										
					BufferedInputStream bis = new BufferedInputStream(new DataInputStream(miniSim.values()));
					
					// Points compare by value, so a new Point removes the stored one. A MiniSim
					// that arrives twice changes nothing here, and its file is rewritten.
					expectedMiniSims.remove(new Point(x,y));
										
					try { 	
						
						logger.info("<mergeMiniSims>\tTransferring MiniSim with coordinates (" + x + "," + y + ") from database to disk");
					
						// Store MiniSim on disk
						File f = new File(folder + miniSimFilePrefix + x + "_" + y + ".jmf");
						
						if(!f.exists()) f.createNewFile();
						
						// FileOutputStream truncates an existing file, so a repeated MiniSim
						// replaces its earlier copy on disk.
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
			
						byte[] bytes;
						
						int u = strategy.getVerticalLength(x,y);
						
						if(x == y) { // MiniSim on diagonal
							// A diagonal MiniSim holds only the triangle below the diagonal:
							// u*(u-1)/2 values of 2 bytes each. For u = 4 that is 6 values, or 12
							// bytes.
							bytes = new byte[(u-1)*u];
						} else {
							int v = strategy.getHorizontalLength(x,y);
							// An off-diagonal MiniSim holds u*v values of 2 bytes each. For u = 3
							// and v = 5 that is 30 bytes.
							bytes = new byte[2*u*v];
						}
						
						int read = bis.read(bytes,0,bytes.length);
						
						if(read != bytes.length) {
							logger.warn("<mergeMiniSims>\tLess similarity values available than expected.");
							bos.close();
							bis.close();
							throw new ClusterRootException("An error occurred while reading similarity values from the database: Less values than expected.");
						}
						
						bos.write(bytes,0,bytes.length);
						
						// Close streams
						bos.close();
						bis.close();
						
					} catch(FileNotFoundException e) {
						logger.error("<mergeMiniSims>\tValues could not be written to disk.",e);
						throw new ClusterRootException("An error occurred while reading similarity values from the database: Values could not be written to disk.",e);
					} catch(IOException e) {
						logger.error("<mergeMiniSims>\tAn error occurred while reading similarity values from the database",e);
						throw new ClusterRootException("An error occurred while reading similarity values from the database: " 
								+ e.toString(),e);
					}
				} // end else
        	
			} // end while			
    
			if(!cont) {
				logger.error("<mergeMiniSims>\tA MiniSim occurred more than " + this.corruptThreshold +
						" times during the computation. The execution of the job will be aborted.");
				throw new ClusterRootException("Job execution was aborted due to many " +
						"repeatedly corrupted MiniSims.");
			}
			
			// Report progress
			reportProgress("Collecting MiniSims for MassAligningJob " + job.jobId(),
					strategy.size() - expectedMiniSims.size(), strategy.size());

			// The loop sleeps only after an empty batch. A batch that delivered MiniSims is
			// followed by an immediate new query.
			if(collectedMiniSims.size() == 0) {
				try { 
					Thread.sleep(this.miniSimCollectInterval);
				} catch(InterruptedException e) { 
					// An interrupt only ends the wait early. Collection continues.
					logger.warn("<mergeMiniSims>\tInterruption while sleeping",e); 
				}
			}
			
			// Sometimes slaves die
			checkForMissingSlaves();
									
		} // end while
    	
		logger.info("<mergeMiniSims>\tCombining MiniSims to similarity file");
		
		// Save matrices to the target similarity file on disk
		try { 

			File outputFile = job.targetSimilarityFile();

			if(!outputFile.exists()) outputFile.createNewFile();

			// This sets channel, which every write in the loop below depends on.
			prepareSimFile(outputFile,
			new SimilarityFileHeader(strategy.getSequences().size(), job.fnaFileChecksum(),
			job.sequenceFilter(), MassAligners.CLUSTER_ALIGNER, job.alignmentScore(),
			Preprocessors.HOPPS_LIST_GENERATOR), true);
						
			List<Integer> topRows = strategy.getTopRows();
										
			// Write matrix by matrix (row block by row block)
			for(int i=strategy.numberOfRows()-1;i >= 0;i--) {
				
				int currentTopRow = topRows.get(i);
				
				// Open files of current row matrix                
				List<Integer> blockLengths = strategy.getHorizontalBlockLengths(currentTopRow);
				List<Integer> mostLeftCols = strategy.getMostLeftColumns(currentTopRow);
					                
				File[] inputFiles = new File[blockLengths.size()];
				BufferedInputStream[] inputStreams = new BufferedInputStream[blockLengths.size()];
				
				logger.info("<mergeMiniSims>\tBuilding rows " + (currentTopRow+strategy.getVerticalLength(currentTopRow,0)) + " to " + currentTopRow +
					" of similarity matrix from " + inputFiles.length + " files (started @ " +
					new SimpleDateFormat("HH:mm").format(new Date()) + ")");
				
				for(int j=0;j < inputFiles.length;j++) {
						
					// These names must match the ones used when storing the MiniSims: the first
					// number is the top row, the second the most-left column. A missing file ends
					// the merge with a FileNotFoundException.
					inputFiles[j] = new File(folder + miniSimFilePrefix + currentTopRow + "_" + mostLeftCols.get(j) + ".jmf");
					inputStreams[j] = new BufferedInputStream(new FileInputStream(inputFiles[j]));
				}
					                
				// Add remaining rows of the i-th block row
				for(int j=strategy.getVerticalLength(currentTopRow,0)-1;j >= 0;j--) {
					// Go through all similarity files necessary = blocks in row								
					// Add j-th row of i-th block row
					// Add all whole blocks (i.e. their j-th row)
					for(int k=0;k < inputFiles.length-1;k++) {

						// This is one row of block k, 2 bytes per value. Every block except the
						// last in the row is rectangular and contributes a full row.
						byte[] bytes = new byte[2*blockLengths.get(k)]; // Size of one block row of one matrix
						int read = inputStreams[k].read(bytes, 0, bytes.length);
							                    
						if(read != bytes.length) {
							logger.warn("<mergeMiniSims>\tLess similarity values available than expected.");
							throw new ClusterRootException("An error occurred while creating the similarity file: Less values than expected.");
						}
                  	
						channel.write(ByteBuffer.wrap(bytes, 0, bytes.length));						
					}
						
					// Add frequently missing part of j-th row of i-th block row				                	
					// Get truncated j-th line of matrix block from last file (2*j bytes)

					byte[] bytes = new byte[2*blockLengths.get(inputFiles.length-1)];
						
					// The last block of each block row is the diagonal MiniSim, stored as a
					// triangle: row j holds only j values (2*j bytes). With a block height of 4
					// the rows give 3+2+1+0 = 6 values, which is the (u-1)*u = 12 bytes stored for
					// it. For j = 0 nothing is read and the check still passes.
					int read = inputStreams[inputFiles.length-1].read(bytes, 0, 2*j);
						                       
						if(read != 2*j) {
							logger.warn("<mergeMiniSims>\tLess similarity values available than expected.");
							throw new ClusterRootException("An error occurred while creating the similarity file: Less values than expected.");
						}	

						// bytes now holds the truncated j-th line -> append this line to the matrix
						channel.write(ByteBuffer.wrap(bytes, 0, 2*j));
						
						// Data and metadata are forced to the device after every row, before the
						// next row is appended.
						channel.force(true);				        			
								
					} // end for
					
					// The streams are closed once their block row is done.
					for(int j=0;j < inputStreams.length;j++) inputStreams[j].close();

				} // end for

			// The channel is closed before SimilarityFile opens the finished file for reading.
			channel.close();
				
			logger.info("<mergeMiniSims>\tCreating new ReadingDiskAligner");
			
			// Create new ReadingDiskAligner from HDD and delete MiniSim files
			MassAligner massAligner = new SimilarityFile(outputFile).getReadingMassAligner(strategy.getSequences());
			               
			logger.info("<mergeMiniSims>\tDeleting used MiniSim files");
						
			// Only the .jmf MiniSim files are removed. The run folder itself stays.
			File[] miniSimFiles = new File(folder).listFiles(new FilenameFilter() {

				@Override
				public boolean accept(final File dir, final String name) {
					return name.endsWith(".jmf");
				}
			
			});
			                
			for(int i=0;i < miniSimFiles.length;i++) miniSimFiles[i].delete();			                
                
			return massAligner;
			                    
			} catch(FileNotFoundException e) {
				logger.error("<mergeMiniSims>\tCould not find similarity file.",e);
				throw new ClusterRootException("An error occurred while creating the similarity file: Could not find file.",e);
			} catch(IOException e) {
				logger.error("<mergeMiniSims>\tAn error occurred while creating the similarity file",e);
				throw new ClusterRootException("An error occurred while creating the similarity file: " + e.toString(),e);
				        		
			} catch(BackendException e) {
				logger.error("<mergeMiniSims>\tCould not create MassAligner from similarity file",e);
				throw new ClusterRootException("An error occurred while creating the mass aligner",e);	
			}
    } // end method
	
	/** 
	 * Checks if there are still slaves available. If not, {@code ClusterRootException} is thrown.
	 *
	 * @throws ClusterRootException indicating no active slave could be found in database
	 */	
    private void checkForMissingSlaves() throws ClusterRootException {
		
		dbHandler.updateSlaves(timeOutInterval);
		
		// A count of 0 after updating with the timeout is taken as no active slave.
		if(dbHandler.getSlaveInfo() == 0) { // No active slaves
			logger.warn("<checkForMissingSlaves>\tJob not completed, but no slaves available to work on it.");
			throw new ClusterRootException("No slaves available to work on the job.");
		}
	}
	
	/**
	 * Writes the header to <code>simFile</code> and sets <code>channel</code> to a channel on this file, positioned
	 * directly after the header.
	 *
	 * @param simFile gives the reference to the existing file
	 * @param header provides header object for this similarity file
	 * @param overwriteFile indicates if the simFile has to be prepared in the sense that the header information have to be
	 * written and the position set accordingly
	 * @throws ClusterRootException indicating that file cannot be found or an error occurred while writing
	 */
	private void prepareSimFile(final File simFile, final SimilarityFileHeader header, boolean overwriteFile)
			throws ClusterRootException {
		
		logger.info("<prepareSimFile>\tSimilarity file " + simFile.getAbsolutePath() + " is being prepared");
		
		assert simFile != null;
		assert header != null;
		
		String absoluteFilename = simFile.getAbsolutePath();

		try {
			RandomAccessFile raf = new RandomAccessFile(simFile,"rw");
			this.channel = raf.getChannel();
			
			// Opening this stream truncates the file, so any earlier content is dropped before the
			// header is written. The channel taken from the RandomAccessFile above works on the
			// same file.
			FileOutputStream fileOut = new FileOutputStream(simFile);
			BufferedOutputStream outStream = new BufferedOutputStream(fileOut);
			FileChannel streamChannel = fileOut.getChannel();
			ObjectOutputStream objectOut = new ObjectOutputStream(outStream);			
			
			// Write header
			objectOut.writeObject(header);
			// The flush must happen before the position is read. Bytes still held in the buffers
			// would not yet be counted by the stream's file channel.
			objectOut.flush();			
	              	
			// file has to be written from the end of the header on -> set position
			long afterHeader = streamChannel.position();
			objectOut.close();
			
			// The matrix written later through this channel starts right behind the serialized
			// header.
			this.channel.position(afterHeader);

			logger.info("<prepareSimFile>\tPreparation of similarity file " + simFile.getAbsolutePath() + " is complete");

		} catch(FileNotFoundException e) {
			logger.error("<prepareSimFile>\tSimilarity file to be written could not be found.",e);
			throw new ClusterRootException("Could not find file " + absoluteFilename, e);
		} catch(IOException e) {
			logger.error("<prepareSimFile>\tCould not write to file " + absoluteFilename + ": " + e.toString(),e);
			throw new ClusterRootException("Could not write to file " + absoluteFilename + ": " + e.toString(), e);	
		}
	}
    
	/**
	 * Checks whether the MiniSim with the given job id and coordinates, read through the database handler,
	 * is consistent. The specific criteria are
	 * <ul>
	 *   <li>the MiniSim contains at least the number of values expected for its coordinates</li>
	 *   <li>the MiniSim contains no more values than expected</li>
	 *   <li>every value lies between 0 and 10 000</li>
	 * </ul>
	 *
	 * @param strategy gives the blockStrategy object describing the internal
	 * structure
	 * @param jobId gives the jobId of the MiniSim to be tested
	 * @param coordX gives the x coordinate of the MiniSim to be tested
	 * @param coordY gives the y coordinate of the MiniSim to be tested
	 * @return <code>true</code> if the MiniSim is consistent,
	 * <code>false</code> if not
	 */
	private boolean isConsistent(final Strategy strategy, final String jobId,
	final int coordX, final int coordY) {
		
		// The MiniSim is fetched again from the database. The bytes checked here come from a
		// separate read, not from the stream later copied to disk.
		MiniSim miniSim = dbHandler.readSpecificMiniSim(jobId, coordX, coordY);
		
		int horizontalLength = strategy.getHorizontalLength(coordX, coordY);
		int verticalLength = strategy.getVerticalLength(coordX, coordY);

		boolean enoughValues = true;
		boolean notMoreValues = true;
		boolean allValid = true;
		
		// Create buffered inputstream from blob value
		BufferedInputStream bis = new BufferedInputStream(new DataInputStream(miniSim.values()));
		
		// Allocate byte array of fitting size to receive similarity values
		
		byte[] bytes;
		if(coordX == coordY) { // MiniSim on main diagonal
			bytes = new byte[(verticalLength-1) * verticalLength];
		} else {
			bytes = new byte[2 * verticalLength * horizontalLength];
		}
        
		try {
			// Read bytes of BLOB value
			int read = bis.read(bytes, 0, bytes.length);
            
			// The number of bytes to be read are determined by the length of the current
			// MiniSim 
			enoughValues = (read == bytes.length);
            
			// There may not be more values stored within the blob 'values'
			notMoreValues = (bis.available() == 0);
		            
			// All values that occur have to be between 0 and 10000 
			// (corresponding to 100 percent)
			short[] shorts = Converter.bytesToShorts(bytes);
			
			// Java shorts are signed, so a stored value above 32767 reads as negative and fails
			// the lower bound.
			for(int value: shorts)
				allValid &= (0 <= value) && (value <= 10000);
		} catch (IOException e) {
			logger.warn("<isConsistent>\tException while checking MiniSim values for consistency.", e);
			// A read failure counts as corruption. The MiniJob is then reset instead of the whole
			// merge being aborted.
			return false;
		}
		
		return enoughValues && notMoreValues && allValid;
    }
}
