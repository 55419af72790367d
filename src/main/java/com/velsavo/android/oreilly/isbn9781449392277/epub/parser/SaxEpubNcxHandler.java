/*
 * SAX content handler that turns an NCX document into an Ncx model. Boolean flags track whether
 * head, title, author, label and text elements are open, so characters() knows where text belongs.
 * Open nav points sit in tmpNavPoint at their nesting depth. When a navPoint end tag arrives, that
 * point is attached to its parent one slot up, or to the nav map at depth 0. After parsing, the
 * top-level list is sorted by playOrder.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.parser;

import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Ncx;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.NcxNavPoint;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;

import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxEpubNcxHandler extends DefaultHandler {

	@SuppressWarnings("unused")
	private static final boolean LOCAL_LOGV = false;
	@SuppressWarnings("unused")
	private static final String TAG = "SaxEpubNcxHandler";

	/**
	 * Nav points nested this deep or deeper are not built, but their tags still move
	 * navPointDepth, so the depth stays in step with the document.
	 */
	private static final int MAXNAVPOINTDEPTH = AppConfiguration.getMaxNcxDepth();

	public Ncx mNcx; 
	
	private boolean inHead = false; 
	private boolean inDocTitle = false; 
	private boolean inDocAuthor = false; 
	private boolean inNavLabel = false; 
	private boolean inText = false; 
	
	// Nav points currently open, indexed by nesting depth
	private int navPointDepth = -1; 
	/**
	 * navPointDepth starts at -1 so the first navPoint lands in slot 0. A value of -1 also means
	 * no nav point is open, which gates the content and label text branches.
	 */
	private NcxNavPoint[] tmpNavPoint = new NcxNavPoint[SaxEpubNcxHandler.MAXNAVPOINTDEPTH];
    
	@Override
	public void startDocument() throws SAXException {
		// Creating the model here gives each parse its own Ncx for the top-level list and text
		// fields to fill.
		mNcx = new Ncx();
	}
	
	@Override
    public void startElement(String uri, String localName, 
    		         String name, Attributes attributes) throws SAXException {
		if (localName.equals("head")) {
			inHead = true;
		}
		else if ( (inHead) && (localName.equals("meta")) ) {
			// Only these four dtb names are stored; other meta names are ignored.
			if (attributes.getValue("name").equals("dtb:uid")) {
				mNcx.mHead.uid = attributes.getValue("content");
			}
			else if (attributes.getValue("name").equals("dtb:depth")) {
				mNcx.mHead.depth = attributes.getValue("content");
			}
			else if (attributes.getValue("name").equals("dtb:totalPageCount")) {
				mNcx.mHead.totalPageCount = attributes.getValue("content");
			}
			else if (attributes.getValue("name").equals("dtb:maxPageNumber")) {
				mNcx.mHead.maxPageNumber = attributes.getValue("content");
			}
		}
		else if (localName.equals("docTitle")) {
			inDocTitle = true;
		}
		else if (localName.equals("docAuthor")) {
			inDocAuthor = true;
		}
		else if (localName.equals("navMap")) {
			;
		}
		else if (localName.equals("navPoint")) {
			navPointDepth++;
			if (navPointDepth < MAXNAVPOINTDEPTH) {
				tmpNavPoint[navPointDepth] = new NcxNavPoint();
		    	tmpNavPoint[navPointDepth].classStr = attributes.getValue("class");
		    	tmpNavPoint[navPointDepth].id = attributes.getValue("id");
		    	tmpNavPoint[navPointDepth].playOrder = attributes.getValue("playOrder");
			}
		}
		else if ( (navPointDepth >= 0) && (localName.equals("content")) ) {
			if (navPointDepth < MAXNAVPOINTDEPTH) {
				tmpNavPoint[navPointDepth].mContent.src = attributes.getValue("src");
			}
		}
		else if (localName.equals("navLabel")) {
			inNavLabel = true;
		}
    	else if (localName.equals("text")) {
    		inText = true;
    	}
		else if ( (inHead) && (localName.equals("meta")) ) {
			;
		}
	}
    
    @Override 
    public void characters(char ch[], int start, int length) throws SAXException {
    	if ( (inDocTitle) && (inText) ) {
    		// SAX may split one text node across several characters calls, so the pieces are
    		// appended to a field that starts as an empty string.
    		mNcx.mDocTitle.text += new String(ch, start, length);
    	}
    	else if ( (inDocAuthor) && (inText) ) {
    		mNcx.mDocAuthor.text += new String(ch, start, length);
    	}
		else if ( (navPointDepth >= 0) && (inNavLabel) && (inText) ) {
    		if (navPointDepth < MAXNAVPOINTDEPTH) {
    			tmpNavPoint[navPointDepth].mNavLabel.text += new String(ch, start, length);
    		}
		}		
    }
    
	@Override
    public void endElement(String uri, String localName, String name) throws SAXException {
		if (localName.equals("head")) {
			inHead = false;
		}
		else if (localName.equals("docTitle")) {
			inDocTitle = false;
		}
		else if (localName.equals("docAuthor")) {
			inDocAuthor = false;
		}
		else if (localName.equals("navMap")) {
			;
		}
		else if (localName.equals("navPoint")) {
			if (navPointDepth == 0) {
				// A depth-0 point is added to the nav map only at its end tag, after all its
				// children have been attached.
				mNcx.mNavMap.mNavPointList.add(tmpNavPoint[navPointDepth]); 
			}
			else if ( (navPointDepth > 0) && (navPointDepth < MAXNAVPOINTDEPTH) ) {
				// Adding the point to its parent one slot up builds the tree. The slot is later
				// overwritten by the next sibling's start tag, which is fine because the parent's
				// list already holds the object.
				tmpNavPoint[navPointDepth - 1].mNavPointList.
						add(tmpNavPoint[navPointDepth]);
			}
			navPointDepth--;
		}
		else if (localName.equals("navLabel")) {
			inNavLabel = false;
		}
    	else if (localName.equals("text")) {
    		inText = false;
    	}
    }
	
	@Override
	public void endDocument() throws SAXException {
        // Only the top-level list is sorted, through NcxNavPoint.compareTo; nested lists keep
        // document order. A missing or non-numeric playOrder makes the sort throw
        // NumberFormatException.
        Collections.sort(mNcx.mNavMap.mNavPointList);
	}
    
}
