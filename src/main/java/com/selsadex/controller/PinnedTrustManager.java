/*
 * Accepts a server certificate chain only if the platform's default trust managers accept it and
 * the Base64 SHA-256 hash of the leaf certificate's public key matches one of the configured pins.
 * The system check runs first, so an untrusted chain fails before any pin is compared.
 */
package com.selsadex.controller;

import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {

	public static final class Pin {
		private String label;
		/**
		 * Base64 of the SHA-256 digest of a public key's encoded form, compared without regard to
		 * case.
		 */
		String pinHash;

		public Pin(String label, String pinHash) {
			this.label = label;
			this.pinHash = pinHash;
		}
	}

	public static final class PinSet {
		public final List<Pin> pinList = new ArrayList<Pin>();
	}

	private List<Pin> pins;

	public PinnedTrustManager(List<Pin> pins) {
		super();
		// The list itself is kept, not copied; it must be non-null and hold non-null hashes before
		// the first check.
		this.pins = pins;
	}

	private boolean isPinTrusted(String publickey) {
		for (Pin pin : pins) {
			if (publickey.equalsIgnoreCase(pin.pinHash)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] x509CertificateArray,
			String s) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (chain == null) {
			throw new IllegalArgumentException("In checkServerTrusted: found X509Certificate array is null");
		}
		if (chain.length <= 0) {
			throw new IllegalArgumentException("In checkServerTrusted: found X509Certificate is empty");
		}
		try {
			TrustManagerFactory finalSSLContext = TrustManagerFactory.getInstance("X509");
			// A null KeyStore makes the factory use the platform's default trusted roots.
			finalSSLContext.init((KeyStore) null);
			TrustManager[] arrayOfTrustManagers = finalSSLContext.getTrustManagers();
			TrustManager[] arrayOfTrustManagers2;
			int j = (arrayOfTrustManagers2 = arrayOfTrustManagers).length;
			for (int i = 0; i < j; i++) {
				((X509TrustManager) arrayOfTrustManagers2[i])
						.checkServerTrusted(chain, authType);
			}
		} catch (Exception e) {
			// Any failure, including a rejection by a default manager, becomes a
			// CertificateException carrying the cause's text.
			throw new CertificateException(e.toString());
		}

		// Only chain[0], the server's own certificate, is hashed; intermediate certificates are
		// not pinned.
		byte[] pubKey = chain[0].getPublicKey().getEncoded();
		boolean matchFound = false;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(pubKey);
			String hashString = Base64.encodeToString(digest, Base64.NO_WRAP);
			matchFound = isPinTrusted(hashString);
		} catch (NoSuchAlgorithmException e) {
			// If SHA-256 is unavailable, matchFound stays false and the chain is rejected below.
			e.printStackTrace();
		}
		if (!matchFound) {
			throw new CertificateException("Public key Not trusted");
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array lists no accepted client certificate issuers.
		return new X509Certificate[0];
	}

}
