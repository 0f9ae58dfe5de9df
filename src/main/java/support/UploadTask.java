/*
 * Uploads a bitmap as a JPEG together with a map's string entries as a multipart POST to the map's
 * "url" entry, then reports the response body to a listener along with the int request code from
 * "codez". The image is compressed into memory at quality 100 and attached under each image key
 * the map contains. The listener is called from the worker thread and must be set before
 * execute().
 */
package support;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UploadTask extends AsyncTask<Bitmap, Integer, Void> {

	private HashMap<String, String> mData = null;
	OnUploadResult onUploadResult;
	
	ProgressDialog progressDialog;
	
	
	public UploadTask(HashMap<String, String> data, ProgressDialog dialog) {
		mData = data;
		progressDialog = dialog;
	}

	public void setOnResultListener(OnUploadResult event) {
		if (event != null) {
			this.onUploadResult = event;
		}
	}

	@Override
	protected Void doInBackground(Bitmap... params) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int code = 0;
		InputStream in = null;
		// With a null bitmap the stream stays null and is still passed as the content of any image
		// parts.
		if (params[0] != null) {
			params[0].compress(Bitmap.CompressFormat.JPEG, 100, bo);
			in = new ByteArrayInputStream(bo.toByteArray());
		}

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			// The map must contain "url"; otherwise this throws a NullPointerException, which no
			// catch here handles, before the listener is called.
			HttpPost httpPost = new HttpPost(mData.get("url").toString());

			MultipartEntity entity = new MultipartEntity();

			Iterator<String> itrkeys = mData.keySet().iterator();

			while (itrkeys.hasNext()) {
				String key = itrkeys.next();

				// "codez" is the request code handed back to the listener, not sent
				if (key.equals("codez")) {
					// A non-integer value throws NumberFormatException, which is not caught here.
					code = Integer.parseInt(mData.get(key));
					continue;
				}

				if (key.equals("url") || key.equals("photo")
						|| key.equals("file") || key.equals("image")) {
					if (key.equals("photo") || key.equals("file")
							|| key.equals("image")) {
						// The part name is the map's value, not its key: {"photo": "avatar"} sends
						// the image as field "avatar" with file name photo.jpg.
						entity.addPart(mData.get(key), "photo.jpg", in);
					}
					continue;
				}

				// "apikey" and "description" also pass through here when present.
				entity.addPart(key, mData.get(key));
			}

			// When the map holds "apikey", this adds a second part with that name; when it does
			// not, the value passed is null.
			entity.addPart("apikey", mData.get("apikey"));

			if (mData.containsKey("description")) {
				entity.addPart("description", mData.get("description"));
			}
			httpPost.setEntity(entity);

			HttpResponse response = null;
			try {
				// Only protocol errors are handled here, and they leave response null; other
				// IOExceptions, such as timeouts, go to the outer catch.
				response = httpClient.execute(httpPost);
			} catch (ClientProtocolException e1) {
				Log.e("upload error", e1.toString());
				onUploadResult.onResultFail(code, e1.toString());
			}

			if (response != null) {
				try {
					StatusLine status = response.getStatusLine();

					// 200, 201 and 500 all count as success and hand the body to onResultSuccess;
					// any other status, e.g. 404, sends its body to onResultFail.
					if (status.getStatusCode() != HttpStatus.SC_OK
							&& status.getStatusCode() != HttpStatus.SC_CREATED
							&& status.getStatusCode() != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						byte[] res = EntityUtils.toByteArray(response
								.getEntity());

						String result = new String(res, "UTF-8");

						onUploadResult.onResultFail(code, result);

					} else {
						byte[] res = EntityUtils.toByteArray(response.getEntity());

						String result = new String(res, "UTF-8");

						onUploadResult.onResultSuccess(code, result);
					}
				} catch (IOException ioException) {
					Log.e("upload error", ioException.toString());
					onUploadResult.onResultFail(code, ioException.toString());
				}

			}

		} catch (IOException ex) {
			Log.e("upload error", ex.toString());
			onUploadResult.onResultFail(code, ex.toString());
		} finally {

			// Logged on every path, whether or not the upload succeeded.
			Log.e("uploaded", "ok");
		}

		if (in != null) {
			try {

				in.close();
			} catch (IOException e) {
				Log.e("in", e.toString());
			}
		}

		if (bo != null) {
			try {
				bo.close();
			} catch (IOException e) {
				Log.e("stream", e.toString());
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);

		// The progress values passed in are ignored: each call sets a fixed indeterminate
		// horizontal style and shows the dialog.
		progressDialog.setMessage("Uploading");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
		progressDialog.setProgress(50);
		progressDialog.show();

	}

	@Override
	protected void onPostExecute(Void result) {

	}

	/**
	 * Both methods run on the background thread inside doInBackground.
	 */
	public interface OnUploadResult {
		public void onResultSuccess(int code, String result);

		public void onResultFail(int code, String result);
	}
}
