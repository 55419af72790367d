/*
 * Robolectric tests that check the app's EPUB parsing, thumbnail registration and network helpers
 * without a device. The EPUB tests parse the packaged assets the way the reader does, and parse a
 * temporary NCX file with out-of-order play orders. The thumbnail test registers a book by
 * broadcast and reads its cover back through the content provider. The network tests call
 * IOUtilities and UrlHandler against a loopback HttpServer that startServer creates. Its handler
 * records the User-Agent in mUserAgent, and stopServer shuts it down after each test.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.RegisterReceiver;
import com.velsavo.android.oreilly.isbn9781449392277.VelsavoContext;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Ncx;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Opf;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfManifestItem;
import com.velsavo.android.oreilly.isbn9781449392277.epub.parser.EpubUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.ui.CredentialsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookAndNetworkUtilitiesTest {

	/**
	 * Set only by startServer, so it stays null in tests that make no request, and stopServer
	 * skips it.
	 */
	private HttpServer mServer;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it after
	 * the response arrives.
	 */
	private volatile String mUserAgent;

	@After
	public void stopServer() {
		if (mServer != null) {
			// A delay of 0 stops the server at once, so its port is not left open into the next
			// test.
			mServer.stop(0);
		}
	}

	/** Starts a server on 127.0.0.1 (free port) answering every path with status, headers, body. */
	private String startServer(final int status, final String body, final String... headers) throws Exception {
		// Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				try {
					mUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
					// The varargs are name/value pairs, so ("Content-Type",
					// "application/atom+xml") adds one header. With an odd count, headers[i + 1]
					// throws, and the catch below closes the exchange.
					for (int i = 0; i < headers.length; i += 2) {
						ex.getResponseHeaders().add(headers[i], headers[i + 1]);
					}
					byte[] bytes = body.getBytes("UTF-8");
					// The body length is known in advance, so the response is sent with a fixed
					// Content-Length.
					ex.sendResponseHeaders(status, bytes.length);
					OutputStream os = ex.getResponseBody();
					os.write(bytes);
					os.close();
				} catch (Exception e) {
					// Ends the exchange when the reply could not be written, so the client is not
					// left waiting on an open exchange.
					ex.close();
				}
			}
		});
		mServer.start();
		// The handler answers every path, so this path only has to look like a feed URL. The real
		// bound port comes from getAddress().
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/catalog/feed.xml";
	}

	@Test
	public void packagedBookParsesAsTheReaderDoes() throws Exception {
		AssetManager am = RuntimeEnvironment.getApplication().getAssets();
		// Same steps as BookViewActivity's stand-alone branch.
		String opfPath = EpubUtilities.epubParseContainerXml(am, "META-INF/container.xml");
		// Manifest and NCX hrefs are relative to the OPF, so opfDir ("OEBPS") is the base for
		// every later asset path.
		assertEquals("OEBPS/content.opf", opfPath);
		String opfDir = new File(opfPath).getParent();
		Opf opf = EpubUtilities.epubParseOfp(am, opfPath);
		String ncxHref = null;
		for (OpfManifestItem item : opf.mManifest.mManifestItemList) {
			// Takes the item the spine's toc attribute names, or else one whose id is literally
			// "ncx".
			if (item.id.equals(opf.mSpine.ncx) || item.id.equals("ncx")) {
				ncxHref = item.href;
				break;
			}
		}
		Ncx ncx = EpubUtilities.epubParseNcx(am, new File(opfDir, ncxHref).toString());

		List<String> spine = EpubUtilities.buildOpfSpineHrefList(opf);
		assertEquals(Arrays.asList("chapter1.xhtml", "chapter2.xhtml", "chapter3.xhtml", "chapter4.xhtml"), spine);
		assertEquals(Arrays.asList("1. The First Spade", "2. Seeds and Patience", "Watering", "3. Weather",
				"4. The Winter Garden"), EpubUtilities.buildNcxTocLabelList(ncx));
		// Only "Watering" has depth 1, because it is nested under chapter 2's navPoint.
		assertEquals(Arrays.asList(0, 0, 1, 0, 0), EpubUtilities.buildNcxTocDepthList(ncx));
		List<String> contents = EpubUtilities.buildNcxTocContentList(ncx);
		assertEquals("chapter2.xhtml#watering", contents.get(2));
		// Every TOC target is a spine chapter, and every manifest file is in the assets.
		for (String src : contents) {
			// The fragment is stripped before the lookup: "chapter2.xhtml#watering" becomes
			// "chapter2.xhtml".
			assertTrue(src, spine.contains(src.replaceFirst("#.*", "")));
		}
		for (String href : EpubUtilities.buildOpfManifestHrefList(opf)) {
			// AssetManager.open throws when a manifest file is not packaged, which fails the test.
			am.open(new File(opfDir, href).toString()).close();
		}
	}

	@Test
	public void ncxTopLevelIsOrderedByNumericPlayOrderAndNestingGivesDepth() throws Exception {
		File ncxFile = File.createTempFile("toc", ".ncx");
		Writer w = new OutputStreamWriter(new FileOutputStream(ncxFile), "UTF-8");
		w.write("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><head><meta name=\"dtb:depth\" content=\"3\"/></head>"
				+ "<navMap><navPoint id=\"a\" playOrder=\"10\"><navLabel><text>Ten</text></navLabel><content src=\"c10.xhtml\"/></navPoint>"
				+ "<navPoint id=\"b\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"c2.xhtml\"/>"
				+ "<navPoint id=\"c\" playOrder=\"3\"><navLabel><text>Two.1</text></navLabel><content src=\"c2.xhtml#s1\"/>"
				+ "<navPoint id=\"d\" playOrder=\"4\"><navLabel><text>Two.1.1</text></navLabel><content src=\"c2.xhtml#s2\"/>"
				+ "</navPoint></navPoint></navPoint></navMap></ncx>");
		w.close();
		Ncx ncx = EpubUtilities.epubParseNcx(ncxFile);
		// The file can be deleted at once because the parsed Ncx no longer needs it.
		ncxFile.delete();
		// Play order must compare as numbers: 2 before 10. As strings, "10" sorts first and "Ten"
		// would lead. Nested points follow their parent.
		assertEquals(Arrays.asList("Two", "Two.1", "Two.1.1", "Ten"), EpubUtilities.buildNcxTocLabelList(ncx));
		// Depth counts navPoint nesting: b is 0, c is 1, d is 2, and a is 0 again.
		assertEquals(Arrays.asList(0, 1, 2, 0), EpubUtilities.buildNcxTocDepthList(ncx));
		assertEquals(Arrays.asList("c2.xhtml", "c2.xhtml#s1", "c2.xhtml#s2", "c10.xhtml"),
				EpubUtilities.buildNcxTocContentList(ncx));
	}

	@Test
	public void registeredThumbnailDataUriReadsBackAsBitmap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(RegisterReceiver.ACTION_REGISTER).putExtra(
				RegisterReceiver.EXTRA_BOOKS_CONTENT_URI, Library.Books.CONTENT_URI.toString()));
		// The broadcast is only delivered when the main looper runs, so this must come before the
		// query.
		ShadowLooper.idleMainLooper();

		Cursor c = app.getContentResolver().query(Library.Books.CONTENT_URI,
				new String[] { Library.Books.TITLE, Library.Books._THUMB_COVER }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(app.getString(R.string.title), c.getString(0));
		String dataUri = c.getString(1);
		c.close();
		assertTrue(dataUri, dataUri.startsWith("data:image/png;base64,"));
		// The whole base64 payload has to stay on one line for the data URI to be read back.
		assertTrue("no line breaks in the data URI", dataUri.indexOf('\n') < 0);

		Bitmap bitmap = IOUtilities.getBitmapFromUrl(dataUri);
		assertNotNull(bitmap);
		// The 300x400 cover shrunk into the thumbnail box (plus its shadow slop).
		assertTrue(bitmap.getWidth() + "x" + bitmap.getHeight(),
				bitmap.getWidth() < 300 && bitmap.getHeight() < 400 && bitmap.getHeight() > bitmap.getWidth());
	}

	@Test
	public void inputStreamFromLocalServer() throws Exception {
		String url = startServer(200, "<feed>hello</feed>", "Content-Type", "application/atom+xml");
		InputStream in = IOUtilities.getInputStreamFromUrl(url);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtilities.copy(in, out);
		// closeStream is called because copy only reads from the stream.
		IOUtilities.closeStream(in);
		assertEquals("<feed>hello</feed>", out.toString("UTF-8"));
		// mUserAgent was recorded by the server handler, so this checks the header the request
		// actually sent.
		assertEquals(VelsavoContext.getInstance().getUserAgent(), mUserAgent);
	}

	@Test
	public void unauthorizedUrlOpensCredentialsWithRegisterUrlAndParams() throws Exception {
		// The 401 carries both a Basic challenge and a register link, which UrlHandler passes on
		// to the credentials screen.
		String url = startServer(401, "denied", "WWW-Authenticate", "Basic realm=\"catalog\"",
				"X-OPDS-Register", "http://127.0.0.1/register");
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle params = new Bundle();
		params.putString("SEARCH", "garden");

		UrlHandler.openUrl(caller, url, params);

		// The started intent is checked for three things: the original URL as its data, the
		// register link, and the caller's search params, so the request can be retried after
		// login.
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(CredentialsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getDataString());
		assertEquals("http://127.0.0.1/register", intent.getStringExtra("REGISTER_URL"));
		assertEquals("garden", intent.getBundleExtra("PARAMS").getString("SEARCH"));

		// The credentials screen takes that intent: its dialog shows the register link.
		Robolectric.buildActivity(CredentialsActivity.class, intent).setup();
		// The register view is looked up in the latest dialog, because CredentialsActivity shows
		// its form in a dialog.
		View register = ShadowDialog.getLatestDialog().findViewById(R.id.credentials_register);
		assertEquals(View.VISIBLE, register.getVisibility());
	}
}
