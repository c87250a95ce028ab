package com.selsadex.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.selsadex.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's store of downloaded reports, documents and picked attachments: one folder of files
 * addressed by name. The folder is on external storage when there is one. Viewer apps open the
 * files through the FileProvider "<package>.fileProvider" (res/xml/file_paths.xml).
 */
public final class FileCache {
	private static final String TAG = FileCache.class.getSimpleName();
	private static FileCache instance;

	/** The folder holding the files. */
	public final File directory;
	private final Context context;

	private FileCache(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		File dir = this.context.getExternalFilesDir(null);
		if (dir == null) {
			dir = this.context.getFilesDir();
		}
		directory = new File(dir, "cache");
		directory.mkdirs();
	}

	public static synchronized FileCache getInstance(Context context) {
		if (instance == null) {
			instance = new FileCache(context);
		}
		return instance;
	}

	/**
	 * Deletes every file in the store.
	 */
	public static void clear(Context context) {
		File[] files = getInstance(context).directory.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Returns the file name of path without its folders and extension: "/a/IMG_1.png" gives
	 * "IMG_1". Null gives null.
	 */
	public static String getBaseName(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Returns the extension of path without the dot ("pdf" for "/a/b.pdf"), or "" when it has
	 * none or path is null.
	 */
	public static String getExtension(String path) {
		if (path == null) {
			return "";
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * Returns the file-system path behind a content Uri, or the Uri's own path when the provider
	 * gives none.
	 */
	public static String resolvePath(Context context, Uri uri) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (RuntimeException e) {
			Logger.error(TAG, "No path for " + uri + ": " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path != null ? path : uri.getPath();
	}

	/**
	 * Reads all bytes behind uri, or returns null when it cannot be read.
	 */
	public byte[] readBytes(Uri uri) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Logger.error(TAG, "Cannot read " + uri + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Stores data under name, replacing any file of that name.
	 */
	public void saveFile(String name, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(directory, name));
			out.write(data);
		} catch (IOException e) {
			Logger.error(TAG, "Cannot save " + name + ": " + e);
			new File(directory, name).delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.error(TAG, e.toString());
				}
			}
		}
	}

	public boolean fileExists(String name) {
		return new File(directory, name).exists();
	}

	public void deleteFile(String name) {
		new File(directory, name).delete();
	}

	/**
	 * Shows the stored file in a viewer app chosen by its extension. Returns false when the file is
	 * not stored or no app can show it.
	 */
	public boolean openFile(Activity activity, String name) {
		File file = new File(directory, name);
		if (!file.exists()) {
			return false;
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(name).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file),
				type != null ? type : "*/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.error(TAG, "No viewer for " + name);
			return false;
		}
	}
}
