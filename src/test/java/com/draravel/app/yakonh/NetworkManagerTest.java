/*
 * Runs NetworkManager's request, download, downloadWithNio and upload against a JDK HttpServer on
 * a free loopback port, and checks what reaches the server and what the listeners report. The
 * server answers /file with a fixed 20000-byte body. Every other path gets an echo of the request
 * method, raw query and body, with status 500 only for /fail. Both listeners write one string into
 * mResult. await runs the main looper until that string is set and then clears it, so each call
 * must be awaited before the next one starts.
 */
package com.draravel.app.yakonh;

import static com.draravel.app.yakonh.TestSupport.idleUntil;
import static org.junit.Assert.*;

import android.util.Pair;

import com.draravel.app.yakonh.network.NetworkManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

// NetworkManager against a local server that sends no Content-Length (chunked answers)
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards; the download targets
	 * are written there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final byte[] mFile = new byte[20000];
	private HttpServer mServer;
	private String mUrl;
	/**
	 * A one-element array, so the anonymous listeners can assign it. null means no answer has
	 * arrived yet.
	 */
	private final String[] mResult = new String[1];

	private final NetworkManager.OnResponseListener mResponse = new NetworkManager.OnResponseListener() {
		public void onResponseSuccess(String response) { mResult[0] = "ok " + response; }
		public void onResponseError(String error) { mResult[0] = "error " + error; }
	};

	private final NetworkManager.OnDownloadListener mDownload = new NetworkManager.OnDownloadListener() {
		public void onDownloadSuccess(String path) { mResult[0] = "ok " + path; }
		public void onDownloadError(String error) { mResult[0] = "error " + error; }
	};

	@Before
	public void setUp() throws Exception {
		// The body is all 'x' with a 'y' at the last index, so a download that loses or truncates
		// its tail fails the byte comparison.
		Arrays.fill(mFile, (byte) 'x');
		mFile[19999] = 'y';
		// Port 0 lets the OS pick a free port. The real port is read back into mUrl after start.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Echoes the request as method, raw query and body, separated by spaces. A POST
			// without a query gives "POST null ...", since getRawQuery returns null. A GET with no
			// body ends in a trailing space.
			byte[] body = path.equals("/file") ? mFile : (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// A response length of 0 makes the JDK server send the body chunked, with no
			// Content-Length, so NetworkManager must read until the stream ends.
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * Polls for at most 10 seconds through idleUntil. It then resets mResult so that the next
	 * await waits for a fresh answer.
	 */
	private String await() {
		idleUntil(() -> mResult[0] != null);
		String result = mResult[0];
		mResult[0] = null;
		return result;
	}

	private static ArrayList<Pair<String, String>> params() {
		ArrayList<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<>("a", "1"));
		// A Korean value containing a space checks the encoding: the query is expected as UTF-8
		// percent escapes with '+' for the space, a=1&b=%ED%95%9C+%EA%B8%80.
		params.add(new Pair<>("b", "한 글"));
		return params;
	}

	@Test
	public void requestSendsParametersByMethodAndReportsErrors() {
		// The lowercase "get" is expected to be sent as GET with the parameters in the query
		// string. POST is expected to move them into the body, leaving the query null.
		NetworkManager.request(mUrl + "/echo", "get", params(), mResponse, null);
		assertEquals("ok GET a=1&b=%ED%95%9C+%EA%B8%80 ", await());
		NetworkManager.request(mUrl + "/echo", "POST", params(), mResponse, null);
		assertEquals("ok POST null a=1&b=%ED%95%9C+%EA%B8%80", await());
		// A 500 status is expected to reach onResponseError, not onResponseSuccess.
		NetworkManager.request(mUrl + "/fail", "GET", null, mResponse, null);
		assertTrue(await().startsWith("error "));
	}

	@Test
	public void downloadsWriteTheWholeFile() throws Exception {
		File plain = new File(folder.getRoot(), "plain");
		// Both download variants are checked for the listener reporting the target path and for
		// the file matching all 20000 bytes sent.
		NetworkManager.download(mUrl + "/file", plain.getPath(), mDownload, null);
		assertEquals("ok " + plain.getPath(), await());
		assertArrayEquals(mFile, Files.readAllBytes(plain.toPath()));

		File nio = new File(folder.getRoot(), "nio");
		NetworkManager.downloadWithNio(mUrl + "/file", nio.getPath(), mDownload, null);
		assertEquals("ok " + nio.getPath(), await());
		assertArrayEquals(mFile, Files.readAllBytes(nio.toPath()));
	}

	@Test
	public void uploadSendsFieldsAndTheFileAsMultipart() {
		NetworkManager.upload(mUrl + "/upload", "photo", "a.txt", "text/plain",
				new ByteArrayInputStream("file body".getBytes(StandardCharsets.UTF_8)), params(), mResponse, null);
		// The expected multipart body with every CRLF removed. Each text field, and then the file
		// part, opens with the ------JJAndroidBoundary line, and the closing boundary ends with
		// "--". Field values go out as raw UTF-8, not percent-encoded.
		assertEquals("ok POST null ------JJAndroidBoundary"
				+ "Content-Disposition: form-data; name=\"a\"1------JJAndroidBoundaryContent-Disposition: form-data; name=\"b\"한 글"
				+ "------JJAndroidBoundaryContent-Disposition: form-data; name=\"photo\"; filename=\"a.txt\"Content-Type: text/plain"
				+ "file body------JJAndroidBoundary--", await().replace("\r\n", ""));
	}
}
