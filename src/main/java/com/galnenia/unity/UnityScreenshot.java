/*
 * Copies an image file into a DCIM album so the gallery shows it, and reports 1 on success or 0 on
 * any failure. The public entry point picks a path by Android version. From Q onward, a MediaStore
 * entry is inserted while hidden, filled through a file descriptor, and then made visible. Before
 * Q, the file is written straight under external storage and then handed to the media scanner.
 * Both paths share one copy helper that closes the streams it is given.
 */
package com.galnenia.unity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UnityScreenshot {

    /**
     * Q is API 29; below it the MediaStore relative-path and pending columns used by the other
     * path are not available.
     */
    public static int saveToPhotosAlbum(String srcPath, String dstFileName, String albumName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveToPhotosAlbumApi29(srcPath, dstFileName, albumName);
        }
        return saveToPhotosAlbumBase(srcPath, dstFileName, albumName);
    }
	
    /**
     * The album folder is created with its parents if missing. An existing file of the same name
     * in it is overwritten, since FileOutputStream truncates.
     */
    private static int saveToPhotosAlbumBase(String srcPath, String dstFileName, String albumName) {
        try {
			File srcFile = new File(srcPath);
	        if (!srcFile.exists()) {
				return 0;
			}
            
            File dirFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/" + albumName);
	        if (!dirFile.exists()) {
				if (!dirFile.mkdirs()) {
					return 0;
				}
			}
            
            // The scan is started only after the copy returned true, and it runs asynchronously,
            // so 1 means the file was written, not that the gallery has indexed it yet.
            String dstFilePath = dirFile + "/" + dstFileName;
            FileOutputStream dstOut = new FileOutputStream(dstFilePath);
            // WriteFileToStream always closes dstOut, whether the copy succeeds or fails.
            if (WriteFileToStream(srcFile, dstOut)) {
				//スキャンしてギャラリーに追加する
                MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(), 
	                                            new String[]{dstFilePath}, 
	                                            new String[]{"image/png"},
	                                            null);
                return 1;
            }
        }
        catch (Exception e) {
        }
        return 0;
    }
    
    /**
     * Each failure before the insert returns 0 without touching MediaStore, and any later one
     * deletes the inserted row.
     */
    private static int saveToPhotosAlbumApi29(String srcPath, String dstFileName, String albumName) {
        try {
			File srcFile = new File(srcPath);
	        if (!srcFile.exists()) {
				return 0;
			}
			
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			
			long photoTime = System.currentTimeMillis();
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, dstFileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, dstFileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so a time of 5500 ms
            // gives 5 and 5500.
            values.put(MediaStore.MediaColumns.DATE_ADDED, photoTime / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, photoTime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + albumName);
            // Keeping the row pending hides it from other apps while bytes are still being
            // written; it is cleared to 0 only after a successful copy.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            
            Uri imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (imageUri == null) {
				return 0;
			}
			
			int result = 0;
			ParcelFileDescriptor pfd = null;
			try {
				// Mode "w" opens the new entry for writing. The FileOutputStream over the
				// descriptor is closed by the copy helper, and the descriptor itself is closed in
				// the finally block below.
				pfd = resolver.openFileDescriptor(imageUri, "w", null);
				if (WriteFileToStream(srcFile, new FileOutputStream(pfd.getFileDescriptor()))) {
					result = 1;
				}
			} catch (Exception e) {
			} finally {
				if (pfd != null) {
					try {
						pfd.close();
					} catch (Exception e) {
					}
				}
			}
            
            // A failed write removes the entry rather than publishing it. A failure of the update
            // below is ignored and does not change result.
            if (result == 0) {
				resolver.delete(imageUri, null, null);
				return 0;
			}
            try {
				// Clearing the values first makes the update change only the pending flag and not
				// rewrite the other columns.
				values.clear();
	            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
	            resolver.update(imageUri, values, null, null);
            } catch (Exception e) {
			}
            
            return result;
        }
        catch (Exception e) {
        }
        return 0;
    }
    
	/**
	 * Returns false only when opening, reading or writing throws. A zero-length source copies
	 * nothing and returns true.
	 */
	private static boolean WriteFileToStream(File srcFile, FileOutputStream dstStream) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(srcFile);
			int readLen;
			byte[] buf = new byte[1024];
	    	// read returns -1 at end of file, which ends the loop. Each pass writes only the bytes
	    	// actually read, so a short final chunk is not padded.
	    	while ((readLen = in.read(buf)) > 0) {
				dstStream.write(buf, 0, readLen);
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			// The destination is closed here, even on failure, so callers must not reuse the
			// stream afterwards.
			if (dstStream != null) {
				try {
					dstStream.close();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}
}
