package de.valvaza.cs.agak.jaguc.backend.aligning;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessor;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Aligns every pair of the preprocessor's sequences with a {@link GlobalAligner}. The score must
 * be symmetric (aligning a to b costs as much as b to a), so each pair is aligned once and the
 * lower triangle of the matrix is all there is.
 * <p>
 * Nothing is computed before rows are asked for. Rows are then computed by the given number of
 * threads, a few rows ahead of the one handed out, so that only those rows are held in memory.
 */
public class CommutingAligner extends AbstractTask implements MassAligner {

	private final Logger logger = Logger.getLogger(getClass());

	private final Preprocessor preprocessor;
	private final AlignmentScore score;
	private final int threads;

	/** The rows of {@link #getNextSimilaritiesMatrixRow()}; created on the first call. */
	private RowComputer rows;
	/** Rows skipped before the first row was asked for. */
	private int skippedBeforeStart = 0;

	/**
	 * @param threads the number of threads to align with; 0 or less means one per processor
	 */
	public CommutingAligner(Preprocessor preprocessor, AlignmentScore score, int threads) {
		assert preprocessor != null && score != null;
		this.preprocessor = preprocessor;
		this.score = score;
		this.threads = threads > 0 ? threads : Runtime.getRuntime().availableProcessors();
	}

	@Override
	public List<InputSequence> getSequences() throws BackendException {
		return preprocessor.getSequences();
	}

	@Override
	public synchronized short[] getNextSimilaritiesMatrixRow() throws BackendException {
		if (rows == null) {
			rows = new RowComputer(skippedBeforeStart);
		}
		return rows.next();
	}

	@Override
	public synchronized void skipRows(int count) {
		if (rows == null) {
			skippedBeforeStart += count;
		} else {
			rows.skip(count);
		}
	}

	/**
	 * Computes the whole matrix anew, independently of the rows handed out so far.
	 */
	@Override
	public short[][] getSimilaritiesMatrix() throws BackendException {
		final RowComputer all = new RowComputer(0);
		final short[][] matrix = new short[all.size()][];
		for (int i = matrix.length - 1; i >= 0; i--) {
			matrix[i] = all.next();
		}
		return matrix;
	}

	/**
	 * Hands out the rows from n-1 - skipped down to 0, keeping the threads busy on the next rows.
	 */
	private final class RowComputer {
		private final List<byte[]> sequences;
		private final GlobalAligner aligner;
		private final ThreadPoolExecutor executor;
		/** Futures of the rows nextRow, nextRow-1, ..., nextToSubmit+1, in this order. */
		private final Deque<Future<short[]>> pending = new ArrayDeque<Future<short[]>>();
		private final int window;
		private final long totalPairs;
		private int nextRow;
		private int nextToSubmit;
		private long lastReport = 0L;

		RowComputer(int skipped) throws BackendException {
			sequences = preprocessor.getSymbolIndices();
			try {
				aligner = new GlobalAligner(score, preprocessor.getAlphabet());
			}
			catch (IllegalArgumentException e) {
				throw new BackendException("The alignment score cannot be used for these sequences: " + e.getMessage(), e);
			}
			final int n = sequences.size();
			totalPairs = ((long) n * (n - 1)) / 2;
			nextRow = n - 1 - skipped;
			nextToSubmit = nextRow;
			window = 2 * threads + 2;
			executor = new ThreadPoolExecutor(threads, threads, 10L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory());
			// An aligner that is dropped half-way does not keep idle threads.
			executor.allowCoreThreadTimeOut(true);
			if (logger.isDebugEnabled()) {
				logger.debug("<RowComputer>\tAligning " + n + " sequences with " + threads + " threads");
			}
		}

		int size() {
			return sequences.size();
		}

		short[] next() throws BackendException {
			if (nextRow < 0) {
				executor.shutdown();
				return null;
			}
			while (nextToSubmit >= 0 && pending.size() < window) {
				final int row = nextToSubmit--;
				pending.addLast(executor.submit(new Callable<short[]>() {
					@Override
					public short[] call() {
						return computeRow(row);
					}
				}));
			}
			final short[] row;
			try {
				row = pending.removeFirst().get();
			}
			catch (InterruptedException e) {
				executor.shutdownNow();
				Thread.currentThread().interrupt();
				throw new BackendException("Interrupted while aligning", e);
			}
			catch (ExecutionException e) {
				executor.shutdownNow();
				throw new BackendException("Aligning failed: " + e.getCause(), e.getCause());
			}
			assert row.length == nextRow;
			final long rowsLeft = nextRow;
			nextRow--;
			final long now = System.currentTimeMillis();
			if (nextRow < 0 || now - lastReport >= 250L) {
				lastReport = now;
				reportProgress("Aligning sequences", totalPairs - ((rowsLeft * (rowsLeft - 1)) / 2), totalPairs);
			}
			if (nextRow < 0) {
				executor.shutdown();
			}
			return row;
		}

		void skip(int count) {
			for (int i = 0; i < count && nextRow >= 0; i++) {
				final Future<short[]> future = pending.pollFirst();
				if (future != null) {
					future.cancel(false);
				}
				nextRow--;
			}
			nextToSubmit = Math.min(nextToSubmit, nextRow);
			if (nextRow < 0) {
				executor.shutdown();
			}
		}

		private short[] computeRow(int row) {
			final byte[] sequence = sequences.get(row);
			final long[][] masks = aligner.matchMasks(sequence);
			final short[] similarities = new short[row];
			for (int column = 0; column < row; column++) {
				similarities[column] = aligner.similarity(sequence, masks, sequences.get(column));
			}
			return similarities;
		}
	}

	private static final class DaemonThreadFactory implements ThreadFactory {
		private static final AtomicInteger COUNT = new AtomicInteger();

		@Override
		public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable, "CommutingAligner-" + COUNT.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}
}
