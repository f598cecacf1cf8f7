package de.valvaza.cs.agak.jaguc.backend.evaluation;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.listeners.IdentificationTestListener;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceExporter;
import de.valvaza.cs.agak.jaguc.backend.settings.SettingsAware;
import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.BlastHitImpl;
import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.ClusterImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.MutableBlastHitCluster;
import de.valvaza.cs.agak.jaguc.data.MutableBlastParamsSampleRun;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Required;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is responsible for BLASTing
 * {@link de.valvaza.cs.agak.jaguc.data.InputSequence}s against a given database.
 * It is implemented as calling the external blast executable, specified in
 * {@link Key#BLAST_EXECUTABLE}.
 * 
 */
public class BlastLookup extends AbstractTask implements SequenceIdentificator,
		SettingsAware {

	private static final Logger logger = Logger.getLogger(BlastLookup.class);

	/**
	 * Holds the defaults until onSettingsChanged replaces them. Each batch reads the settings
	 * current at its start.
	 */
	private Settings settings = SettingsImpl.newDefaults();

	@Override
	public void onSettingsChanged(Settings newSettings,
			Set<Key> changedSettings) {
		this.settings = newSettings;
	}

	/**
	 * Must be positive. With 0 the batch loop in lookup never advances.
	 */
	private int maxClustersPerCall = 250;
	private int total = Integer.MAX_VALUE;
	private volatile boolean run = true;
	private SequenceExporter fastaExporter;
	private final SAXParserFactory saxParserFactory = SAXParserFactory
			.newInstance();

	public BlastLookup() {
		saxParserFactory.setNamespaceAware(false);
		saxParserFactory.setValidating(false);
	}

	@Required
	public void setFastaExporter(SequenceExporter fastaExporter) {
		this.fastaExporter = fastaExporter;
	}

	public void setMaxClustersPerCall(int maxClustersPerCall) {
		this.maxClustersPerCall = maxClustersPerCall;
	}

	@Override
	public void lookup(List<? extends MutableBlastHitCluster> clusters)
			throws BackendException {
		logger.info("<lookup>\t" + clusters.size() + " clusters");
		this.total = clusters.size();
		reportProgress("BLASTing sequences", 0L, total);
		// Reset here so that an abort from an earlier call does not stop this one.
		run = true;

		// Runs BLAST in batches, and the run flag is checked only between batches. For example,
		// 600 clusters at 250 per call gives the sub-lists [0,250), [250,500) and [500,600).
		// Progress is reported with each batch's start index.
		for (int i = 0; i < total && run; i += maxClustersPerCall) {
			int to = Math.min(i + maxClustersPerCall, total);
			lookupSubList(clusters.subList(i, to));
			reportProgress("BLASTing sequences", i, total);
			logger.info("<lookup>\tdone for first " + i + " clusters");
		}
		// The date is set on the first cluster's sample run only. The empty check avoids calling
		// get(0) on an empty list.
		if (!clusters.isEmpty()) {
			MutableBlastParamsSampleRun sampleRun = clusters.get(0)
					.getSampleRun();
			if (sampleRun != null) {
				sampleRun.setDate(new DateTime());
				logger.info("<lookup>\tupdated date");
			}
		}
	}

	private void abort() {
		this.run = false;
	}

	/**
	 * All XML elements we're interested in when listening to blast output.
	 */
	private enum BlastXmlElement {
		/**
		 * NO_INTERESTING_ELEMENT is keyed by "", and forName returns it for any unlisted name, so
		 * callers never get null.
		 */
		HIT_DEF("Hit_def"), HSP_IDENTITY("Hsp_identity"), HSP_ALIGN_LEN(
				"Hsp_align-len"), HSP_BIT_SCORE("Hsp_bit-score"), ITERATION_QUERY_DEF(
				"Iteration_query-def"), ITERATION("Iteration"), HIT("Hit"), NO_INTERESTING_ELEMENT(
				"");

		private final String elementName;
		private final static Map<String, BlastXmlElement> byName;

		static {
			byName = new HashMap<String, BlastXmlElement>(7);

			for (BlastXmlElement element : values()) {
				byName.put(element.elementName, element);
			}
		}

		private BlastXmlElement(String name) {
			this.elementName = name;
		}

		public static BlastXmlElement forName(String name) {
			BlastXmlElement result = byName.get(name);
			return result == null ? NO_INTERESTING_ELEMENT : result;
		}
	}

	/**
	 * This method looks each of the supplied clusters and their representative
	 * sequences up against a given database using the BLAST algorithm. The
	 * database as well as some algorithmic criteria and parameters can be
	 * specified in the {@link Settings}.
	 * 
	 * The supplied clusters will be updated by adding their respective hits.
	 * The settings used will also be stored with the sample run.
	 * 
	 * @param clusters
	 *            The clusters whose representative sequences will be looked up.
	 * @throws BackendException if an error occurs while accessing the
	 *         underlying blast DB, or if the BLAST program can't be called
	 *         sucessfully.
	 */
	private void lookupSubList(
			final List<? extends MutableBlastHitCluster> clusters)
			throws BackendException {
		assert clusters != null;

		// Fit values below are percent times 100, so the threshold is scaled the same way. For
		// example, a setting of 97 becomes 9700.
		final int specifiedThreshold = settings
				.getInteger(Key.CRITTER_SPECIFIED_THRESHOLD) * 100;
		// Each batch gets its own output file in TEMPFOLDER, which deleteTemporaryFiles removes at
		// the end.
		try {
			blastOutputFile = File.createTempFile("blast_output", null,
					new File(settings.getString(Key.TEMPFOLDER)));
		} catch (IOException ex) {
			throw new BackendException("IOException: " + ex.getLocalizedMessage(), ex);
		}
		String blastDbPath = settings.getString(Key.BLAST_DATABASE_FILE);
		String blastDbChecksum = null;
		try {
			blastDbChecksum = readChecksum(new File(blastDbPath));
		} catch (IOException e) {
			// the checksum is optional; go on without it
		}
		final BlastLookupParameters blastLookupParameters = new BlastLookupParametersImpl(
				blastDbPath, blastDbChecksum,
				settings.getInteger(Key.BLAST_MATCH_REWARD),
				settings.getInteger(Key.BLAST_DISMATCH_PENALTY),
				settings.getInteger(Key.BLAST_GAP_OPEN_COST),
				settings.getInteger(Key.BLAST_GAP_EXTENSION_COST),
				settings.getInteger(Key.BLAST_HITS_TO_EVALUATE),
				specifiedThreshold);

		// Call the blast program.
		logger.info("<lookupSubList>\tCalling blast");
		// A non-zero exit code aborts the batch before any output is parsed.
		int code = doBLASTQuery(clusters, blastLookupParameters);
		if (code != 0) {
			deleteTemporaryFiles();
			throw new BackendException(
					"Abnormal program termination of BLAST execution (exit code "
							+ code + ")");
		}
		logger.info("<lookupSubList>\tBlast terminated successfully.");

		// parse XML output from blast.

		InputStream stream = null;

		try {
			logger.debug("<lookupSubList>\tReading BLASTs output");
			stream = getBlastsOutput();
		} catch (IOException ex) {
			throw new BackendException("IOException: " + ex.getMessage(), ex);
		}

		try {

			SAXParser saxParser = saxParserFactory.newSAXParser();
			logger.debug("<lookupSubList>\tStarting XML parsing");
			saxParser.parse(stream, new DefaultHandler() {

				StringBuilder currentSubject = new StringBuilder();
				int currentIdentity = 0;
				int currentLength = 0;
				float currentBitScore = 0;
				short bestFitValue = 0; // percentage*100
				String bestFitProperties = "";
				float bestFitBitScore = 0;
				short maxHitValue = 0; // percentage*100
				String maxHitProperties = "";
				float maxFitBitScore = 0;
				int seqIndex = 0;
				// Set on every start tag and cleared on every end tag. characters() uses it to
				// decide which value the text belongs to.
				BlastXmlElement lastStartedElement;

				// BLAST's XML names an external DTD; it is not needed (no validation) and may be
				// unreachable, so it is read as empty.
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					lastStartedElement = BlastXmlElement.forName(qName);

					switch (lastStartedElement) {
					case ITERATION: // nextIteration!

						if (logger.isDebugEnabled()) {
							logger.debug("<startElement>\tStarted new Iteration");
						}

						// Cleared per query so one query's best and max hits never carry into the
						// next. The current subject, identity and length are not cleared.
						bestFitValue = 0;
						maxHitValue = 0;
						bestFitBitScore = 0;
						maxFitBitScore = 0;

						break;
					case HIT_DEF:
						// Reset the "subject" string
						currentSubject = new StringBuilder(500); // just a generous initial capacity.
						break;
					default:
						break;
					}

				}

				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					switch (lastStartedElement) {
					case HIT_DEF:
						// append text, for we might be called more than once to
						// complete the string.
						currentSubject.append(ch, start, length);
						break;
					case HSP_IDENTITY:
						try {
							currentIdentity = Integer.parseInt(String.valueOf(
									ch, start, length));
						} catch (NumberFormatException ex) {

							currentIdentity = 0;
						}
						break;
					case HSP_ALIGN_LEN:
						try {
							currentLength = Integer.parseInt(String.valueOf(
									ch, start, length));
						} catch (NumberFormatException ex) {
							// An unparsable length makes the fit compute to 0 instead of dividing
							// by zero.
							currentLength = Integer.MAX_VALUE;
						}
						break;
					case HSP_BIT_SCORE:
						try {
							currentBitScore = Float.parseFloat(String
									.valueOf(ch, start, length));
						} catch (NumberFormatException ex) {
							currentBitScore = 0;
						}
						break;
					case ITERATION_QUERY_DEF:

						try {
							// The query definition starts with the list index that
							// exportRepresentatives wrote as the sequence name. That index maps
							// hits back to clusters in this sub-list. Without it no hit can be
							// placed, so the parse is aborted.
							seqIndex = Integer.parseInt(String
									.valueOf(ch, start, length).split(" ")[0]);
						} catch (NumberFormatException ex) {
							throw new SAXException("NumberFormatException: "
									+ ex.getMessage(), ex);
						}
						break;
					default:
						break;
					}
				}

				@Override
				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					BlastXmlElement element = BlastXmlElement.forName(qName);
					lastStartedElement = BlastXmlElement.NO_INTERESTING_ELEMENT;
					switch (element) {
					// when an iteration is finished, write the
					// best fit and maxhit to database.
					case ITERATION:
						if (logger.isDebugEnabled()) {
							logger.debug("<endElement>\tIteration finished");
							logger.debug("<endElement>\tbestFitProperties = "
									+ bestFitProperties);
						}
						// A value of 0 means no hit was selected for this query. The flag marks
						// hits whose value is below the scaled threshold.
						if (bestFitValue > 0) {
							BlastHit bestFit = BlastHitImpl
									.fromBlastDbCommentLine(
											BlastHit.Type.BEST_FIT,
											bestFitValue, bestFitProperties,
											bestFitValue < specifiedThreshold);
							clusters.get(seqIndex).storeBlastHit(bestFit);

						}
						if (maxHitValue > 0) {
							BlastHit maxHit = BlastHitImpl
									.fromBlastDbCommentLine(
											BlastHit.Type.MAX_HIT,
											maxHitValue, maxHitProperties,
											maxHitValue < specifiedThreshold);
							clusters.get(seqIndex).storeBlastHit(maxHit);
						}
						if (logger.isDebugEnabled()) {
							logger.debug("<endElement>\tBlast Hits updated.");
						}
						break;
					case HIT:
						if (logger.isDebugEnabled()) {
							logger.debug("<endElement>\tFound some hit");
						}
						// The fit is the identity ratio multiplied by 10000
						// and truncated.
						short fit = (short) (10000 * currentIdentity / currentLength);

						// The comparison is strict, so among equal bit scores the earliest hit is
						// kept. The max hit considers every subject, while the best fit below
						// skips the excluded ones.
						if (currentBitScore > maxFitBitScore) {
							maxFitBitScore = currentBitScore;
							maxHitValue = fit;
							maxHitProperties = currentSubject.toString();
						}
						if (currentBitScore > bestFitBitScore
								&& currentSubject.indexOf("Uncultured") == -1
								&& currentSubject
										.indexOf("environmental samples") == -1)// excluding
																				// uncultured
																				// organisms
						{
							bestFitBitScore = currentBitScore;
							bestFitValue = fit;
							bestFitProperties = currentSubject.toString();
						}
						break;
					default:

						break;
					}

				}
			});
		} catch (Exception e) {
			IOUtils.closeQuietly(stream);
			deleteTemporaryFiles();
			throw new BackendException("Error parsing XML output from blast", e);
		}
		logger.info("<lookupSubList>\tDone with XML parsing");
		try {
			stream.close();
		} catch (Exception ex) {
			logger.warn("<lookupSubList>\tError closing Blast XML output", ex);
		}
		logger.info("<lookupSubList>\tReaders closed");
		// We're done, but we will quickly go over the clusters again and make
		// sure the settings are stored with the sample runs.
		for (MutableBlastHitCluster cluster : clusters) {
			if (cluster.getSampleRun() != null)
				cluster.getSampleRun().setBlastLookupParameters(
						blastLookupParameters);
		}
		deleteTemporaryFiles();

	}

	/**
	 * Sequences are renamed to their list index so BLAST's query definitions can be mapped back by
	 * seqIndex. Returns the number of sequences written.
	 */
	private int exportRepresentatives(final List<? extends Cluster> clusters,
			final OutputStream s) throws BackendException {
		// export the clusters FASTA to the process' stdin
		// first build our Fasta export sequences
		final List<InputSequence> sequences = new ArrayList<InputSequence>(
				clusters.size());
		for (int i = 0; i < clusters.size(); i++) {
			InputSequence seq = clusters.get(i).getRepresentative();
			final InputSequence exSequence = new InputSequenceImpl(
					seq.getSample(), "" + i, seq.getString());
			sequences.add(exSequence);
		}
		fastaExporter.exportToStream(sequences, s);
		return sequences.size();
	}

	private void deleteTemporaryFiles() {
		// A failed delete is only logged.
		if (!blastOutputFile.delete()) {
			logger.warn("<deleteTemporaryFiles>\tCould not delete temporary file "
					+ blastOutputFile);
		}
	}

	private File blastOutputFile;

	private int doBLASTQuery(final List<? extends Cluster> clusters,
			final BlastLookupParameters params) throws BackendException {
		int cpuCores = settings.getInteger(Key.CPU_CORES);
		String blastExecutable = settings.getString(Key.BLAST_EXECUTABLE);

		// BLAST is run in the directory of the database
		final File directory = new File(params.getFilenameOfBlastDb())
				.getAbsoluteFile().getParentFile();
		final String database = new File(params.getFilenameOfBlastDb())
				.getAbsoluteFile().getName();

		// Output format 7 is XML, which the SAX handler parses. Input comes from stdin and output
		// goes to blastOutputFile.
		final String[] args = {blastExecutable,

				// how many CPU-cores should be used?
				"-a", "" + cpuCores,
				// what database to blast against?
				"-d", database,
				// this tells blast to output its results as XML
				"-m", "7",
				// match reward
				"-r", "" + params.getMatchReward(),
				// dismatch penalty
				"-q", "" + params.getDismatchPenalty(),
				// gap open cost
				"-G", "" + params.getGapOpenCost(),
				// gap extension cost
				"-E", "" + params.getGapExtensionCost(),
				// hits to evaluate
				"-b", "" + params.getHitsToEvaluate(),
				// use stdin for input from the user
				"-i", "stdin", "-o", blastOutputFile.getAbsolutePath(),

		};

		try {
			final Process process = Runtime.getRuntime().exec(args, // the
																	// command
					null, // the environment
					directory); // the working directory

			exportRepresentatives(clusters, process.getOutputStream());
			logger.info("<doBLASTQuery>\tSent " + clusters.size()
					+ "seqs to blast");

			// discard i.e. read its output streams (so the buffer isnt getting
			// full)

			new Thread() {
				@Override
				public void run() {
					try {
						// Each reader ends at end of stream, that is, when the process closes its
						// output.
						while (process.getInputStream().read() >= 0)
							;
					} catch (IOException ex) {
					}
				}
			}.start();
			new Thread() {
				@Override
				public void run() {
					try {
						while (process.getErrorStream().read() >= 0)
							;
					} catch (IOException ex) {
					}
				}
			}.start();

			// Interrupts are ignored, so this returns only once the process has exited.
			while (true) {
				try {
					process.waitFor();
				} catch (InterruptedException ex) {
					continue;
				}
				break;
			}
			return process.exitValue();
		} catch (IOException ex) {
			deleteTemporaryFiles();
			throw new BackendException("IOException during Blast Call: "
					+ ex.getMessage());
		}

	}

	private InputStream getBlastsOutput() throws IOException {
		return new BufferedInputStream(new FileInputStream(blastOutputFile));
	}

	/*
	 * We look for the checksum sent to us in the first entry of the fasta-file:
	 * ">... checksum=yada_yadayada "
	 */
	private static final Pattern checksumPattern = Pattern
			.compile("checksum=(\\S+)\\s*?");

	/**
	 * Only the first header line starting with '>' is searched. Returns null if there is no header
	 * or no checksum in it.
	 */
	private String readChecksum(final File blastDb) throws IOException {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(blastDb));
			String header = reader.readLine();

			// Skips leading lines, empty ones too, until the first FASTA header.
			while (header != null && (header.length() == 0 || header.charAt(0) != '>')) {
				header = reader.readLine();
			}

			if (header == null)
				return null;

			Matcher matcher = checksumPattern.matcher(header);
			if (matcher.find())
				return matcher.group(1);
			else
				return null;

		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Checks the database file's format, then runs a real lookup on its first sequence. Failures
	 * go to the callback instead of being thrown.
	 */
	@Override
	public void testSetup(final IdentificationTestListener callback) {

		try (final BufferedReader reader = new BufferedReader(new FileReader(
					settings.getString(Key.BLAST_DATABASE_FILE)))) {
			String header = reader.readLine();

			if (header == null || header.length() == 0) {
				throw new BackendException("The database-file is empty.");
			}

			while (header != null && (header.length() == 0 || header.charAt(0) != '>')) {
				header = reader.readLine();
			}

			if (header == null) {
				throw new BackendException(
						"The file contains no sequences in FASTA-format.");
			}
			// The first header must contain this marker.
			if (!header.contains("GenebankOrganism")) {
				throw new BackendException(
						"The sequence-headers are in an invalid format: GenebankOrganism missing");
			}

			StringBuilder content = new StringBuilder();
			String line = reader.readLine();
			// Collects the first sequence up to the next header, skipping empty lines and lines
			// starting with ';'.
			while (line != null && (line.length() == 0 || line.charAt(0) != '>')) {
				if (line.length() > 0 && line.charAt(0) != ';') {
					content.append(line);
				}
				line = reader.readLine();
			}

			// test the BLAST-tool with the first sequence found in the
			// database-file.
			InputSequenceImpl sampleSequence = new InputSequenceImpl(null, 0,
					"", content.toString().toUpperCase());
			List<MutableBlastHitCluster> testClusters = new LinkedList<MutableBlastHitCluster>();
			testClusters.add(new ClusterImpl(null, sampleSequence));

			this.lookup(testClusters);

			callback.reportBlastOk();

		} catch (FileNotFoundException ex) {
			callback.reportBlastFail("The given database-file doesn't exist.");
		} catch (IOException ex) {
			callback.reportBlastFail("Can't read from the given database-file.");
		} catch (BackendException ex) {
			callback.reportBlastFail(ex.getMessage());
		}
	}
}
