/*
 * Builds an Opf model from the SAX events of an EPUB package document. startDocument creates a
 * fresh Opf in the public mOpf field, which a caller reads once parsing ends. startElement sets a
 * flag for the element now open and creates a temporary model object for it. characters appends
 * text to whichever flagged object is current, and endElement clears the flag and adds the
 * finished object to its list. Manifest items, spine item references and guide references carry
 * all their data in attributes, so startElement builds and stores them whole, while metadata
 * collects in a temporary OpfMetadata that reaches mOpf only when the metadata element closes.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.parser;

import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Opf;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfGuideReference;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfManifestItem;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadata;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadataContributor;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadataCreator;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadataDate;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadataSubject;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadataTitle;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfSpineItemRef;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The branches compare local names only, so a namespace prefix on an element does not change which
 * branch it takes.
 */
public class SaxEpubOpfHandler extends DefaultHandler {

    /**
     * Each flag is true between the start and end tags of its element; characters tests them in a
     * fixed order and writes to the first one set.
     */
    private boolean inMetadata = false;
    private boolean inMetadataTitle = false;
    private boolean inMetadataCreator = false;
    private boolean inMetadataSubject = false;
    private boolean inMetadataDescription = false;
    private boolean inMetadataPublisher = false;
    private boolean inMetadataContributor = false;
    private boolean inMetadataDate = false;
    private boolean inMetadataType = false;
    private boolean inMetadataFormat = false;
    private boolean inMetadataIdentifier = false;
    private boolean inMetadataSource = false;
    private boolean inMetadataLanguage = false;
    private boolean inMetadataRelation = false;
    private boolean inMetadataCoverage = false;
    private boolean inMetadataRights = false;
    /**
     * These section flags gate the child elements: item, itemref and reference are recognised only
     * inside manifest, spine and guide respectively.
     */
    private boolean inManifest = false;
    private boolean inSpine = false;
    private boolean inGuide = false;

    /**
     * Each temporary holds the metadata entry being read; it is replaced at its element's start
     * tag and added to its list at the end tag.
     */
    private OpfMetadataTitle tmpOpfMetadataTitle;
    private OpfMetadataCreator tmpOpfMetadataCreator;
    private OpfMetadataSubject tmpOpfMetadataSubject;
    private OpfMetadataContributor tmpOpfMetadataContributor;
    private OpfMetadataDate tmpOpfMetadataDate;
    /**
     * Holds metadata until the closing metadata tag hands it to mOpf, so mOpf.mMetadata is not set
     * from this document before then.
     */
    private OpfMetadata tmpOpfMetadata;

    /**
     * Result of the parse, replaced by a new Opf at each startDocument.
     */
    public Opf mOpf;

    @Override
    public void startDocument() throws SAXException {
        // Created before any element is seen, because the manifest, spine and guide branches add
        // to its lists directly.
        mOpf = new Opf();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

        // The metadata test comes first and every child test requires inMetadata, so a title or
        // date element outside metadata is ignored.
        if (localName.equals("metadata")) {
            inMetadata = true;
            tmpOpfMetadata = new OpfMetadata();
        } else if (inMetadata && localName.equals("title")) {
            inMetadataTitle = true;
            tmpOpfMetadataTitle = new OpfMetadataTitle();
        } else if (inMetadata && localName.equals("creator")) {
            inMetadataCreator = true;
            tmpOpfMetadataCreator = new OpfMetadataCreator();
            // Attributes.getValue returns null for an absent attribute, so a creator without role
            // or file-as keeps those fields null.
            tmpOpfMetadataCreator.role = attributes.getValue("role");
            tmpOpfMetadataCreator.fileAs = attributes.getValue("file-as");
        } else if (inMetadata && localName.equals("subject")) {
            inMetadataSubject = true;
            tmpOpfMetadataSubject = new OpfMetadataSubject();
        } else if (inMetadata && localName.equals("description")) {
            inMetadataDescription = true;
        } else if (inMetadata && localName.equals("publisher")) {
            inMetadataPublisher = true;
        } else if (inMetadata && localName.equals("contributor")) {
            inMetadataContributor = true;
            tmpOpfMetadataContributor = new OpfMetadataContributor();
            tmpOpfMetadataContributor.role = attributes.getValue("role");
            tmpOpfMetadataContributor.fileAs = attributes.getValue("file-as");
        } else if (inMetadata && localName.equals("date")) {
            inMetadataDate = true;
            tmpOpfMetadataDate = new OpfMetadataDate();
            // A date without an event attribute keeps event null.
            tmpOpfMetadataDate.event = attributes.getValue("event");
        } else if (inMetadata && localName.equals("type")) {
            inMetadataType = true;
        } else if (inMetadata && localName.equals("format")) {
            inMetadataFormat = true;
        } else if (inMetadata && localName.equals("identifier")) {
            // The field holds one string, so only the first identifier (and language) is kept.
            inMetadataIdentifier = tmpOpfMetadata.identifier.length() == 0;
        } else if (inMetadata && localName.equals("source")) {
            inMetadataSource = true;
        } else if (inMetadata && localName.equals("language")) {
            inMetadataLanguage = tmpOpfMetadata.language.length() == 0;
        } else if (inMetadata && localName.equals("relation")) {
            inMetadataRelation = true;
        } else if (inMetadata && localName.equals("coverage")) {
            inMetadataCoverage = true;
        } else if (inMetadata && localName.equals("rights")) {
            inMetadataRights = true;
        } else if (localName.equals("manifest")) {
            inManifest = true;
        } else if (inManifest && localName.equals("item")) {
            // A manifest item needs no end-tag handling: its three fields come from attributes and
            // it is added to the list at once.
            OpfManifestItem opfManifestItem = new OpfManifestItem();
            opfManifestItem.id = attributes.getValue("id");
            opfManifestItem.href = attributes.getValue("href");
            opfManifestItem.mediaType = attributes.getValue("media-type");
            mOpf.mManifest.mManifestItemList.add(opfManifestItem);
        } else if (localName.equals("spine")) {
            inSpine = true;
            // The spine's toc attribute is stored as ncx, and it is null when the spine has none.
            mOpf.mSpine.ncx = attributes.getValue("toc");
        } else if (inSpine && localName.equals("itemref")) {
            OpfSpineItemRef opfSpineItemRef = new OpfSpineItemRef();
            opfSpineItemRef.idref = attributes.getValue("idref");
            // Only an explicit linear attribute changes the default: "no" gives false, any other
            // value such as "yes" gives true, and an absent attribute leaves the OpfSpineItemRef
            // default.
            String linear = attributes.getValue("linear");
            if (linear != null) {
                opfSpineItemRef.linear = !linear.equals("no");
            }
            mOpf.mSpine.mSpineItemRefList.add(opfSpineItemRef);
        } else if (localName.equals("guide")) {
            inGuide = true;
        } else if (inGuide && localName.equals("reference")) {
            // Like manifest items, guide references are complete at their start tag.
            OpfGuideReference opfGuideReference = new OpfGuideReference();
            opfGuideReference.type = attributes.getValue("type");
            opfGuideReference.title = attributes.getValue("title");
            opfGuideReference.href = attributes.getValue("href");
            mOpf.mGuide.mGuideReferenceList.add(opfGuideReference);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A SAX parser may split one element's text across several calls, so every branch appends
        // rather than assigns. Text outside a flagged element, such as indentation between
        // metadata children, matches no branch and is dropped. Whitespace inside an element is
        // kept as delivered, so a title written across lines keeps its newlines.
        if (inMetadata && inMetadataTitle) {
            tmpOpfMetadataTitle.content += new String(ch, start, length);
        } else if (inMetadata && inMetadataCreator) {
            tmpOpfMetadataCreator.content += new String(ch, start, length);
        } else if (inMetadata && inMetadataSubject) {
            tmpOpfMetadataSubject.content += new String(ch, start, length);
        } else if (inMetadata && inMetadataDescription) {
            // Description and most other single-valued fields are appended to, so a second
            // description element is joined onto the first without a separator.
            tmpOpfMetadata.description += new String(ch, start, length);
        } else if (inMetadata && inMetadataPublisher) {
            tmpOpfMetadata.publisher += new String(ch, start, length);
        } else if (inMetadata && inMetadataContributor) {
            tmpOpfMetadataContributor.content += new String(ch, start, length);
        } else if (inMetadata && inMetadataDate) {
            tmpOpfMetadataDate.content += new String(ch, start, length);
        } else if (inMetadata && inMetadataType) {
            tmpOpfMetadata.type += new String(ch, start, length);
        } else if (inMetadata && inMetadataFormat) {
            tmpOpfMetadata.format += new String(ch, start, length);
        } else if (inMetadata && inMetadataIdentifier) {
            tmpOpfMetadata.identifier += new String(ch, start, length);
        } else if (inMetadata && inMetadataSource) {
            tmpOpfMetadata.source += new String(ch, start, length);
        } else if (inMetadata && inMetadataLanguage) {
            tmpOpfMetadata.language += new String(ch, start, length);
        } else if (inMetadata && inMetadataRelation) {
            tmpOpfMetadata.relation += new String(ch, start, length);
        } else if (inMetadata && inMetadataCoverage) {
            tmpOpfMetadata.coverage += new String(ch, start, length);
        } else if (inMetadata && inMetadataRights) {
            tmpOpfMetadata.rights += new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Handing over tmpOpfMetadata at the closing tag makes all the lists and strings collected
        // above appear in mOpf together.
        if (localName.equals("metadata")) {
            inMetadata = false;
            mOpf.mMetadata = tmpOpfMetadata;
        } else if (inMetadata && localName.equals("title")) {
            inMetadataTitle = false;
            // The title is added only here, after all of its text chunks have been appended.
            tmpOpfMetadata.mTitleList.add(tmpOpfMetadataTitle);
        } else if (inMetadata && localName.equals("creator")) {
            inMetadataCreator = false;
            tmpOpfMetadata.mCreatorList.add(tmpOpfMetadataCreator);
        } else if (inMetadata && localName.equals("subject")) {
            inMetadataSubject = false;
            tmpOpfMetadata.mSubjectList.add(tmpOpfMetadataSubject);
        } else if (inMetadata && localName.equals("description")) {
            inMetadataDescription = false;
        } else if (inMetadata && localName.equals("publisher")) {
            inMetadataPublisher = false;
        } else if (inMetadata && localName.equals("contributor")) {
            inMetadataContributor = false;
            tmpOpfMetadata.mContributorList.add(tmpOpfMetadataContributor);
        } else if (inMetadata && localName.equals("date")) {
            inMetadataDate = false;
            tmpOpfMetadata.mDateList.add(tmpOpfMetadataDate);
        } else if (inMetadata && localName.equals("type")) {
            inMetadataType = false;
        } else if (inMetadata && localName.equals("format")) {
            inMetadataFormat = false;
        } else if (inMetadata && localName.equals("identifier")) {
            // Clearing the flag stops appending. For two identifiers "A" then "B", A's text makes
            // identifier "A"; B's start tag finds length 1, leaves the flag false, and B's text is
            // skipped.
            inMetadataIdentifier = false;
        } else if (inMetadata && localName.equals("source")) {
            inMetadataSource = false;
        } else if (inMetadata && localName.equals("language")) {
            inMetadataLanguage = false;
        } else if (inMetadata && localName.equals("relation")) {
            inMetadataRelation = false;
        } else if (inMetadata && localName.equals("coverage")) {
            inMetadataCoverage = false;
        } else if (inMetadata && localName.equals("rights")) {
            inMetadataRights = false;
        } else if (localName.equals("manifest")) {
            inManifest = false;
        } else if (localName.equals("spine")) {
            inSpine = false;
        } else if (localName.equals("guide")) {
            inGuide = false;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing is finished here; mOpf already holds the full result once the last element has
        // closed.
        super.endDocument();

    }
}
