/*
 * Robolectric tests that run inline Atom/OPDS XML through the same parse call the catalog screen
 * uses, then read titles, links, authors, Dublin Core fields and prices back from the feed and its
 * entries. Further tests round-trip a parsed entry, with its source element, through an Android
 * Parcel. They also check that bad documents raise ParseException and still close the input
 * stream, and they pin how DcDate turns date text into display strings.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Generator;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Link;
import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Source;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.XmlParser;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.DcEntry;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.TextUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpdsFeedParsingTest {

	/**
	 * Prolog and opening feed tag shared by the well-formed documents. It binds the default Atom
	 * namespace plus the dc, dcterms and opds prefixes that the entry elements use, so each body
	 * appended to it only needs its own closing feed tag.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
			+ " xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:opds=\"http://opds-spec.org/\">";

	/** Parses as OpdsCatalogActivity.parseCatalog does. */
	private static OpdsFeed<OpdsEntry> parse(String xml) throws IOException, ParseException {
		// The handler fills this same feed object while parsing, so the feed is returned as it
		// stands once parse finishes.
		OpdsFeed<OpdsEntry> feed = new OpdsFeed<OpdsEntry>(OpdsEntry.class);
		// The bytes are encoded as UTF-8 to match the declared encoding. The last two arguments
		// give the namespace and local name the root element must have.
		new XmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), feed.getHandler(),
				"http://www.w3.org/2005/Atom", "feed");
		return feed;
	}

	@Test
	public void acquisitionFeedGivesBooksWithLinksAndPrice() throws Exception {
		// The body mixes in decoys: a non-Atom search link listed before the Atom one, markup
		// inside an xhtml summary, a category with only a term, and a foreign-namespace element
		// with a nested child that must not disturb the entry.
		OpdsFeed<OpdsEntry> feed = parse(HEAD
				+ "<title>New Books</title>"
				+ "<link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"http://h/os.xml\"/>"
				+ "<link rel=\"search\" type=\"application/atom+xml\" href=\"http://h/search?q={searchTerms}\"/>"
				+ "<link rel=\"next\" type=\"application/atom+xml\" href=\"http://h/new?page=2\"/>"
				+ "<entry><id>urn:book:1</id><title>The Small Garden</title>"
				+ "<author><name>Ellen Marsh</name></author><author><name>Tom Reed</name></author>"
				+ "<summary type=\"xhtml\">Four <b>short</b> essays.</summary>"
				+ "<category term=\"gardening\" label=\"Gardening\"/><category term=\"essays\"/>"
				+ "<dc:publisher>Hollow Lane Press</dc:publisher><dcterms:issued>2011-03-01</dcterms:issued>"
				+ "<dc:language>en</dc:language>"
				+ "<link type=\"application/epub+zip\" href=\"http://h/b1.epub\"/>"
				+ "<link rel=\"http://opds-spec.org/acquisition/buy\" type=\"text/html\" href=\"http://h/buy/1\">"
				+ "<opds:price currencycode=\"USD\">1.99</opds:price></link>"
				+ "<link rel=\"http://opds-spec.org/cover\" type=\"image/png\" href=\"http://h/c1.png\"/>"
				+ "<link rel=\"http://opds-spec.org/thumbnail\" type=\"image/png\" href=\"http://h/t1.png\"/>"
				+ "<unknown xmlns=\"urn:other\"><deep>skipped</deep></unknown>"
				+ "</entry></feed>");

		assertEquals("New Books", feed.getTitle().getText());
		// Only the Atom-typed search link counts, even when another comes first.
		assertEquals("http://h/search?q={searchTerms}", feed.getSearchHref());
		assertTrue(feed.hasNext());
		assertEquals("http://h/new?page=2", feed.getNextHref());

		assertEquals(1, feed.getEntries().size());
		OpdsEntry e = feed.getEntries().getFirst();
		assertEquals("urn:book:1", e.getId().toString());
		assertEquals("The Small Garden", e.getTitle().getText());
		// The two author elements come back in document order and are joined with a comma and
		// space.
		assertEquals("Ellen Marsh, Tom Reed", TextUtilities.listToCommaSeparatedStrings(e.getAuthors()));
		assertEquals("Four <b>short</b> essays.", e.getSummary().getText());
		// The first category shows its label; the second has none and falls back to its term,
		// giving "Gardening, essays".
		assertEquals("Gardening, essays", TextUtilities.listToCommaSeparatedStrings(e.getCategories()));
		assertEquals("Hollow Lane Press", e.getDcPublishers().getFirst());
		// Issued text 2011-03-01 becomes the short month form Mar 1, 2011.
		assertEquals("Mar 1, 2011", e.getDcIssued().getFirst().toUiString());
		assertEquals("English", e.getDcLanguages().getFirst().toUiString());

		// The EPUB link carries no rel, so it is found by its media type alone.
		assertEquals("http://h/b1.epub", e.getEpubLinkHref());
		assertEquals("http://h/c1.png", e.getCoverLinkHref());
		assertEquals("http://h/t1.png", e.getThumbnailLinkHref());
		Link buy = e.getAcquisitionBuyLink();
		assertEquals("http://h/buy/1", buy.getHref());
		// The price lives on the link's opds:price child. getAcquisitionBuyLink is typed as Link,
		// so it is cast to reach getPrice, which renders 1.99 with currency USD as $1.99.
		assertEquals("$1.99", ((OpdsLink) buy).getPrice());
	}

	@Test
	public void navigationFeedGivesCatalogEntries() throws Exception {
		// Navigation feed: entries point to further Atom feeds instead of books, and the second
		// link's type carries a profile parameter.
		OpdsFeed<OpdsEntry> feed = parse(HEAD + "<title>Catalog</title>"
				+ "<entry><title>New</title><link type=\"application/atom+xml\" href=\"http://h/new\"/></entry>"
				+ "<entry><title>Popular</title><content type=\"text\">Most read</content>"
				+ "<link type=\"application/atom+xml;profile=opds-catalog\" href=\"http://h/popular\"/></entry>"
				+ "</feed>");

		// With no next or search link in the feed, hasNext is false and both hrefs come back null.
		assertFalse(feed.hasNext());
		assertNull(feed.getNextHref());
		assertNull(feed.getSearchHref());
		assertEquals(2, feed.getEntries().size());
		OpdsEntry nav = feed.getEntries().getFirst();
		// What OpdsCatalogActivity.setAdapter looks at to pick the catalog list.
		assertFalse(nav.hasEpubLink() || nav.hasCoverLink());
		assertEquals("http://h/new", nav.getLinkHrefFromType("application/atom+xml"));
		// Read straight from the link list, so this checks only that the link with a parameterised
		// type was kept.
		assertEquals("http://h/popular", feed.getEntries().get(1).getLinks().getFirst().getHref());
		assertEquals("Most read", feed.getEntries().get(1).getContent().getText());
	}

	@Test
	public void entryWithItsSourceComesBackFromAParcel() throws Exception {
		// Only the first entry is kept. Its source element has its own id, title and author, plus
		// a generator with uri and version attributes.
		OpdsEntry e = parse(HEAD + "<entry><id>urn:book:1</id><title>The Small Garden</title>"
				+ "<author><name>Ellen Marsh</name></author><summary>Four essays.</summary>"
				+ "<link rel=\"http://opds-spec.org/cover\" type=\"image/png\" href=\"http://h/c1.png\"/>"
				+ "<source><id>urn:feed:1</id><title>Garden Feed</title><author><name>Tom Reed</name></author>"
				+ "<generator uri=\"http://h/gen\" version=\"2.1\">Feed Maker</generator></source>"
				+ "</entry></feed>").getEntries().getFirst();
		// Written and read as the catalog's saved state hands on its detail entry.
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(e, 0);
		// The position must be rewound to zero before reading, because writing leaves it at the
		// end of the data.
		parcel.setDataPosition(0);
		OpdsEntry copy = parcel.readParcelable(OpdsEntry.class.getClassLoader());
		parcel.recycle();

		assertEquals("urn:book:1", copy.getId().toString());
		assertEquals("The Small Garden", copy.getTitle().getText());
		assertEquals("Ellen Marsh", copy.getAuthors().getFirst().getName());
		assertEquals("Four essays.", copy.getSummary().getText());
		assertEquals("http://h/c1.png", copy.getLinkHref("http://opds-spec.org/cover"));
		Source source = copy.getSource();
		assertEquals("urn:feed:1", source.getId().toString());
		assertEquals("Garden Feed", source.getTitle().getText());
		assertEquals("Tom Reed", source.getAuthors().getFirst().getName());
		Generator generator = source.getGenerator();
		// The three generator fields are joined with spaces so that one assertion covers text, uri
		// and version.
		assertEquals("Feed Maker http://h/gen 2.1", generator.getText() + " " + generator.getUri() + " " + generator.getVersion());
	}

	@Test
	public void wrongRootOrMalformedXmlIsParseExceptionAndStreamIsClosed() throws Exception {
		// Four failures: a root element other than feed, a feed outside the Atom namespace,
		// mismatched tags, and a link whose length attribute is not a number.
		String[] bad = {
				"<?xml version=\"1.0\"?><rss version=\"2.0\"><channel/></rss>",
				"<?xml version=\"1.0\"?><feed><title>No namespace</title></feed>",
				HEAD + "<title>Broken</entry></feed>",
				HEAD + "<entry><link href=\"http://h/x\" length=\"big\"/></entry></feed>",
		};
		for (String xml : bad) {
			// A one-element array lets the anonymous stream below record the close, since it can
			// only capture effectively final locals.
			final boolean[] closed = new boolean[1];
			ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8")) {
				@Override
				public void close() throws IOException {
					closed[0] = true;
				}
			};
			try {
				// The parser is called directly rather than through parse, so the watched stream
				// is the one it reads.
				new XmlParser().parse(in, new OpdsFeed<OpdsEntry>(OpdsEntry.class).getHandler(),
						"http://www.w3.org/2005/Atom", "feed");
				fail("no ParseException for " + xml);
			} catch (ParseException expected) {
				// expected
			}
			assertTrue("stream not closed for " + xml, closed[0]);
		}
	}

	@Test
	public void dcDatesShowTheDayWrittenOrTheRawText() {
		// Both a plain date and a UTC timestamp show as the short month form of the date as
		// written.
		assertEquals("May 1, 2010", new DcEntry.DcDate("2010-05-01").toUiString());
		assertEquals("May 1, 2010", new DcEntry.DcDate("2010-05-01T12:30:00Z").toUiString());
		// Late evening west of UTC is already the next day in UTC: the written day is shown.
		assertEquals("May 1, 2010", new DcEntry.DcDate("2010-05-01T23:30:00.5-05:00").toUiString());
		// Text that is not a date comes back unchanged, as does 2010-13-01, whose month 13 does
		// not exist; null text gives null.
		assertEquals("Spring 2010", new DcEntry.DcDate("Spring 2010").toUiString());
		assertEquals("2010-13-01", new DcEntry.DcDate("2010-13-01").toUiString());
		assertNull(new DcEntry.DcDate(null).toUiString());
	}
}
