package com.selsadex.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's key/value store (session token, user and person ids, verification and screen
 * flags, chosen city and location), kept in one private SharedPreferences file. Puts are
 * collected in an editor and reach the file, and later reads, only on commit().
 */
public final class AppPreferences {

	private static final String TAG = AppPreferences.class.getSimpleName();
	private static final String FILE_NAME = "AppPreferences";
	private static final String PASSWORD_KEY = "PASSWORD";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static AppPreferences instance;

	private final Context context;
	private final SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private AppPreferences(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	/**
	 * Returns the store of the running application; a new application (as in tests) gets a new
	 * store over the same file name.
	 */
	public static synchronized AppPreferences getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != appContext) {
			instance = new AppPreferences(appContext);
		}
		return instance;
	}

	/** The stored value, or null when the key is absent. */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	/** The stored value, or defaultValue when the key is absent. */
	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	/** The stored value, or 0 when the key is absent. */
	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	/** A null value removes the key on commit. */
	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	/**
	 * Records that something happened once, such as a permission having been asked for, by
	 * storing true under that name and committing at once.
	 */
	public void setFlag(String key) {
		editor.putBoolean(key, true);
		commit();
	}

	public void remove(String key) {
		editor.remove(key);
	}

	/** Writes the pending puts and removes to the file. */
	public void commit() {
		editor.commit();
	}

	/**
	 * The login password saved by setPassword, or null when none is saved or it cannot be read
	 * back.
	 */
	public static String getPassword() {
		String stored = getInstance(CoreSystemContext.getInstance()).getString(PASSWORD_KEY);
		if (stored == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, CoreSystemContext.createSecretKey(), new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), UTF8);
		} catch (Exception e) {
			Logger.error(TAG, "Stored password cannot be read: " + e);
			return null;
		}
	}

	/**
	 * Saves the login password encrypted with the application's secret key (random IV in front
	 * of the cipher text) and commits. A null password removes it.
	 */
	public static void setPassword(String password) {
		AppPreferences store = getInstance(CoreSystemContext.getInstance());
		if (password == null) {
			store.remove(PASSWORD_KEY);
			store.commit();
			return;
		}
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			SecretKeySpec key = CoreSystemContext.createSecretKey();
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(password.getBytes(UTF8));
			byte[] data = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			store.putString(PASSWORD_KEY, Base64.encodeToString(data, Base64.NO_WRAP));
			store.commit();
		} catch (Exception e) {
			Logger.error(TAG, "Password not saved: " + e);
		}
	}
}
