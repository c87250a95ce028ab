/*
 * Part of the stand-in for the apps' web service (stubs/server): what a handler answers.
 */
package com.selsadex.stubserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP answer: the JSON envelope, plain text (downloadData) or raw bytes (photos, files).
 */
public final class Reply {
	private static final String JSON = "application/json; charset=UTF-8";
	public final int status;
	public final String contentType;
	public final byte[] body;
	/** msgToClient of an envelope (for the log), else null. */
	final String code;

	private Reply(int status, String contentType, byte[] body, String code) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
		this.code = code;
	}

	/**
	 * {"msgToClient": code, "reply": text}. A JSONObject or JSONArray reply goes as its JSON text, a
	 * null one as "".
	 */
	public static Reply of(String code, Object reply) {
		JSONObject envelope = new JSONObject();
		try {
			envelope.put("msgToClient", code);
			envelope.put("reply", reply == null ? "" : reply.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new Reply(200, JSON, envelope.toString().getBytes(StandardCharsets.UTF_8), code);
	}

	/** The envelope with code success. */
	public static Reply ok(Object reply) {
		return of(Codes.SUCCESS, reply);
	}

	/** A plain-text body (downloadData's pipe rows). */
	public static Reply text(String text) {
		return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), null);
	}

	/** Raw bytes with a content type guessed from their first bytes; 404 when data is null. */
	public static Reply bytes(byte[] data) {
		if (data == null) {
			return notFound();
		}
		return new Reply(200, guessType(data), data, null);
	}

	/** 404 with {"error": "not found"}. */
	public static Reply notFound() {
		return new Reply(404, JSON, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), null);
	}

	private static String guessType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return "image/png";
		}
		if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (d.length > 3 && d[0] == '%' && d[1] == 'P' && d[2] == 'D' && d[3] == 'F') {
			return "application/pdf";
		}
		if (d.length > 2 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
			return "image/gif";
		}
		if (d.length > 0 && d[0] == '<') {
			return "text/html; charset=UTF-8";
		}
		return "application/octet-stream";
	}
}
