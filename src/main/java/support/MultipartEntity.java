/*
 * Builds a multipart/form-data request body for the Apache HTTP client. Each addPart call appends
 * one delimited part to an in-memory buffer, and the closing delimiter is added only when the body
 * is read or written. Add all parts before the entity is sent, because the length and content are
 * taken from the buffer at that moment.
 */
package support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

import org.apache.http.entity.AbstractHttpEntity;

/** A multipart/form-data body, built in memory as its parts are added. */
public class MultipartEntity extends AbstractHttpEntity {
	/**
	 * Built from the creation time, so two entities made in the same millisecond share a boundary.
	 */
	private final String boundary = "----tdx" + System.currentTimeMillis();
	/**
	 * Holds every part written so far; parts stay in the order of the addPart calls.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addPart(String name, String value) {
		try {
			head("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			// String.valueOf turns a null value into the four letters of "null" rather than
			// throwing.
			body.write(String.valueOf(value).getBytes("UTF-8"));
			body.write("\r\n".getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void addPart(String name, String fileName, InputStream data) {
		try {
			head("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n");
			byte[] buffer = new byte[4096];
			// A null stream adds a part with an empty body; a stream is read in 4096-byte chunks
			// and is left open.
			for (int n; data != null && (n = data.read(buffer)) != -1; ) body.write(buffer, 0, n);
			body.write("\r\n".getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void head(String headers) throws IOException {
		body.write(("--" + boundary + "\r\n" + headers).getBytes("UTF-8"));
	}

	private byte[] end() {
		return ("--" + boundary + "--\r\n").getBytes();
	}

	public boolean isRepeatable() { return true; }

	/**
	 * For example, a 200-byte buffer with a 40-byte closing delimiter reports 240.
	 */
	public long getContentLength() { return body.size() + end().length; }

	public InputStream getContent() {
		// Builds fresh streams on each call, which lets the entity report itself as repeatable.
		return new SequenceInputStream(new ByteArrayInputStream(body.toByteArray()), new ByteArrayInputStream(end()));
	}

	/**
	 * Writes the parts, then the closing delimiter, producing the same bytes as getContent.
	 */
	public void writeTo(OutputStream out) throws IOException {
		body.writeTo(out);
		out.write(end());
	}

	public boolean isStreaming() { return false; }
}
