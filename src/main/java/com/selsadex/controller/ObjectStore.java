package com.selsadex.controller;

import android.content.Context;

import com.selsadex.Logger;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one serializable object per name in an app-private file, so a screen can get back the
 * object it was showing after it is recreated.
 */
public final class ObjectStore {

	private static final String TAG = ObjectStore.class.getSimpleName();

	private ObjectStore() {
	}

	/**
	 * Replaces the file of that name with the serialized object. A failure is logged and the
	 * previous file may be lost.
	 */
	public static void write(Context context, String name, Serializable object) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(object);
		} catch (Exception e) {
			Logger.error(TAG, "write " + name + ": " + e);
		} finally {
			close(out);
		}
	}

	/**
	 * The object last written under that name, or null when there is none or it cannot be read.
	 */
	public static Object read(Context context, String name) {
		FileInputStream file = null;
		ObjectInputStream in = null;
		try {
			file = context.openFileInput(name);
			in = new ObjectInputStream(file);
			return in.readObject();
		} catch (Exception e) {
			Logger.error(TAG, "read " + name + ": " + e);
			return null;
		} finally {
			close(in);
			close(file);
		}
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.error(TAG, "close: " + e);
			}
		}
	}
}
