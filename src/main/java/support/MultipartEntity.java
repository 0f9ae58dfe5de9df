package support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/** A multipart/form-data body, built in memory as its parts are added. */
public class MultipartEntity extends AbstractHttpEntity {
	private final String boundary = "----tdx" + System.currentTimeMillis();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addPart(String name, String value) {
		try {
			head("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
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
			for (int n; data != null && (n = data.read(buffer)) != -1; ) body.write(buffer, 0, n);
			body.write("\r\n".getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void head(String headers) throws IOException {
		body.write(("--" + boundary + "\r\n" + headers).getBytes("UTF-8"));
	}

	private byte[] bytes() {
		byte[] end = ("--" + boundary + "--\r\n").getBytes();
		byte[] all = java.util.Arrays.copyOf(body.toByteArray(), body.size() + end.length);
		System.arraycopy(end, 0, all, body.size(), end.length);
		return all;
	}

	public boolean isRepeatable() { return true; }

	public long getContentLength() { return bytes().length; }

	public InputStream getContent() { return new ByteArrayInputStream(bytes()); }

	public void writeTo(OutputStream out) throws IOException { out.write(bytes()); }

	public boolean isStreaming() { return false; }
}
