package org.cocos2d.ulit;

import java.nio.charset.StandardCharsets;

/**
 * What one NHttpClient request gave: status, content length and body.
 */
public class NHttpResult {
	private int status;
	private long length;
	private byte[] bytes;

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The body as UTF-8 text, null when no body was read. */
	public String getContent() {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
