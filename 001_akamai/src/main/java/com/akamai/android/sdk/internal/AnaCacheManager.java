/*
 * Moves cached media files from one directory to another on a two-thread pool, broadcasting
 * percent progress as it goes, and reconciles feed database rows with the files found on a newly
 * mounted card. moveCache records a pending move and then clears or keeps the destination. It
 * submits one FileCopyTask per regular file, waits on every future, repoints matching sourcePath
 * rows and deletes the source. FileCopyTask instances share copiedFileCount, totalFileCount and
 * the static moveProgress with the manager, and update them under a lock on FileCopyTask.class.
 * handleSDCardMount walks every feed row and either deletes the card copies or marks the row as
 * complete or partial.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.StoragePreference;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 *
 * Handles actions relating to Cached files.
 *
 */

public class AnaCacheManager {

    private static final String LOG_TAG = AnaCacheManager.class.getSimpleName();
    public static final int BUFFER_SIZE = 32768;//32KB
    /**
     * Static so getMoveProgress can read it without an instance; the finally block of moveCache
     * puts it back to 0.
     */
    private static int moveProgress = 0;
    private int copiedFileCount;
    private int totalFileCount;

    private Context context = null;

    private static AnaCacheManager instance = null;

    private AnaCacheManager(Context context) {
        this.context = context;
        totalFileCount = 0;
        copiedFileCount = 0;
    }

    /**
     * The context passed on the first call is kept for the process; contexts passed on later calls
     * are ignored.
     */
    public static synchronized AnaCacheManager createAnaCacheManager(Context context){
        if(instance == null){
            instance = new AnaCacheManager(context);
        }
        return instance;
    }

	/**
	 * Moves video and thumb content from old location to new location.This methods assumes a
     * 1 level directory structure.No nested sub-directories are expected.
	 * @param oldLoc old location. Full path.
	 * @param newLoc new location. Full path.
     * @param bOverwrite Overwrite existing files in new location.
     */
    public void moveCache(final String oldLoc, final String newLoc, boolean bOverwrite) {

		long start = System.currentTimeMillis();
		// Two threads, so at most two files are copied at the same time.
		ExecutorService executor = Executors.newFixedThreadPool(2);

        try {

			//Persist state saying a move is in progress.
			VocUtils.persistPendingMoveState(context, true, oldLoc, newLoc);

            //validate source directory
            File sourceDirectory = new File(oldLoc);
            File destDirectory = new File(newLoc);
            if (sourceDirectory.isDirectory()) {
                // Counts every entry, subdirectories included, even though those are skipped
                // below; this is the divisor for all progress percentages.
                totalFileCount = sourceDirectory.list().length;

                //For move only delete existing videos else merge with existing videos
                if (destDirectory.exists() && !bOverwrite)
                    AnaDiskUtils.deleteDirectory(destDirectory, false);

                // An empty source is removed and the method returns; the finally block still
                // clears the pending state and broadcasts -2, and this check keeps the divisions
                // below from dividing by zero.
                if (totalFileCount == 0) {
					AnaDiskUtils.deleteDirectory(sourceDirectory, true);
                    return;
                }

               // validate/create destination directory
                if (destDirectory.mkdir() || destDirectory.isDirectory()) {

                    //check if files were previously moved.
                    copiedFileCount = destDirectory.list().length;
                    // Files already in the destination count as copied, so with 3 present and 12
                    // in the source the first broadcast reports (3*100)/12 = 25.
                    moveProgress = (copiedFileCount * 100) / totalFileCount;

                    String[] fileList = sourceDirectory.list();
					context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, moveProgress));

					FileCopyTask task = null;
					int numFiles = sourceDirectory.listFiles() == null? 0 : sourceDirectory.listFiles().length;
					List<Future> futureTaskList = new ArrayList<Future>(numFiles);
                    for (int i = 0; i < fileList.length; i++) {

                        File sourceFile = new File(sourceDirectory, fileList[i]);
                        if (sourceFile.isDirectory()) {
                            //ignore directories
                            Logger.e(LOG_TAG + ": " + "Directory inside cache is not expected. Skipping directory move.");
                            continue;
                        }
                        File destFile = new File(destDirectory, fileList[i]);

                        // when merging, copy only files larger than the existing copy
                        if (!bOverwrite || sourceFile.length() > destFile.length()) {
                            // In move mode every file is copied; when merging, a file is copied
                            // only if it is larger than the destination copy, whose length is 0
                            // when it does not exist, so 500 bytes against 300 is copied.
                            task = new FileCopyTask(sourceFile, destFile);
                            Future future = executor.submit(task);
							futureTaskList.add(future);
                        }
                    }

					//wait for tasks to finish
					for (Future future : futureTaskList) {
						// get blocks until the copy ends and rethrows a task failure as
						// ExecutionException, which skips the database update and the deletion of
						// the source.
						future.get();
					}
                } else {
                    // Lands in the IOException handler, which clears state and broadcasts -1
                    // before the finally block runs.
                    throw new IOException("Destination directory could not be created: " + newLoc);
                }

                //update file locations in the db.
                ContentValues values = new ContentValues();
                values.put("sourcePath", newLoc);
                // Only rows whose sourcePath equals oldLoc exactly are moved to newLoc.
                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), values, "sourcePath" + "=?", new String[]{oldLoc});

            }

            //delete old folder
            try {
                // Also runs when oldLoc was not a directory; a failure here is only printed and
                // does not count as a failed move.
                AnaDiskUtils.deleteDirectory(sourceDirectory, true);
            } catch (Exception e) {
				e.printStackTrace();
            }

        } catch (ExecutionException e) {
			// Every handler does the same thing: print, call clearAndSync, and broadcast -1. The
			// finally block then also broadcasts -2, so listeners see -1 followed by -2 on
			// failure.
			e.printStackTrace();
            VocUtils.clearAndSync(context);
            context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -1));
        } catch (IOException e) {
			e.printStackTrace();
            VocUtils.clearAndSync(context);
            context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -1));
        } catch (InterruptedException e) {
			e.printStackTrace();
            VocUtils.clearAndSync(context);
            context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -1));
        } catch (NullPointerException e) {
			e.printStackTrace();
            VocUtils.clearAndSync(context);
            context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -1));
        } catch (CancellationException e) {
			e.printStackTrace();
            VocUtils.clearAndSync(context);
            context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -1));
        }catch (Exception e) {
			e.printStackTrace();
            VocUtils.clearAndSync(context);
            context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -1));
		} finally {
			executor.shutdown();
			try {
				// Waits with no time limit, so copies already submitted before a failure still
				// finish before the pending state is cleared and the counters reset.
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
                context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -1));
			}
			// Undoes the pending-move record written at the start, on success and failure alike.
			VocUtils.persistPendingMoveState(context, false, "", "");
			// -2 is broadcast on every exit path, including the early return for an empty source.
			context.sendBroadcast(AnaStatusHelper.createMoveProgressIntent(context, -2));

			long total = System.currentTimeMillis() - start;
            Logger.d(LOG_TAG + ": " + "Move completed with total move time =" + total);

            //reset progress
            moveProgress = 0;
            // Reset so that the next move counts from zero; the pool threads have finished by now
            // because of awaitTermination.
            copiedFileCount = 0;
            totalFileCount = 0;
        }
    }

    /*
    Get the progress of the ongoing move of cache contents in percent.
     0 when no move is running.
    */
    public static int getMoveProgress() {
        // Read without the lock the copy tasks use, so a caller can see a value from just before
        // the latest update.
        return moveProgress;
    }

    /*
    * Handle SD card mount for the given media path.
    */
    public void handleSDCardMount(String mediaPath) {

        Logger.d(LOG_TAG + ": " + "handleSDCardMount called, sdcardMediaPath: " + mediaPath);

        //Scan the feeds and reconcile them with the files found under the media path
        final String selection = "_id=?";
        // Fetches every feed; each row is later updated by its own id through the "_id=?"
        // selection.
        Cursor c = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, null, null, null);
        if (c != null) {

            // On an empty cursor isAfterLast is true right away, so the loop body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // A failing row is logged and skipped; moveToNext runs after the catch, so the
                // cursor always advances.
                try {

                    String args[];
                    long finalSize = 0;
                    AnaFeedItem item = new AnaFeedItem(c);
                    // mediaPath is joined to the file name without a separator, so it must already
                    // end with one.
                    final File sdCardFile = new File(mediaPath + item.getVideoFileName());
                    final File sdCardTempFile = new File(mediaPath + item.getVideoFileName() + "_temp");

                    args = new String[]{item.getId()};
                    ContentValues values = new ContentValues();

                    //Found on either sdcard or sdcard temp?
                    if (sdCardFile.exists() || sdCardTempFile.exists()) {

                        File f1 = new File(item.getSourcePath() + item.getVideoFileName());
                        File f2 = new File(item.getSourcePath() + item.getVideoFileName() + "_temp");

                        //Feed also present at its source path: delete the copies under the media path
                        if (f1.exists() || f2.exists()) {
                            Logger.d(LOG_TAG + ": " + "handleSDCardMount: deleting files for feed (also on internal mem) with title = " + item.getTitle());
                            deleteFeedFiles(item, mediaPath);
                        } else {

                            //Update sqlite db
                            finalSize = getMatchingFileSize(item.getVideoFileName(), mediaPath);
                            // A row is complete when the matching files add up to at least the
                            // recorded size and no _temp file remains; for example, parts of 40
                            // and 60 bytes against a size of 100 qualify.
                            if (finalSize >= item.getSize() && !sdCardTempFile.exists()) {
                                values.put("paused", false);
                                values.put("resourceready", true);
                                values.put("status", 0);
                                values.put("downloadState", 3);
                                values.put("bytesDownloaded", finalSize);
                                values.put("downloadFailureErrorCode", -1);
                                values.put("downloadCompletionTimestamp", System.currentTimeMillis());
                                values.put("sourcePath", mediaPath);
                                values.put("storagePreference", StoragePreference.PCD_DEFAULT.name());
                                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), values, selection, args);

                            } else if (sdCardTempFile.exists()) {
                                //Partial download on the card
                                values.put("sourcePath", mediaPath);
                                // Stores the summed size of all matching files, the _temp file
                                // included, as the bytes downloaded so far.
                                values.put("bytesDownloaded", finalSize);
                                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), values, selection, args);
                            } else {
                                // Reached when the file exists with no _temp part but is smaller
                                // than the recorded size.
                                Logger.d(LOG_TAG + ": " + "handleSDCardMount: deleting files for incomplete feed with title = " + item.getTitle());
                                deleteFeedFiles(item, mediaPath);
                            }
                        }
                    }

                } catch (Exception e) {
                    Logger.e(LOG_TAG + "Exception in handleSDCardMount : " + e);
                }
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * This sums the sizes of files whose names contain the video name: the file itself, the _temp
     * file and other suffixed parts. Example: parts of 40 and 60 bytes sum to 100. It returns 0
     * when the directory is missing or unreadable.
     */
    private long getMatchingFileSize(String videoFileName, String mediaPath) {

        long sum = 0;
        File mediaDir = new File(mediaPath);
        if (mediaDir.exists()) {
            File[] files = mediaDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String fileName = f.getName();
                    // A substring match, so any file whose name contains the video name, with any
                    // prefix or suffix, is counted.
                    if (fileName.contains(videoFileName)) {
                        sum += f.length();
                    }
                }
            }
        }
        return sum;
    }

    private void deleteFeedFiles(AnaFeedItem item, String mediaPath) {

        File mediaDir = new File(mediaPath);
        if (mediaDir.exists()) {
            File[] files = mediaDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String fileName = f.getName();
                    if (fileName.contains(item.getVideoFileName())) {
                        // Each match is renamed by appending the current millisecond time to its
                        // path, and the renamed path is then deleted; the results of renameTo and
                        // delete are both ignored.
                        File fileToDelete = new File(f.getAbsolutePath() + System.currentTimeMillis());
                        f.renameTo(fileToDelete);
                        fileToDelete.delete();
                    }
                }
            }
        }

        //Delete thumbnail
        File thumbFile = new File(mediaPath + item.getThumbFileName());
        // The thumbnail is matched by its exact name, not by substring.
        if (thumbFile.exists()) {
            thumbFile.delete();
        }
    }

	/**
	 * An inner class rather than a static one, so each task reads and updates the counters and
	 * context of the enclosing manager.
	 */
	class FileCopyTask implements Callable<Void> {

		File sourceFile, destFile;

		public FileCopyTask(File sourceFile, File destFile) {
			this.sourceFile = sourceFile;
			this.destFile = destFile;
		}

		@Override
		public Void call() throws Exception {
			return copyFile();
		}

		public Void copyFile() throws Exception {
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			byte buf[] = new byte[BUFFER_SIZE];
			int bytesRead = 0;

			try {
				bis = new BufferedInputStream(new FileInputStream(sourceFile));
				// FileOutputStream truncates an existing destination file, so a merge replaces the
				// smaller copy completely.
				bos = new BufferedOutputStream(new FileOutputStream(destFile));
				// Reads until end of stream; a read that returns 0 writes nothing and the loop
				// goes on.
				while (bytesRead != -1) {
					bytesRead = bis.read(buf);
					if (bytesRead > 0) {
						bos.write(buf, 0, bytesRead);
					}
				}

			} finally {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();

				//update UI 2% increments
				synchronized (FileCopyTask.class) {
					copiedFileCount++;
					// Integer division: out of 12 files, the 5th gives 41, which is odd and not
					// broadcast, and the 6th gives 50, which is even and new, so it is broadcast.
					int newProgress = ((copiedFileCount) * 100) / totalFileCount;
					if (newProgress % 2 == 0 && newProgress != moveProgress) {
						moveProgress = newProgress;

						final Intent progIntent = AnaStatusHelper.createMoveProgressIntent(context, moveProgress);
						context.sendBroadcast(progIntent);
					}
				}
			}

			// Callable<Void> has no result, so null only signals completion.
			return null;
		}
	}
}
