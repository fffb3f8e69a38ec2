package com.splunk.mr.cache;

import com.splunk.mr.packaging.IncrementFileCountWhenFileIsStale;
import com.splunk.mr.packaging.SynchronizedExecuter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Controls access to the current cache reference file, i.e. the file that points to the current
 * state of the cache. 
 * 
 */
public class CacheReference {
	private static final Logger gLogger = Logger.getLogger(CacheReference.class);

	public static interface CacheTransaction {
		/**
		 * Prepare the changes to apply, after having had a peak at the cache passed in. You have to do
		 * everything needed to persist the change here except actually apply it stably, that is done 
		 * in the commit method.
		 * 
		 * @param toBeUpdated the current cache. The update done in here should be based on the contents
		 * 					  of the cache.
		 * @throws IOException
		 */
		void prepare(Cache toBeUpdated) throws IOException;
		
		/**
		 * Commit the changes that have been prepared already if you're happy with the files and 
		 * stuff written to disk. Do not write anything to disk in here, if you're planning to write,
		 * do it in prepare. 
		 * @throws IOException
		 */
		void commit() throws IOException;
	}

	public static abstract class CacheUpdate {
		public enum PathType {
			MUTABLE, STABLE, DELETE;
		}
		
		public abstract Map.Entry<PathType, String> getAddedPath();
		
		public Map<String, Long> getMergedPaths() {
			return Collections.<String, Long>emptyMap();
		}

		/**
		 * Uses an anonymous HashMap subclass with an initializer block, which holds exactly the
		 * one entry.
		 */
		protected <K, V> Map<K, V> toMap(K k, V v) {
			return new HashMap<K, V>() {
				private static final long serialVersionUID = 1L;

				{
					put(k, v);
				}
			};
		}

		/**
		 * Returns that single entry of a one-entry map.
		 */
		protected <K, V> Map.Entry<K, V> toEntry(K k, V v) {
			return toMap(k, v).entrySet().iterator().next();
		}		
	}

	private static final int UPDATE_TIMEOUT_IN_SECONDS = 15;

	private final FileSystem fs;
	private final GetsReferenceFile getsReferenceFile;
	private final Path newReferenceLock;
	private final Path mutableReferenceFile;
	private final Path trashDir;

	public CacheReference(FileSystem fs, GetsReferenceFile getsReferenceFile, Path referenceDir) { 
		this.fs = fs;
		this.getsReferenceFile = getsReferenceFile;
		this.newReferenceLock = new Path(referenceDir, "new-ref.lock");
		this.mutableReferenceFile = new Path(referenceDir, "new-ref.tmp");
		this.trashDir = new Path(referenceDir, "tmp");
	}

	/**
	 * deref the current state of the cache. The cache state can be changed while in use.
	 * 
	 * @return a reference to the cache, keep it close at hand
	 * @throws IOException if something went wrong when reading from the hadoop file system
	 */
	public Cache deref() throws IOException {
		
		FSDataInputStream open = null;
		try {
			open = fs.open(getsReferenceFile.getMostRecent());
			return Cache.fromJson(open);
		} catch (FileNotFoundException fnf) { // some GetsReferenceFile implementation might let this happen - especially the tests might
			
			return new Cache();
		} catch (GetsReferenceFile.NoCacheRefsAvailable e) { // the GetsReferenceFile implementation (it tells us) has no more cache references left
			return new Cache();
		} finally {
			IOUtils.closeQuietly(open);
		}
	}

	/**
	 * Applies the update to the current state of the cache in a synchronous manner. The stale timeout on the lockfile is 5 seconds.
	 * 
	 * @param cacheUpdate the update you want to apply to the cache
	 * @throws IOException
	 */
	public void update(CacheUpdate cacheUpdate) throws IOException {
		doSync(getTransactionFromUpdate(cacheUpdate));
	}
	
	/**
	 * If the lock file could not be deleted after an update, one more plain delete is tried here
	 * so later updaters are not blocked.
	 */
	public void doSync(CacheTransaction cacheTransaction) throws IOException {
		try {
			updateSynchronously(cacheTransaction);
		} catch (CouldNotDeletePathException e) {
			fs.delete(newReferenceLock, false);
		}
	}

	private void updateSynchronously(CacheTransaction cacheTransaction) throws IOException {
		// Shared with the abort condition so retries stop once a commit has been tried, whether it
		// succeeded or failed; this keeps an update from being applied twice.
		AtomicInteger hasAttemptedToCommitUpdate = new AtomicInteger(0); // becomes non-zero once a commit has been attempted
		int millisSleepPerTry = 350;
		UpdateReferenceOnLockAcquired onAcquired = new UpdateReferenceOnLockAcquired(cacheTransaction, hasAttemptedToCommitUpdate);
		
		new SynchronizedExecuter<Path>().executeSynchronized(
				new DeletingRefLockPathProvider(),
				onAcquired, 
				new StopRetryAfterTimeoutOrAfterCommitAttempt(hasAttemptedToCommitUpdate), 
				new CreateNewHdfsFile(),
				millisSleepPerTry);
		if (onAcquired.error != null) {
			throw onAcquired.error;
		}
	}
	
	/** 
	 * Turns the update into a transaction that writes the merged cache to the mutable reference file
	 * when preparing, and renames it to the new reference path when committing.
	 */
	private CacheTransaction getTransactionFromUpdate(final CacheUpdate cacheUpdate) {
		return new CacheTransaction() { // unnamed class closes on cacheUpdate
			Cache merge; // remember the merge we got when preparing with the current cache, i.e. which cache references got added/removed from the current one
		
			@Override public void prepare(Cache toBeUpdated) throws IOException {
				merge = toBeUpdated.merge(cacheUpdate);
				writeMutableRef(merge);
			}

			@Override public void commit() throws IOException {
				boolean rename = fs.rename(mutableReferenceFile, getsReferenceFile.getNewPath(merge));
				if (! rename) {
					throw new IOException("Could not rename mutable ref to new ref path");
				}
			}
			
			private void writeMutableRef(Cache cache) throws IOException {
				FSDataOutputStream mutableRefOut = null;
				try {
					mutableRefOut = fs.create(mutableReferenceFile, true);
					String json = cache.toJson();
					mutableRefOut.writeBytes(json);
					mutableRefOut.close();
				} finally {
					IOUtils.closeQuietly(mutableRefOut);
				}
			}

		};
	}

	private class DeletingRefLockPathProvider implements SynchronizedExecuter.TempProvider<Path> {

		/**
		 * A lock older than this is treated as abandoned, but only while the mutable reference
		 * file is not being written to.
		 */
		int modifyLimitInSecs = 5;

		@Override public Path getTemp() {
			try {
				int limit = modifyLimitInSecs;
				if (isPathStale(newReferenceLock, limit) && !isMutableReferenceFileBeingWrittenTo(limit)) { // both of the isStale calls might throw IOExceptions
					fs.delete(newReferenceLock, false);
				}
			} catch (IOException ignore) { }
			
			return newReferenceLock;
		}

		private boolean isMutableReferenceFileBeingWrittenTo(int limit) throws IOException {
			return fs.exists(mutableReferenceFile) && !isPathStale(mutableReferenceFile, limit);
		}

		private boolean isPathStale(Path p, int modifyLimitInSeconds) throws IOException {
			try {
				long modificationTime = fs.getFileStatus(p).getModificationTime(); // <- can throw IOException
				return IncrementFileCountWhenFileIsStale.wasLastModifiedLongerThanSecsAgo(modificationTime, modifyLimitInSeconds);
			} catch(IOException e) {
				// Any error reading the modification time counts as not stale, so the lock is
				// kept.
				return false; // for now, if there is a problem with grabbing the last modified time, stale == false.
			}
		}
	
	}
	
	/** 
	 * update the mutable reference and then try to do a rename with an atomic rename operation.
	 * the rename operation is necessary in order to prevent multiple updaters from committing, 
	 * the cache creation should be done with an atomic file create operation to ensure only one creator.
	 */
	private class UpdateReferenceOnLockAcquired implements SynchronizedExecuter.AcquiredHandler<Path> {
		private final CacheTransaction cacheTransaction;
		private final AtomicInteger hasAttemptedToCommitUpdate;
		private IOException error; // of the last try, thrown on to the updater
		
		public UpdateReferenceOnLockAcquired(CacheTransaction cacheTransaction, AtomicInteger hasAttemptedToCommitUpdate) {
			this.cacheTransaction = cacheTransaction;
			this.hasAttemptedToCommitUpdate = hasAttemptedToCommitUpdate;
		}
		

		@Override
		public void onAcquired(Path acquired) {
			
			try {
				updateReference();
				error = null;
			} catch (IOException e) {
				gLogger.error("Got error when trying to update the cache reference: " + e.getMessage());
				error = e;
			} finally {
				try {
					fs.delete(acquired, false);
				} catch (IOException e) {
					// Converted to an unchecked exception so it escapes the executer and reaches
					// doSync.
					throw new CouldNotDeletePathException();
				}
			}
		}
		
		/**
		 * The cache is read after the lock is held, so the update builds on the newest state. The
		 * counter rises before commit, so even a failed commit ends retrying.
		 */
		private void updateReference() throws IOException {
			Cache current = deref();
			cacheTransaction.prepare(current);
			hasAttemptedToCommitUpdate.incrementAndGet();
			cacheTransaction.commit();
		}
	}
	
	private class StopRetryAfterTimeoutOrAfterCommitAttempt implements SynchronizedExecuter.AbortCondition {
		private final AtomicInteger hasAttemptedToCommitUpdate;
		/**
		 * The deadline is fixed at construction, 15 seconds after the update starts.
		 */
		private final long timeoutSecondsLater = System.currentTimeMillis() + UPDATE_TIMEOUT_IN_SECONDS * 1000;

		public StopRetryAfterTimeoutOrAfterCommitAttempt(AtomicInteger hasAttemptedToCommitUpdate) {
			this.hasAttemptedToCommitUpdate = hasAttemptedToCommitUpdate;
		}

		@Override
		public boolean shouldStopRetrying() {
			return hasAttemptedToCommitUpdate.get() > 0 || System.currentTimeMillis() > timeoutSecondsLater;
		}
	}

	private class CreateNewHdfsFile implements SynchronizedExecuter.AtomicFactory<Path> {
		
		@Override
		public boolean create(Path toCreate) {
			// The local file system uses java.io createNewFile, which is atomic. Elsewhere an
			// empty temp file is created and renamed onto the lock path, and that rename fails if
			// the lock already exists.
			if (fs instanceof LocalFileSystem) {
				return createByAtomicNewFileCreation(((LocalFileSystem) fs).pathToFile(toCreate));
			} else {
				return createByAtomicRename(toCreate);
			}
		}

		private boolean createByAtomicNewFileCreation(File file) {
			try {
				file.getParentFile().mkdirs();
				return file.createNewFile();
			} catch(IOException e) {
				return false;
			}
		}
		
		private boolean createByAtomicRename(Path toCreate) {
			Path uniqueTrashPath = getUniqueTrashPath();
			try {
				boolean createdTmpFile = fs.createNewFile(uniqueTrashPath);
				if (! createdTmpFile) {
					return false;
				}
				
				return fs.rename(uniqueTrashPath, toCreate);
			} catch(IOException e) {
				return false;
			} finally {
				// The temp file is always removed; after a successful rename this delete finds
				// nothing.
				delete(uniqueTrashPath);
			}
		}

		private void delete(Path uniqueTrashPath) {
			try {
				fs.delete(uniqueTrashPath, false);
			} catch (IOException ignore) { }
		}
	}
		
	private static class CouldNotDeletePathException extends RuntimeException { }

	private Path getUniqueTrashPath() {
		return new Path(trashDir, UUID.randomUUID().toString());
	}
}
