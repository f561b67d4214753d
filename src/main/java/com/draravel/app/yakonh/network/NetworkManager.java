/*
 * Runs HTTP file downloads, form requests and multipart uploads on AsyncTask background threads
 * and reports each outcome to a listener on the UI thread. Each public static entry point builds
 * one task and executes it with positional arguments, whose indices the task's doInBackground
 * reads back. doInBackground fills a two-element array with "success" or "error" and then the
 * payload or error message, and onPostExecute chooses the callback from it. Tasks given a
 * ProgressDialog show it before the work and dismiss it after; close() releases every stream,
 * reader, writer and channel in the finally blocks.
 */
package com.draravel.app.yakonh.network;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Locale;

public class NetworkManager {
	private static final String TAG = NetworkManager.class.getSimpleName();
	/**
	 * HttpRequestTask passes this constant to onResponseError instead of the exception message
	 * when the host cannot be resolved, so callers can compare against it.
	 */
	public static final String EXCEPTION_UNKNOWN_HOST = "UnknownHostException";

	/**
	 * Used as the size of the buffered streams and of the copy buffers in DownloadTask and
	 * UploadTask.
	 */
	private static final int BUFFER_SIZE = 8192;

	public interface OnDownloadListener {
		void onDownloadSuccess(String path);
		void onDownloadError(String error);
	}

	public interface OnExecuteListener {
		void onPreExecute();
		void onPostExecute();
	}

	public interface OnResponseListener {
		void onResponseSuccess(String response);
		void onResponseError(String error);
	}

	/**
	 * The file at savePath is created or overwritten by FileOutputStream; progressDialog may be
	 * null, in which case show and dismiss are skipped.
	 */
	public static void download(String targetUrl, String savePath, OnDownloadListener downloadListener, ProgressDialog progressDialog) {
		new DownloadTask(downloadListener, progressDialog).execute(targetUrl, savePath);
	}

	public static void downloadWithNio(String targetUrl, String savePath, OnDownloadListener downloadListener, ProgressDialog progressDialog) {
		new NioDownloadTask(downloadListener, progressDialog).execute(targetUrl, savePath);
	}

	public static void request(String targetUrl, String method, ArrayList<Pair<String, String>> params, OnResponseListener responseListener, OnExecuteListener executeListener) {
		// Encodes parameter values and decodes the response as UTF-8.
		request(targetUrl, method, "UTF-8", params, responseListener, executeListener);
	}

	public static void request(String targetUrl, String method, String paramEncoding, ArrayList<Pair<String, String>> params, OnResponseListener responseListener, OnExecuteListener executeListener) {
		// The argument order here fixes the indices read in doInBackground: 0 URL, 1 method, 2
		// charset, 3 parameter list.
		new HttpRequestTask(responseListener, executeListener).execute(targetUrl, method.toUpperCase(Locale.getDefault()), paramEncoding, params);
	}

	public static void upload(String url, String name, String fileName, String mimetype, InputStream file, ArrayList<Pair<String, String>> params, OnResponseListener responseListener, ProgressDialog progressDialog) {
		upload(url, name, fileName, mimetype, file, "UTF-8", params, responseListener, progressDialog);
	}

	public static void upload(String url, String name, String fileName, String mimetype, InputStream file, String paramEncoding, ArrayList<Pair<String, String>> params, OnResponseListener responseListener, ProgressDialog progressDialog) {
		// Argument order fixes the indices UploadTask reads: 0 URL, 1 field name, 2 file name, 3
		// MIME type, 4 stream, 5 charset, 6 form fields; file may be null.
		new UploadTask(responseListener, progressDialog).execute(url, name, fileName, mimetype, file, paramEncoding, params);
	}

	/**
	 * Null and objects of other types are ignored, and an IOException is printed rather than
	 * thrown, so a finally block can close several resources in a row without one failure skipping
	 * the rest.
	 */
	public static void close(Object stream) {
		if (stream != null) {
			try {
				if (stream instanceof InputStream) {
					((InputStream)stream).close();
				} else if (stream instanceof OutputStream) {
					((OutputStream)stream).close();
				} else if (stream instanceof Reader) {
					((Reader)stream).close();
				} else if (stream instanceof Writer) {
					((Writer)stream).close();
				} else if (stream instanceof Channel) {
					((Channel)stream).close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static class DownloadTask extends AsyncTask<String, Integer, String[]> {
		/**
		 * The weak reference does not keep the dialog alive; once it is collected, get() returns
		 * null and the show and dismiss steps are skipped.
		 */
		private WeakReference<ProgressDialog> mDialogReference;
		private OnDownloadListener mListener;

		private DownloadTask(OnDownloadListener listener, ProgressDialog progressDialog) {
			mListener = listener;
			mDialogReference = new WeakReference<ProgressDialog>(progressDialog);
		}

		@Override
		protected String[] doInBackground(String... params) {
			BufferedInputStream input       = null;
			BufferedOutputStream output     = null;
			HttpURLConnection connection    = null;
			// [0] is "success" or "error", [1] is the saved path or the error message
			String[] result                 = new String[2];

			// Assumed to succeed; only the catch blocks overwrite it with "error".
			result[0] = "success";

			try {
				connection = (HttpURLConnection)new URL(params[0]).openConnection();
				input      = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
				// The output file is opened only after getInputStream succeeds, so a failed
				// connection leaves no file behind.
				output     = new BufferedOutputStream(new FileOutputStream(new File(params[1])) , BUFFER_SIZE);

				int length = -1;
				byte[] buff = new byte[BUFFER_SIZE];
		        // read returns -1 at end of stream, which ends the loop.
		        while ((length = input.read(buff, 0, buff.length)) > 0) {
		        	output.write(buff, 0, length);
		        }

		        result[1] = params[1];
			} catch (MalformedURLException e) {
				e.printStackTrace();
	            result[0] = "error";
	            result[1] = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
	            result[0] = "error";
	            result[1] = e.getMessage();
			} finally {
				close(input);
				close(output);
				if (connection != null) {
					connection.disconnect();
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialog progressDialog = mDialogReference.get();
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			ProgressDialog progressDialog = mDialogReference.get();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// result[0] only ever holds "success" or "error", so exactly one callback fires;
			// mListener is not null-checked and must be supplied.
			if (result[0].equals("success")) {
				mListener.onDownloadSuccess(result[1]);
			} else if (result[0].equals("error")) {
				mListener.onDownloadError(result[1]);
			}
		}
	}

	private static class NioDownloadTask extends AsyncTask<String, Integer, String[]> {
		private WeakReference<ProgressDialog> mDialogReference;
		private OnDownloadListener mListener;

		private NioDownloadTask(OnDownloadListener listener, ProgressDialog progressDialog) {
			mListener = listener;
			mDialogReference = new WeakReference<ProgressDialog>(progressDialog);
		}

		@Override
		protected String[] doInBackground(String... params) {
			ReadableByteChannel rbc  = null;
			FileOutputStream output  = null;
			String[] result          = new String[2];

			result[0] = "success";

			try {
				URL url   = new URL(params[0]);
				rbc       = Channels.newChannel(url.openStream());
				output    = new FileOutputStream(new File(params[1]));

		        // Copies until the stream ends, so no Content-Length is needed; a single
		        // transferFrom call may copy fewer bytes than requested, hence the loop.
		        long position = 0, count;
		        while ((count = output.getChannel().transferFrom(rbc, position, Long.MAX_VALUE)) > 0) {
		        	// Advancing position makes the next transferFrom write after the bytes already
		        	// in the file; without it each pass would write again from offset 0.
		        	position += count;
		        }

		        result[1] = params[1];
			} catch (MalformedURLException e) {
				e.printStackTrace();
	            result[0] = "error";
	            result[1] = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
	            result[0] = "error";
	            result[1] = e.getMessage();
			} finally {
				close(rbc);
				close(output);
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialog progressDialog = mDialogReference.get();
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			ProgressDialog progressDialog = mDialogReference.get();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result[0].equals("success")) {
				mListener.onDownloadSuccess(result[1]);
			} else if (result[0].equals("error")) {
				mListener.onDownloadError(result[1]);
			}
		}
	}

	private static class HttpRequestTask extends AsyncTask<Object, Void, String[]> {
		private OnResponseListener mResponseListener;
		private OnExecuteListener mExecuteListener;

		private HttpRequestTask(OnResponseListener responseListener, OnExecuteListener executeListener) {
			mResponseListener    = responseListener;
			mExecuteListener = executeListener;
		}

		@Override
		protected String[] doInBackground(Object... params) {
			BufferedReader reader           = null;
			BufferedWriter writer           = null;
			HttpURLConnection connection    = null;
			// request() has already uppercased the method, so this second call changes nothing for
			// calls made through it.
			String method                   = ((String)params[1]).toUpperCase(Locale.getDefault());
			StringBuilder urlBuilder        = new StringBuilder((String)params[0]);
			StringBuilder builder           = new StringBuilder();
			String[] result                 = new String[2];

			result[0] = "success";

			try {
				// A null list means no query string and no request body.
				if (params[3] != null) {
					@SuppressWarnings("unchecked")
					ArrayList<Pair<String, String>> paramsList = (ArrayList<Pair<String, String>>)params[3];
					int size = paramsList.size();

					// Keys are appended as is and only values are URL-encoded; for example
					// [("q","a b"),("n","1")] with UTF-8 becomes "q=a+b&n=1".
					for (int i=0; i<size; i++) {
						builder.append(paramsList.get(i).first)
						       .append("=")
						       .append(URLEncoder.encode(paramsList.get(i).second, (String)params[2]));

						if (i != size-1) {
							builder.append("&");
						}
					}

					// GET sends the parameters as query string, POST/PUT in the body
					if ("GET".equals(method)) {
						urlBuilder.append('?').append(builder);
					}
				}

				connection = (HttpURLConnection)new URL(urlBuilder.toString()).openConnection();

				// setDoOutput must be set before the connection opens; the form-urlencoded type
				// matches the key=value&... format built above.
				if (method.equals("POST") || method.equals("PUT")) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				// setRequestMethod throws ProtocolException for a method HttpURLConnection does
				// not support, which reaches the generic catch below as an error result.
				connection.setRequestMethod(method);

				if ((method.equals("POST") || method.equals("PUT")) && params[3] != null) {
					// getOutputStream opens the connection, so every request property has to be
					// set before this point.
					writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
					writer.write(builder.toString());
					writer.flush();
				}

				// The response is decoded with the same charset as the parameters; readLine strips
				// line terminators, so a body of "a\nb" arrives as "ab".
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), (String)params[2]));
				// The query string is no longer needed, so the builder is reused for the response.
				builder.setLength(0);

				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				result[1] = builder.toString();
			} catch (UnknownHostException e) {
				e.printStackTrace();
	            result[0] = "error";
	            result[1] = EXCEPTION_UNKNOWN_HOST;
			} catch (Exception e) {
				e.printStackTrace();
	            result[0] = "error";
	            result[1] = e.getMessage();
			} finally {
				close(reader);
				close(writer);
				if (connection != null) {
					connection.disconnect();
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// The execute listener is optional, unlike mResponseListener, which is called without
			// a null check.
			if (mExecuteListener != null) {
				mExecuteListener.onPreExecute();
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (mExecuteListener != null) {
				mExecuteListener.onPostExecute();
			}

			if (result[0].equals("success")) {
				mResponseListener.onResponseSuccess(result[1]);
			} else if (result[0].equals("error")) {
				mResponseListener.onResponseError(result[1]);
			}
		}
	}

	private static class UploadTask extends AsyncTask<Object, Void, String[]> {
		private WeakReference<ProgressDialog> mDialogReference;
		private OnResponseListener mListener;

		private UploadTask(OnResponseListener listener, ProgressDialog progressDialog) {
			mListener = listener;
			mDialogReference = new WeakReference<ProgressDialog>(progressDialog);
		}

		@Override
		protected String[] doInBackground(Object... params) {
			HttpURLConnection connection     = null;
			// May be null, which sends a file part with an empty filename and no content.
			InputStream file                 = (InputStream)params[4];
			DataOutputStream outputStream    = null;
			BufferedReader reader            = null;
			StringBuilder builder            = new StringBuilder();
			String[] result                  = new String[2];

			// multipart body: one part per form field, then the file part header
			if (params[6] != null) {
				@SuppressWarnings("unchecked")
				ArrayList<Pair<String, String>> paramsList = (ArrayList<Pair<String, String>>)params[6];

				for (int i=0; i<paramsList.size(); i++) {
					builder.append("--").append("----JJAndroidBoundary").append("\r\n");
					builder.append("Content-Disposition: form-data; name=\"").append(paramsList.get(i).first).append("\"").append("\r\n");
					builder.append("\r\n");
					// For the field ("user","bob") this emits
					// "------JJAndroidBoundary\r\nContent-Disposition: form-data;
					// name=\"user\"\r\n\r\nbob\r\n"; names and values are inserted without
					// escaping.
					builder.append(paramsList.get(i).second).append("\r\n");
				}
			}

			builder.append("--").append("----JJAndroidBoundary").append("\r\n");
			builder.append("Content-Disposition: form-data; name=\"").append(params[1]).append('"');
			builder.append("; filename=\"").append(file == null ? "" : (String)params[2]).append("\"").append("\r\n");
			// With no stream, the part is labelled application/octet-stream whatever MIME type was
			// passed.
			builder.append("Content-Type: ").append(file == null ? "application/octet-stream" : (String)params[3]).append("\r\n");
			builder.append("\r\n");

			result[0] = "success";

			try {
				connection = (HttpURLConnection)new URL((String)params[0]).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// The header carries the boundary without the leading "--" that each delimiter
				// line in the body adds.
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "----JJAndroidBoundary");

				outputStream = new DataOutputStream(connection.getOutputStream());

				// The text headers are encoded with the caller's charset; an unknown charset name
				// throws and becomes an error result.
				outputStream.write(builder.toString().getBytes((String)params[5]));

				if (file != null) {
					int len;
					byte[] buff = new byte[BUFFER_SIZE];
					// File bytes are copied raw, unencoded, directly after the part headers.
					while ((len = file.read(buff, 0, buff.length)) > 0) {
						outputStream.write(buff, 0, len);
					}
				}

				// These writes emit "\r\n------JJAndroidBoundary--", which ends the file part and
				// marks the end of the multipart body.
				outputStream.writeBytes("\r\n");
				outputStream.writeBytes("--");
				outputStream.writeBytes("----JJAndroidBoundary");
				outputStream.writeBytes("--");
				outputStream.flush();

				// Unlike HttpRequestTask, the response is decoded with the platform default
				// charset.
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				builder.setLength(0);
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				result[1] = builder.toString();
			} catch (Exception e) {
				e.printStackTrace();
				result[0] = "error";
				result[1] = e.getMessage();
			} finally {
				close(reader);
				close(outputStream);
				// The task closes the caller's stream whether the upload succeeds or fails, so the
				// caller must not reuse it afterwards.
				close(file);
				if (connection != null) {
					connection.disconnect();
				}
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialog progressDialog = mDialogReference.get();
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			ProgressDialog progressDialog = mDialogReference.get();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// As in the other tasks, exactly one of the two callbacks runs, after the dialog is
			// dismissed.
			if (result[0].equals("success")) {
				mListener.onResponseSuccess(result[1]);
			} else if (result[0].equals("error")) {
				mListener.onResponseError(result[1]);
			}
		}
	}
}
