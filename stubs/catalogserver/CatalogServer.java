package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * A stand-in for the OPDS catalog server the app's "Get more" menu opens (root_catalog_uri), which
 * cannot be had here. It serves, from a folder of real .epub files read at start, the Atom feeds
 * the catalog screens read: a navigation root, paged acquisition feeds (all books, one per subject),
 * search over titles and authors, the books themselves, their covers, a buy page for books whose
 * OPF carries <meta name="price" content="4.99 USD"/>, and Basic authentication on the paths it is
 * told to protect (401 with WWW-Authenticate and X-OPDS-Register). Loopback only.
 *
 * java -cp target/classes [-Dcatalogserver.user=U -Dcatalogserver.password=P -Dcatalogserver.pageSize=N]
 *     catalogserver.CatalogServer [port (8080)] [folder (books)] [protected-path ...]
 */
public class CatalogServer {

	private static final String DC = "http://purl.org/dc/elements/1.1/";
	private static final String OPDS = "http://opds-spec.org/";
	private static final String ATOM_TYPE = "application/atom+xml";

	private final int mPort;
	private final File mFolder;
	private final String[] mProtectedPaths;
	private String mUser = "user";
	private String mPassword = "password";
	private int mPageSize = 2;
	private HttpServer mServer;
	private List<Book> mBooks;

	/** What the server shows of one .epub file. */
	private static class Book {
		File file;
		String id, title, publisher, date, language, description, cover, coverType, price, currency;
		List<String> creators = new ArrayList<String>();
		List<String> subjects = new ArrayList<String>();
	}

	/** Port 0 takes any free port; protected paths are prefixes of request paths, the root is never protected. */
	public CatalogServer(int port, File folder, String... protectedPaths) {
		mPort = port;
		mFolder = folder;
		mProtectedPaths = protectedPaths;
	}

	public void setCredentials(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}

	public void start() throws IOException {
		mBooks = readBooks(mFolder);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getRootUri() {
		return "http://localhost:" + getPort() + "/";
	}

	public static void main(String[] args) throws IOException {
		CatalogServer server = new CatalogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "books"),
				args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0]);
		server.setCredentials(System.getProperty("catalogserver.user", "user"),
				System.getProperty("catalogserver.password", "password"));
		server.setPageSize(Integer.getInteger("catalogserver.pageSize", 2));
		server.start();
		System.out.println(server.mBooks.size() + " books from " + server.mFolder + " at " + server.getRootUri());
	}

	// Reading the books

	private static List<Book> readBooks(File folder) {
		List<Book> books = new ArrayList<Book>();
		File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".epub"));
		if (files == null) {
			return books;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				books.add(readBook(file));
			} catch (Exception e) {
				System.err.println("Skipping " + file + ": " + e);
			}
		}
		return books;
	}

	private static Book readBook(File file) throws Exception {
		Book book = new Book();
		book.file = file;
		try (ZipFile zip = new ZipFile(file)) {
			Element rootfile = (Element) parse(zip, "META-INF/container.xml").getElementsByTagNameNS("*", "rootfile").item(0);
			String opfPath = rootfile.getAttribute("full-path");
			Document opf = parse(zip, opfPath);
			book.title = dc(opf, "title") != null ? dc(opf, "title") : file.getName();
			book.publisher = dc(opf, "publisher");
			book.date = dc(opf, "date");
			book.language = dc(opf, "language");
			book.description = dc(opf, "description");
			book.id = dc(opf, "identifier");
			if (book.id == null) {
				book.id = "urn:catalogserver:" + file.getName();
			}
			NodeList list = opf.getElementsByTagNameNS(DC, "creator");
			for (int i = 0; i < list.getLength(); i++) {
				book.creators.add(list.item(i).getTextContent().trim());
			}
			list = opf.getElementsByTagNameNS(DC, "subject");
			for (int i = 0; i < list.getLength(); i++) {
				book.subjects.add(list.item(i).getTextContent().trim());
			}
			String coverId = null;
			list = opf.getElementsByTagNameNS("*", "meta");
			for (int i = 0; i < list.getLength(); i++) {
				Element meta = (Element) list.item(i);
				if ("cover".equals(meta.getAttribute("name"))) {
					coverId = meta.getAttribute("content");
				} else if ("price".equals(meta.getAttribute("name"))) {
					String[] price = meta.getAttribute("content").trim().split("\\s+");
					book.price = price[0];
					book.currency = price.length > 1 ? price[1] : null;
				}
			}
			// The item the cover meta names, or else the first image whose id or href says cover
			Element cover = null;
			list = opf.getElementsByTagNameNS("*", "item");
			for (int i = 0; i < list.getLength(); i++) {
				Element item = (Element) list.item(i);
				String id = item.getAttribute("id");
				String key = (id + " " + item.getAttribute("href") + " " + item.getAttribute("properties")).toLowerCase(Locale.ROOT);
				if (id.equals(coverId)) {
					cover = item;
					break;
				} else if (cover == null && key.contains("cover") && item.getAttribute("media-type").startsWith("image/")) {
					cover = item;
				}
			}
			if (cover != null) {
				book.cover = URI.create(opfPath).resolve(cover.getAttribute("href")).getPath();
				book.coverType = cover.getAttribute("media-type");
			}
		}
		return book;
	}

	private static Document parse(ZipFile zip, String name) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
			return factory.newDocumentBuilder().parse(in);
		}
	}

	private static String dc(Document opf, String name) {
		NodeList list = opf.getElementsByTagNameNS(DC, name);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
	}

	// Answering requests

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + getPort());
			if (isProtected(path) && !isAuthorized(exchange)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Catalog\"");
				exchange.getResponseHeaders().set("X-OPDS-Register", base + "/register");
				send(exchange, 401, "text/plain", "Unauthorized");
				return;
			}
			String query = exchange.getRequestURI().getRawQuery();
			int page = intParam(query, "page");
			if (path.equals("/")) {
				send(exchange, 200, ATOM_TYPE, rootFeed(base));
			} else if (path.equals("/books")) {
				send(exchange, 200, ATOM_TYPE, bookFeed(base, "/books?", "All books", mBooks, page));
			} else if (path.startsWith("/subject/")) {
				String subject = decode(path.substring("/subject/".length()));
				List<Book> books = new ArrayList<Book>();
				for (Book book : mBooks) {
					if (book.subjects.contains(subject)) {
						books.add(book);
					}
				}
				send(exchange, 200, ATOM_TYPE, bookFeed(base, path + "?", subject, books, page));
			} else if (path.equals("/search")) {
				String terms = param(query, "q");
				List<Book> books = new ArrayList<Book>();
				for (Book book : mBooks) {
					if (matches(book, terms)) {
						books.add(book);
					}
				}
				send(exchange, 200, ATOM_TYPE, bookFeed(base, "/search?q=" + encode(terms) + "&", "Search: " + terms, books, page));
			} else if (path.startsWith("/book/") && path.endsWith(".epub") && book(path, ".epub") != null) {
				File file = book(path, ".epub").file;
				exchange.getResponseHeaders().set("Content-Type", "application/epub+zip");
				exchange.sendResponseHeaders(200, file.length());
				try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
					in.transferTo(out);
				}
			} else if (path.startsWith("/cover/") && book(path, "") != null && book(path, "").cover != null) {
				Book book = book(path, "");
				try (ZipFile zip = new ZipFile(book.file)) {
					ZipEntry entry = zip.getEntry(book.cover);
					try (InputStream in = zip.getInputStream(entry)) {
						send(exchange, 200, book.coverType, in.readAllBytes());
					}
				}
			} else if (path.startsWith("/buy/") && book(path, "") != null && book(path, "").price != null) {
				Book book = book(path, "");
				send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Buy</title></head><body><h1>"
						+ esc(book.title) + "</h1><p>Price: " + esc(book.price + " " + (book.currency != null ? book.currency : ""))
						+ "</p><p>Payment is not taken by this catalog.</p></body></html>");
			} else if (path.equals("/register")) {
				send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Register</title></head><body>"
						+ "<h1>Register</h1><p>Accounts for this catalog are given by its keeper.</p></body></html>");
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} finally {
			exchange.close();
		}
	}

	private boolean isProtected(String path) {
		for (String prefix : mProtectedPaths) {
			if (path.startsWith(prefix) && !path.equals("/") && !path.equals("/register")) {
				return true;
			}
		}
		return false;
	}

	private boolean isAuthorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		try {
			String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			return given.equals(mUser + ":" + mPassword);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The book numbered by the last path segment, e.g. /book/3.epub or /cover/3; null if none. */
	private Book book(String path, String suffix) {
		String n = path.substring(path.lastIndexOf('/') + 1, path.length() - suffix.length());
		try {
			int i = Integer.parseInt(n);
			return i >= 0 && i < mBooks.size() ? mBooks.get(i) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean matches(Book book, String terms) {
		String text = (book.title + " " + String.join(" ", book.creators)).toLowerCase(Locale.ROOT);
		for (String term : terms.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
			if (!text.contains(term)) {
				return false;
			}
		}
		return true;
	}

	// Feeds

	private String rootFeed(String base) {
		StringBuilder xml = feedStart(base, "/", "Catalog of " + mFolder.getName(), mBooks);
		navEntry(xml, base, "/books", "All books", mBooks);
		TreeSet<String> subjects = new TreeSet<String>();
		for (Book book : mBooks) {
			subjects.addAll(book.subjects);
		}
		for (String subject : subjects) {
			List<Book> books = new ArrayList<Book>();
			for (Book book : mBooks) {
				if (book.subjects.contains(subject)) {
					books.add(book);
				}
			}
			navEntry(xml, base, "/subject/" + encode(subject).replace("+", "%20"), subject, books);
		}
		return xml.append("</feed>\n").toString();
	}

	/** A navigation entry; a protected feed (all books, a subject) is listed like the others. */
	private void navEntry(StringBuilder xml, String base, String path, String title, List<Book> books) {
		xml.append("<entry>\n<id>").append(esc(base + path)).append("</id>\n<title>").append(esc(title))
				.append("</title>\n<updated>").append(updated(books)).append("</updated>\n");
		xml.append("<content type=\"text\">").append(books.size()).append(books.size() == 1 ? " book" : " books").append("</content>\n");
		xml.append("<link type=\"" + ATOM_TYPE + "\" href=\"").append(esc(base + path)).append("\"/>\n</entry>\n");
	}

	/** One page of an acquisition feed; pageHref is the feed's path ending in "?" or "&". */
	private String bookFeed(String base, String pageHref, String title, List<Book> books, int page) {
		StringBuilder xml = feedStart(base, pageHref + "page=" + page, title, books);
		int end = Math.min(books.size(), (page + 1) * mPageSize);
		if (end < books.size()) {
			xml.append("<link rel=\"next\" type=\"" + ATOM_TYPE + "\" href=\"").append(esc(base + pageHref + "page=" + (page + 1))).append("\"/>\n");
		}
		for (int i = Math.max(page, 0) * mPageSize; i < end; i++) {
			Book book = books.get(i);
			String n = String.valueOf(mBooks.indexOf(book));
			xml.append("<entry>\n<id>").append(esc(book.id)).append("</id>\n<title>").append(esc(book.title))
					.append("</title>\n<updated>").append(updated(List.of(book))).append("</updated>\n");
			for (String creator : book.creators) {
				xml.append("<author><name>").append(esc(creator)).append("</name></author>\n");
			}
			element(xml, "summary type=\"text\"", "summary", book.description);
			element(xml, "dc:publisher", "dc:publisher", book.publisher);
			element(xml, "dcterms:issued", "dcterms:issued", book.date);
			element(xml, "dc:language", "dc:language", book.language);
			for (String subject : book.subjects) {
				element(xml, "dc:subject", "dc:subject", subject);
			}
			xml.append("<link rel=\"" + OPDS + "acquisition\" type=\"application/epub+zip\" href=\"")
					.append(esc(base + "/book/" + n + ".epub")).append("\"/>\n");
			if (book.cover != null) {
				xml.append("<link rel=\"" + OPDS + "cover\" type=\"").append(esc(book.coverType)).append("\" href=\"")
						.append(esc(base + "/cover/" + n)).append("\"/>\n");
				xml.append("<link rel=\"" + OPDS + "thumbnail\" type=\"").append(esc(book.coverType)).append("\" href=\"")
						.append(esc(base + "/cover/" + n)).append("\"/>\n");
			}
			if (book.price != null) {
				xml.append("<link rel=\"" + OPDS + "acquisition/buy\" type=\"text/html\" href=\"")
						.append(esc(base + "/buy/" + n)).append("\">\n<opds:price");
				if (book.currency != null) {
					xml.append(" currencycode=\"").append(esc(book.currency)).append("\"");
				}
				xml.append(">").append(esc(book.price)).append("</opds:price>\n</link>\n");
			}
			xml.append("</entry>\n");
		}
		return xml.append("</feed>\n").toString();
	}

	private StringBuilder feedStart(String base, String path, String title, List<Book> books) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"" + DC + "\""
				+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:opds=\"" + OPDS + "\">\n");
		xml.append("<id>").append(esc(base + path)).append("</id>\n<title>").append(esc(title))
				.append("</title>\n<updated>").append(updated(books)).append("</updated>\n");
		xml.append("<link rel=\"search\" type=\"" + ATOM_TYPE + "\" href=\"").append(esc(base + "/search?q={searchTerms}")).append("\"/>\n");
		return xml;
	}

	private static void element(StringBuilder xml, String open, String close, String text) {
		if (text != null) {
			xml.append('<').append(open).append('>').append(esc(text)).append("</").append(close).append(">\n");
		}
	}

	/** The newest modification time of the books' files, or of none the epoch. */
	private static String updated(List<Book> books) {
		long time = 0;
		for (Book book : books) {
			time = Math.max(time, book.file.lastModified());
		}
		return Instant.ofEpochMilli(time).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	// Small helpers

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return decode(pair.substring(name.length() + 1));
				}
			}
		}
		return "";
	}

	private static int intParam(String query, String name) {
		try {
			return Integer.parseInt(param(query, name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
