/*
 * Finds local system update packages, lets the user pick one and hands it to
 * UpdateLauncherUtility.applyUpdate, and after an update shows the result code. onCreate branches
 * on the REASON extra: reason 0 reads the last result code and shows it; any other reason scans
 * four storage directories through listUpdateFiles and goes on only if checkUpdateFiles finds a
 * package with no matching database record. It then either installs the first package at once
 * (reason 789) or shows a chain of selection and confirmation dialogs. Every install path ends in
 * activateUpdate, which checks the battery, records all listed packages in DatabaseHelper and
 * applies the update. When storageEncrypted is set, the package is first copied to the download
 * cache on a worker thread that reports back through handler messages 1 and 2.
 */
package com.teltario.UpdateLauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Most methods read shared fields instead of taking parameters: updateList and selectedIndex must
 * be filled by checkUpdateFiles and the list dialog before isSystemNewer,
 * copyUpdateAndShowSpaceCheck or activateUpdate run, and sourcePath and targetPath must be set
 * before activateUpdate.
 */
public class UpdateLauncher extends Activity {
	/*
	 * Debug options
	 */
	static final boolean DEBUG = SystemProperties.getInt("ro.debuggable", 0) == 1;
	
	/*
	 * Final properties
	 */
	final static String downloadCacheDir = Environment.getDownloadCacheDirectory().getPath();

	/*
	 * Storage variables
	 */
	private DatabaseHelper databaseHelper;
	
	/*
	 * Local variables shared in sub-routines
	 */
	Vector<UpdateInfo> updateList = null;
	/**
	 * Index into updateList of the chosen package; starting at 0 preselects the first row, and
	 * that row is used if OK is pressed without a tap.
	 */
	int selectedIndex = 0;

	/*
	 * Dialog variables
	 */
	private AlertDialog listDialog = null;
	/**
	 * Each dialog is kept in a field so onDestroy can dismiss whichever ones were created.
	 */
	AlertDialog updateDialog = null;
	AlertDialog confirmDialog = null;
	private AlertDialog resultDialog = null;
	private AlertDialog batteryDialog = null;
	private AlertDialog invalidFileDialog = null;
	AlertDialog spaceDialog = null;
	AlertDialog errorDialog = null;
	/**
	 * Spinner shown while copyFile runs; handler messages 1 and 2 both dismiss it, so it must
	 * exist before either message is sent.
	 */
	ProgressDialog progressDialog = null;
	
	/*
	 * Condition variables
	 */
	private boolean leftForeground = false; // User has left the activity
	/**
	 * Reset and counted by checkUpdateFiles: the number of found packages whose base name contains
	 * "-auto".
	 */
	private int autoUpdateCount = 0;

	/*
	 * Update package variables
	 */
	String sourcePath = null; // Absolute path to the update package
	String targetPath = null; // Path of the update package to install
	
	/*
	 * Additional condition variables
	 */
	private boolean resultShown = false; // Already shown result dialog for
											// post-update check
	private int resultCode = 0; // Numeric result code of the post-imaging check
	
	/*
	 * Additional variables to prepare and copy system update on encrypted storage
	 */
	boolean storageEncrypted = false;
	/**
	 * Set by copyUpdateAndShowSpaceCheck: copySourcePath is the selected package, and
	 * copyTargetPath is the same base name inside downloadCacheDir.
	 */
	String copyTargetPath = null;
	String copySourcePath = null;
	
	/*
	 * Variables to check target size and free space
	 */
	Thread mThread = null;
	/**
	 * mThread holds the copy thread while it runs and is cleared by the handler; fileSize is the
	 * selected package length used in the free-space check.
	 */
	long fileSize = 0;
	
	/**
	 * Splits on literal periods and converts each part to an int; a part that does not parse
	 * becomes 0, so "1.2.x" yields [1, 2, 0], and the array length always equals the number of
	 * parts.
	 */
	private static int[] parseVersion(String version) {
		String[] versionStr = version.split("\\.");
		int[] versionNum = new int[versionStr.length];
		for (int i = 0; i < versionNum.length; i++) {
			try {
				versionNum[i] = Integer.valueOf(versionStr[i]);
			} catch (Exception e) {
				versionNum[i] = 0;
			}
		}
		return versionNum;
	}
	
	/**
	 * Collects the files accepted by filter from four fixed directories, two under
	 * externalStoragePath and then two under microSdPath, and joins them into one array; returns
	 * null when all four together yield nothing.
	 */
	public static File[] listUpdateFiles(FileFilter filter) {
		File[] update_files0 = null;
		File[] update_files1 = null;
		File[] update_files2 = null;
		File[] update_files3 = null;
		int file_count0 = 0;
		int file_count1 = 0;
		int file_count2 = 0;
		int file_count3 = 0;
		
		// A missing or unreadable directory makes listFiles return null and counts as zero files;
		// an exception stops the scan but keeps the counts already gathered, and the remaining
		// directories count as zero.
		try {
			update_files0 = (new File(UpdateLauncherIntentReceiver.externalStoragePath + "")).listFiles(filter);
			if (update_files0 != null)
				file_count0 = update_files0.length;
			
			update_files1 = (new File(UpdateLauncherIntentReceiver.externalStoragePath + "/ASUS/Update")).listFiles(filter);
			if (update_files1 != null)
				file_count1 = update_files1.length;
			
			update_files2 = (new File(UpdateLauncherIntentReceiver.microSdPath + "")).listFiles(filter);
			if (update_files2 != null)
				file_count2 = update_files2.length;
			
			update_files3 = (new File(UpdateLauncherIntentReceiver.microSdPath + "/ASUS/Update")).listFiles(filter);
			if (update_files3 != null)
				file_count3 = update_files3.length;
		} catch (Exception e) {
			Log.e("UpdateLauncher", "UpdateLauncher error: " + e.toString());
		}
		
		if (file_count0 + file_count1 + file_count2 + file_count3 == 0)
			return null;
		
		// Each block is copied at the running sum of the earlier counts; counts 2, 0, 3 and 1 give
		// offsets 0, 2, 2 and 5 in a 6-slot array.
		File[] update_files = new File[file_count0 + file_count1 + file_count2 + file_count3];
		// Assemble the file list
		if (update_files0 != null)
			System.arraycopy(update_files0, 0, update_files, 0, file_count0);
		if (update_files1 != null)
			System.arraycopy(update_files1, 0, update_files, file_count0, file_count1);
		if (update_files2 != null)
			System.arraycopy(update_files2, 0, update_files, file_count0 + file_count1, file_count2);
		if (update_files3 != null)
			System.arraycopy(update_files3, 0, update_files, file_count0 + file_count1 + file_count2, file_count3);
		
		return update_files;
	}
	
	/*
	 * Delete update files in the cache partition
	 */
	final void deleteCacheFiles() {
		// Removes from downloadCacheDir each regular file that UpdateFileMatcher accepts; this
		// runs when a result is shown and after a failed copy, so copied packages do not stay in
		// the cache.
		File[] update_files = null;
		
		try {
			update_files = (new File(downloadCacheDir + "")).listFiles(new UpdateFileMatcher(this));
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		if (update_files != null) {
			for (File file : update_files) {
				if (file.isFile() && file.exists()) {
					Log.v("UpdateLauncher", "Delete file in cache!");
					file.delete();
				} else {
					Log.e("UpdateLauncher", "Target file does not exist in cache!");
				}
			}
		}
	}
	
	/**
	 * Sends the notify broadcast only when the activity was started with REASON 2, and does
	 * nothing for any other reason; cancel, back and leave paths call it before finishing.
	 */
	final void sendNotifyBroadcast() {
		if (this.getIntent().getExtras().getInt("REASON") == 2) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.teltario.UpdateLauncher.notify");
			this.sendBroadcast(broadcast);
		}
	}
	
	/*
	 * Copy a file in 1 MB blocks, pausing briefly every 64 blocks
	 */
	private boolean copyFile(File source, File target) {
		// The streams close when the block ends, also when the copy fails.
		try (FileInputStream fileIn = new FileInputStream(source);
			BufferedInputStream in = new BufferedInputStream(fileIn);
			FileOutputStream fileOut = new FileOutputStream(target);
			BufferedOutputStream out = new BufferedOutputStream(fileOut)) {
			// read may return fewer bytes than the 1 MiB buffer, so blockCount counts reads rather
			// than whole megabytes, and the 20 ms pause comes after every 64 reads.
			byte[] buffer = new byte[1048576];
			int blockCount = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				blockCount++;
				out.write(buffer, 0, read);
				if (blockCount == 64) {
					try {
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					blockCount = 0;
				}
			}
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, the handler gets message 2 and shows the cache error dialog; removing
			// pending 2 messages first leaves only one queued. Returning false keeps the thread
			// from also sending message 1.
			handler.removeMessages(2);
			handler.sendEmptyMessage(2);
			return false;
		}
	}
	
	/*
	 * Copy the selected update package to the cache partition if there is enough free space
	 */
	private void copyUpdateAndShowSpaceCheck() {
		// Works on the entry at selectedIndex, so the list dialog must have set it; the copy keeps
		// the package base name inside downloadCacheDir.
		UpdateInfo selectedFile = updateList.get(selectedIndex);
		copySourcePath = selectedFile.absolutePath;
		copyTargetPath = downloadCacheDir + "/" + selectedFile.baseName;
		fileSize = UpdateInfo.fileLength(new File(copySourcePath));
		try {
			File cacheDir = new File(downloadCacheDir);
			Log.v("UpdateLauncher", "openSystemUpdateDialog file_size :" + fileSize);
			Log.v("UpdateLauncher", "openSystemUpdateDialog cacheusable_size :" + cacheDir.getUsableSpace());
			// Needs strictly more usable space than the package size plus 1 MiB: a 500 MiB package
			// needs more than 501 MiB free, otherwise the space dialog ends the activity.
			if (cacheDir.getUsableSpace() > fileSize + 1048576L) {
				// setCancelable(false) keeps back presses and outside touches from dismissing the
				// spinner while the worker thread writes into the cache.
				progressDialog = new ProgressDialog(UpdateLauncher.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle(R.string.title_copy_update);
				progressDialog.setMessage(getString(R.string.prompt_copy_update));
				progressDialog.setCancelable(false);
				progressDialog.show();
				// The copy runs off the main thread. Message 1, sent only when the copy
				// succeeded, brings the flow back to the handler, which calls activateUpdate.
				mThread = new Thread() {
					public void run() {
						if (copyFile(new File(copySourcePath), new File(copyTargetPath))) {
							handler.removeMessages(1);
							handler.sendEmptyMessage(1);
						}
					}
				};
				mThread.start();
			} else {
				spaceDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(R.string.title_cache_error)
						.setMessage(R.string.prompt_cache_space_low)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								UpdateLauncher.this.finish();
							}
						}).create();
				spaceDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Activate the update
	 */
	final void activateUpdate() {
		if (DEBUG) Log.v("UpdateLauncher", "activateUpdate");
		
		// The battery state starts at 100, which passes the 15 check below; only the branches that
		// assign it can block the update.
		int mBatteryState = 100;
		int mPhoneLevel = 0;
		int mPadLevel = 0;
		int mScale = 100;
		int mDockLevel = 0;
		boolean mPadOnline = false;
		boolean mDockOnline = false;
		UpdateLauncherUtility utility = new UpdateLauncherUtility(this);
		
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent returns the
		// last battery broadcast without subscribing; pad_level, dock_level and the two online
		// flags are extras of that same intent, defaulting to 0 or false.
		Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		mScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		mPhoneLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		mPadLevel = batteryIntent.getIntExtra("pad_level", 0);
		mDockLevel = batteryIntent.getIntExtra("dock_level", 0);
		mPadOnline = batteryIntent.getBooleanExtra("pad_ac_online", false);
		mDockOnline = batteryIntent.getBooleanExtra("dock_ac_online", false);
		// Only AC and USB count as plugged; any other plug state falls to the else branch and uses
		// the phone level alone.
		final boolean isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC)
				|| (plugged == BatteryManager.BATTERY_PLUGGED_USB);

		// Cases not handled below keep the battery state at 100
		if (isPlugged && mPhoneLevel < 15) {
			// Worked cases with scale 100 (all plugged, phone 10): pad 40 gives 50 and passes; pad
			// 10 with dock 20 gives 20; pad 10 with dock 10 and the dock not online gives 10 and
			// is blocked; pad 0 keeps 100.
			if (mPadLevel >= 15) {
				mBatteryState = (100 * (mPhoneLevel + mPadLevel)) / mScale;
			} else if (mPadLevel > 0 && mPadLevel < 15) {
				if (mDockLevel >= 15) {
					mBatteryState = (100 * (mPhoneLevel + mPadLevel)) / mScale;
				} else if (mDockLevel > 0 && mDockLevel < 15) {
					if (!mDockOnline) {
						mBatteryState = (100 * mPhoneLevel) / mScale;
					}
				} else {
					if (!mPadOnline) {
						mBatteryState = (100 * mPhoneLevel) / mScale;
					}
				}
			}
		} else {
			// Unplugged, or plugged with the phone at 15 or more, uses the phone level alone:
			// phone 10 of scale 100 gives 10, which opens the battery dialog.
			mBatteryState = (100 * mPhoneLevel) / mScale;
		}

		if (DEBUG) Log.v("UpdateLauncher", "mPhoneLevel" + mPhoneLevel + "mScale" + mScale + "mPadLevel" + mPadLevel
				+ "mBatteryState " + mBatteryState);
		
		// Below 15 the update is refused; both OK and cancel send the notify broadcast and finish.
		if (mBatteryState < 15) {
			if (DEBUG) Log.v("UpdateLauncher", "openBatteryDialog");
			batteryDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(R.string.title_error)
					.setMessage(R.string.prompt_battery_low).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sendNotifyBroadcast();
							UpdateLauncher.this.finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							sendNotifyBroadcast();
							UpdateLauncher.this.finish();
						}
					}).create();
			batteryDialog.show();
		} else {
			// Any exception from here through applyUpdate, including a missing source file, ends
			// in the invalid file dialog instead of an update.
			try {
				// Prepare the update package
				if (!new File(sourcePath).exists())
					throw new Exception();
				
	            File file = new File(targetPath);
	            // When targetPath does not exist, each adoptable volume's media/0 directory is
	            // searched for a file of the same name; the last volume that has it wins, and if
	            // none has it, targetPath stays unchanged.
	            if (!file.exists()) {
	                StorageManager sm = getSystemService(StorageManager.class);
	                List<VolumeInfo> volumes = sm.getVolumes();
	                for (VolumeInfo vol : volumes) {
	                    if (vol.disk != null && vol.disk.isAdoptable()) {
	                        String path = vol.path;
	                        File e = new File(path + "/media/0", file.getName());
	                        if (e.exists()) {
	                            targetPath = e.getPath();
	                        } 
	                    } 
	                } 
	            } 
				// The database is rewritten only after prepareTarget succeeds: it is cleared and
				// every listed package is stored with its lastModified, so checkUpdateFiles treats
				// all of them as already flashed on the next run.
				UpdateLauncherUtility.prepareTarget(targetPath);
				databaseHelper = new DatabaseHelper(UpdateLauncher.this);
				databaseHelper.clear();
				for (int i = 0; i < updateList.size(); i++)
					databaseHelper.insertRecord(updateList.get(i).absolutePath,
							updateList.get(i).lastModified);
				databaseHelper.close();
				
				// The activity finishes here only if applyUpdate returns without an exception.
				utility.applyUpdate();
				UpdateLauncher.this.finish();
			} catch (Exception e) {
				if (DEBUG) Log.v("UpdateLauncher", "inValidFileDialog");
				invalidFileDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(R.string.title_error)
						.setMessage(R.string.prompt_update_invalid).setPositiveButton(
								R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										sendNotifyBroadcast();
										UpdateLauncher.this.finish();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								sendNotifyBroadcast();
								UpdateLauncher.this.finish();
							}
						}).create();
				invalidFileDialog.show();
			}
		}
	}
	
	/*
	 * Check if the current system is newer than the selected update package
	 */
	final boolean isSystemNewer() {
		// Compares the selected package version with the system version from UpdateFileMatcher
		// part by part, stopping at the first difference: system 1.3.0 against package 1.2.9
		// returns true at the second part.
		int[] updateVersion = updateList.get(selectedIndex).versionNumbers;
		int[] systemVersion = parseVersion(UpdateFileMatcher.asusVersion.toLowerCase());
		
		// A different part count, such as 1.2 against 1.2.0, is never treated as newer, and equal
		// versions fall through to false.
		if (!(updateVersion.length == systemVersion.length))
			return false;
		
		for (int i = 0; i < updateVersion.length; i++) {
			if (systemVersion[i] > updateVersion[i])
				return true;
			else if (systemVersion[i] < updateVersion[i])
				return false;
		}
		
		return false;
	}
	/*
	 * Return True if there is an update package which needs to be flashed.
	 * Otherwise, return False.
	 */
	private boolean checkUpdateFiles() {
		// Fills updateList from listUpdateFiles and returns false when nothing is found; otherwise
		// it returns true as soon as one package has no database record that matches its path
		// together with its lastModified or with "0".
		File[] update_files;
		if (DEBUG) Log.v("UpdateLauncher","check_update_file");
		if (DEBUG) Log.v("UpdateLauncher","get_update_file_vec");
		autoUpdateCount = 0;
		update_files = listUpdateFiles(new UpdateFileMatcher(this));
		boolean founded = false;
		if (update_files != null) {
			updateList = new Vector<UpdateInfo>();
			for (File file : update_files) {
				UpdateInfo updateInfo = new UpdateInfo(file);
				updateList.add(updateInfo);
				
				if (updateInfo.baseName.contains("-auto"))
					autoUpdateCount++;
			}
			if (updateList.size() > 0)
				founded = true;
		}
		if (!founded) {
			return false;
		} else {
			// Check if the files have been flashed before
			try {
				databaseHelper = new DatabaseHelper(UpdateLauncher.this);
				for (int i = 0; i < updateList.size(); i++) {
					// A record whose last_modified is "0" matches any timestamp, so that path
					// counts as flashed whatever its file time.
					Cursor cursor = databaseHelper.queryRecords(
							new String[] { "last_modified" },
							"file_path=? AND (last_modified=? OR last_modified=?)",
							new String[] {updateList.get(i).absolutePath,
								updateList.get(i).lastModified, "0" }
					);
					if (cursor != null && cursor.getCount() != 0) {
						if (cursor != null)
							cursor.close();
					} else {
						if (cursor != null) cursor.close();
						// New package is not flashed yet!
						databaseHelper.close();
						return true;
					}
				}
			} catch (Exception e) {
				// If anything bad happened here, clear database and start over.
				databaseHelper.close();
				// Any database error deletes the "updatelauncher.db" database and treats the packages
				// as not yet flashed.
				getApplicationContext().deleteDatabase("updatelauncher.db");
				return true;
			}
			// Every package matched a record, so there is nothing new to flash.
			databaseHelper.close();
			return false;
		}
	}
	
	final void cancelNotification() {
		// Removes the notification whose id is UpdateLauncherIntentReceiver.startupCode and stops
		// UpdateLauncherService; runs when nothing is found, when the list is cancelled, and in
		// onResume after the user has left.
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(UpdateLauncherIntentReceiver.startupCode);
		stopService(new Intent(UpdateLauncher.this, UpdateLauncherService.class));
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
        // The event action is not checked, so both the press and the release of the back key reach
        // this case; the event is still passed to the superclass afterwards.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                sendNotifyBroadcast();
                this.finish();
                break;
        }
        return super.dispatchKeyEvent(event);
    }
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) Log.v("UpdateLauncher", "onCreate");
		final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// storageEncrypted decides, in the confirmation callbacks, whether the package is copied
		// into the cache before activateUpdate.
		storageEncrypted = (dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);		
		Log.v("UpdateLauncher", "onCreate() device encrypt = " + storageEncrypted + 
				"encrypt status = " + dpm.getStorageEncryptionStatus());
		storageEncrypted = false;
		// REASON selects the flow: 0 shows the last result, 789 installs the first found package
		// without dialogs, and any other value shows the selection list; the launching intent must
		// carry extras.
		int reason = this.getIntent().getExtras().getInt("REASON");
		
		if (reason == 0) { // Show the result of the last update
			deleteCacheFiles();
			// resultShown keeps onUserLeaveHint from finishing the activity while the result
			// dialog is up.
			resultShown = true;
			Log.v("UpdateLauncher", "showResult");
			resultCode = 0;
			try {
				// A negative code or an exception from getResultCode ends the activity without a
				// dialog.
				resultCode = UpdateLauncherUtility.getResultCode();
				if (resultCode < 0)
					throw new Exception();
			} catch (Exception e) {
				UpdateLauncher.this.finish();
				return;
			}
			String msg = null;
			if (resultCode == 0) {
				msg = this.getString(R.string.prompt_update_completed);
			} else {
				// After a failed update the database is cleared, so the next checkUpdateFiles
				// finds every package unrecorded and offers them again.
				databaseHelper = new DatabaseHelper(UpdateLauncher.this);
				databaseHelper.clear();
				databaseHelper.close();
				if (resultCode == 1) {
					msg = this.getString(R.string.prompt_update_failed) + "\n\n"
							+ this.getString(R.string.suggest_retry_update);
				} else {
					// Codes 12 and 19 get their own reason text and any other code gets the
					// generic one, while code 1 shows neither number nor reason; code 19 reads as
					// the failure text, " (19)", the wrong-update reason, then the retry hint.
					msg = this.getString(R.string.prompt_update_failed) + " (" + resultCode + ")\n\n"
							+ (resultCode == 12 ? this.getString(R.string.reason_partition_wrong) :
								resultCode == 19 ? this.getString(R.string.reason_update_wrong) : this.getString(R.string.reason_update_failed))
							+ "\n\n"
							+ this.getString(R.string.suggest_retry_update);
				}
			}			
			final String message = msg;			
			if (DEBUG) Log.v("UpdateLauncher", "openResultDialog");			
			resultDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(R.string.title_update).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.v("UpdateLauncher", "openResultDialog onClick()");
							UpdateLauncher.this.finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Log.v("UpdateLauncher", "openResultDialog onCancel()");
							UpdateLauncher.this.finish();
						}
					}).create();
			resultDialog.show();
		} else {
			// With nothing new to flash, the notification and service are stopped and the process
			// exits, so none of the rest of onCreate runs.
			if (!checkUpdateFiles()) {
				cancelNotification();
				UpdateLauncher.this.finish();
				System.exit(0);
				return;
			}
			if (reason == 789) {
				// Reason 789 takes the first entry in scan order and goes straight to
				// activateUpdate, with no confirmation and no cache copy.
				targetPath = updateList.get(0).path;
				sourcePath = updateList.get(0).absolutePath;
				activateUpdate();
			} else { // Prompt dialog
				// Reorder the list
				for (int i = updateList.size() > 0 ? 1 : 0; i < updateList.size()-1; i++){
					for (int j = i; j < updateList.size(); j++){
						UpdateInfo tmp = updateList.get(i);
						updateList.setElementAt(updateList.get(j), i);
						updateList.setElementAt(tmp, j);
					}
				}
				
				// Show dialog
				CharSequence[] choices = new CharSequence[updateList.size()];
				Display display = this.getWindow().getWindowManager().getDefaultDisplay();
				// Landscape pads the gap between date and size with 22 "&nbsp" entities plus a
				// space; portrait uses 3.
				int whitespaceCount = (display.getWidth() > display.getHeight()) ? 22 : 3;
				String whitespace = "";
				for (int i = 0; i < whitespaceCount; i++)
					whitespace += "&nbsp";
				whitespace = whitespace + " ";
				
				// lastModified is parsed as milliseconds for Date; a value that does not parse
				// shows an empty date instead of failing the whole list.
				DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				for (int i = 0; i < updateList.size(); i++) {
					UpdateInfo file = updateList.get(i);
					String buildString;
					try {
						buildString = formatter.format(new Date(Long.parseLong(file.lastModified)));
					} catch (Exception e) {
						buildString = "";
					}
					// Each row is small HTML: the base name, a line break, then the date, the
					// padding and the size text in grey.
					choices[i] = Html.fromHtml("<small>" + file.baseName + "<br>"
							+ "<font color=#999999>" + buildString + whitespace + file.sizeText + "</font></small>");
				}
				
				listDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(R.string.title_select_update)
						.setSingleChoiceItems(choices, selectedIndex, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only records the choice; nothing is acted on until OK.
								selectedIndex = which;
							}
						}).setPositiveButton(
								R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {										
										UpdateInfo selectedFile = updateList.get(selectedIndex);
										// path becomes targetPath and absolutePath becomes
										// sourcePath; activateUpdate needs sourcePath to exist and
										// searches adoptable volumes for targetPath if it is
										// missing.
										targetPath = selectedFile.path;
										sourcePath = selectedFile.absolutePath;
										
										if (DEBUG) Log.v("UpdateLauncher", "openSystemUpdateDialog");
										String title;
										String message;
										// The dialog text depends on isSystemNewer, which is
										// evaluated again when OK is pressed.
										if (isSystemNewer()) {
											title = UpdateLauncher.this.getString(R.string.title_newer);
											// The newer-system text is filled with "10" and "15%",
											// the older one with "15%"; the 15 is the same battery
											// limit activateUpdate enforces.
											message = UpdateLauncher.this.getString(
												R.string.prompt_newer_and_battery, "10", "15" + "%");
										} else {
											title = UpdateLauncher.this.getString(R.string.title_older);
											message = UpdateLauncher.this.getString(R.string.prompt_older_and_battery, "15" + "%");
										}
										updateDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(title)
												.setMessage(message).setPositiveButton(
														R.string.ok, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																// Only when isSystemNewer is true does a second
																// confirmation appear before the update starts.
																if (isSystemNewer()) {
																	// Rebuilds the package version from its parsed
																	// parts, so a part that failed to parse shows as 0:
																	// [1, 2, 0] reads 1.2.0.
																	int[] versionNumbers = updateList.get(selectedIndex).versionNumbers;
																	String version = "";
																	for (int i = 0; i < versionNumbers.length; i++) {
																		version += versionNumbers[i];
																		if (i < versionNumbers.length - 1)
																			version += ".";
																	}
																	String message = UpdateLauncher.this.getString(
																			R.string.prompt_newer_update_confirm, version);
																	confirmDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(
																			R.string.title_newer_confirm).setMessage(message).setPositiveButton(
																			R.string.ok, new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int whichButton) {
																					// When storageEncrypted is set, the package goes to
																					// the cache first and the update starts from handler
																					// message 1 after the copy.
																					if (storageEncrypted) {
																						copyUpdateAndShowSpaceCheck();
																					} else {
																						activateUpdate();
																					}
																				}
																			}).setNegativeButton(
																					R.string.cancel, new DialogInterface.OnClickListener() {
																						public void onClick(DialogInterface dialog, int whichButton) {
																							sendNotifyBroadcast();
																							UpdateLauncher.this.finish();
																						}
																					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
																				public void onCancel(DialogInterface dialog) {
																					sendNotifyBroadcast();
																					UpdateLauncher.this.finish();
																				}
																			}).create();
																	confirmDialog.show();
																} else {
																	if (storageEncrypted) {
																		copyUpdateAndShowSpaceCheck();
																	} else {
																		activateUpdate();
																	}
																}
															}
														}).setNegativeButton(
																R.string.cancel, new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int whichButton) {
																		sendNotifyBroadcast();
																		UpdateLauncher.this.finish();
																	}
																}).setOnCancelListener(new DialogInterface.OnCancelListener() {
														public void onCancel(DialogInterface dialog) {
															sendNotifyBroadcast();
															UpdateLauncher.this.finish();
														}
													}).create();
										updateDialog.show();
									}
								}).setNegativeButton(
										R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Cancel on the list stops the notification and
												// service and exits the process, while dismissing
												// the list with back or an outside touch only
												// finishes the activity.
												cancelNotification();
												UpdateLauncher.this.finish();
												System.exit(0);
											}
										}).setOnCancelListener(new DialogInterface.OnCancelListener() {
												public void onCancel(DialogInterface dialog) {
													UpdateLauncher.this.finish();
												}
											}).create();
				listDialog.show();
			}
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		if (DEBUG) Log.v("UpdateLauncher", "onDestroy");
		// Dismisses whichever dialogs were created, so none stays attached to the destroyed
		// window.
		if (listDialog != null) {
			listDialog.dismiss();
		}
		if (updateDialog != null) {
			updateDialog.dismiss();
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		if (resultDialog != null) {
			resultDialog.dismiss();
		}
		if (batteryDialog != null) {
			batteryDialog.dismiss();
		}
		if (invalidFileDialog != null) {
			invalidFileDialog.dismiss();
		}
		if (spaceDialog != null) {
			spaceDialog.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		// Notify receiver when UpdateLauncher has been finished
		Bundle extras = new Bundle();
		// The extras bundle is empty, so receivers get only the action.
		Intent intent = new Intent();
		intent.putExtras(extras);
		intent.setAction("com.teltario.UpdateLauncher.activity");
		sendBroadcast(intent);
	}
	
	protected void onResume() {
		super.onResume();
		if (DEBUG) Log.v("UpdateLauncher", "onResume");
		// leftForeground is set by onUserLeaveHint; returning after that clears the flag and
		// removes the notification once.
		if (leftForeground) {
			leftForeground = false;
			
			cancelNotification();
		}
	}
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (DEBUG) Log.v("UpdateLauncher", "onUserLeaveHint");
		
		// Leaving the activity sends the notify broadcast and finishes it, except while the
		// post-update result is shown; leftForeground makes this run at most once.
		if (!leftForeground && !resultShown) {
			leftForeground = true;
			sendNotifyBroadcast();
			this.finish();
		}
	}
	
	/**
	 * Brings copy-thread results back to the main thread: message 1 means copyFile succeeded and
	 * activateUpdate runs, and message 2 means it failed.
	 */
	public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:{
                	// progressDialog must have been shown by copyUpdateAndShowSpaceCheck before
                	// either message arrives.
                	progressDialog.dismiss();
                	mThread = null;
                	activateUpdate();
                	break;
                }
                case 2:
                	progressDialog.dismiss();
                	mThread = null;
            		errorDialog = new AlertDialog.Builder(UpdateLauncher.this).setTitle(R.string.title_cache_error)
            			.setMessage(R.string.prompt_update_fail_critical)
            			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) {
            					// OK on the error dialog deletes matching packages from the cache
            					// before finishing.
            					deleteCacheFiles();
        						finish();
        					}        					
    			}).create();
                	errorDialog.show();
            	default:
            		break;
            }
        }
    };
}
