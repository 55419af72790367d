/*
 * Static helpers that parse EPUB XML files with SAX and flatten the resulting model into lists and
 * maps. Each parse method opens a stream from a File or from an AssetManager path and feeds it to
 * a namespace-aware XMLReader with a dedicated handler. It then closes the stream and returns what
 * the handler collected. No state is kept between calls; every method builds its own parser and
 * result. The three NCX list builders walk nav points in the same depth-first order, so their
 * lists line up index by index.
 */
package com.velsavo.android.oreilly.isbn9781449392277.epub.parser;

import android.content.res.AssetManager;

import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Ncx;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.NcxNavPoint;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Opf;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfManifestItem;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfSpineItemRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EpubUtilities {

	@SuppressWarnings("unused")
	private static final boolean LOCAL_LOGV = false;
	@SuppressWarnings("unused")
	private static final String TAG = "EpubUtility";
	
	// Keeps the parser from resolving external entities of the parsed document.
	private static void disableExternalEntities(XMLReader xr) throws SAXException {
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	
	/**
	 * Takes the unpacked book's root directory and reads META-INF/container.xml below it. Throws
	 * FileNotFoundException if that file is absent. It returns the handler's opfPath as a string.
	 */
	public static String epubParseContainerXml(File dir) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		File containerFile = new File(dir,"META-INF/container.xml");

		FileInputStream file = new FileInputStream (containerFile);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is needed because the handlers compare localName, which a parser
		// without namespace support may leave empty.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// This must run before parse. If the parser does not recognise or support these features,
		// setFeature throws a SAXException subtype and nothing is parsed.
		disableExternalEntities(xr);
		
		SaxEpubContainerXmlHandler myEpubContainerXmlHandler = new SaxEpubContainerXmlHandler();
		xr.setContentHandler(myEpubContainerXmlHandler);
		// The finally block closes the stream even when parse throws, so a malformed file leaves
		// no open handle, while the exception still reaches the caller.
		try {
			xr.parse(new InputSource(file));
		} finally {
			file.close();
		}
		
		// This line is reached only after a successful parse, so opfPath holds whatever the
		// handler gathered from the whole document.
		return myEpubContainerXmlHandler.opfPath.toString();
	}

	/**
	 * Unlike the File overload, path names the container file itself inside the assets, not a
	 * directory, and is opened exactly as given.
	 */
	public static String epubParseContainerXml(AssetManager am, String path) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		InputStream file = am.open(path);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		disableExternalEntities(xr);
		
		SaxEpubContainerXmlHandler myEpubContainerXmlHandler = new SaxEpubContainerXmlHandler();
		xr.setContentHandler(myEpubContainerXmlHandler);
		try {
			xr.parse(new InputSource(file));
		} finally {
			file.close();
		}
		
		return myEpubContainerXmlHandler.opfPath.toString();
	}
	
	/**
	 * Parses the given OPF file into the Opf that SaxEpubOpfHandler builds. The setup and
	 * close-in-finally are the same as for the container methods.
	 */
	public static Opf epubParseOfp(File opfFile) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		FileInputStream file = new FileInputStream (opfFile);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		disableExternalEntities(xr);
		
		SaxEpubOpfHandler myEpubOpfHandler = new SaxEpubOpfHandler();
		xr.setContentHandler(myEpubOpfHandler);
		try {
			xr.parse(new InputSource(file));
		} finally {
			file.close();
		}
		
		return myEpubOpfHandler.mOpf;
	}
	
	/**
	 * Asset variant: opfFile is a path inside the app's assets, opened through AssetManager.
	 */
	public static Opf epubParseOfp(AssetManager am, String opfFile) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		InputStream file = am.open(opfFile);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		disableExternalEntities(xr);
		
		SaxEpubOpfHandler myEpubOpfHandler = new SaxEpubOpfHandler();
		xr.setContentHandler(myEpubOpfHandler);
		try {
			xr.parse(new InputSource(file));
		} finally {
			file.close();
		}
		
		return myEpubOpfHandler.mOpf;
	}	
	
	/**
	 * Parses an NCX file. The returned Ncx already has its top-level nav points sorted by
	 * playOrder, because the handler sorts them in endDocument.
	 */
	public static Ncx epubParseNcx(File ncxFile) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		FileInputStream file = new FileInputStream (ncxFile);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		disableExternalEntities(xr);
		
		SaxEpubNcxHandler myEpubNcxHandler = new SaxEpubNcxHandler();
		xr.setContentHandler(myEpubNcxHandler);
		try {
			xr.parse(new InputSource(file));
		} finally {
			file.close();
		}
		
		return myEpubNcxHandler.mNcx;
	}
	
	/**
	 * Asset variant: ncxFile is a path inside the app's assets, opened through AssetManager.
	 */
	public static Ncx epubParseNcx(AssetManager am, String ncxFile) throws FileNotFoundException, IOException, SAXException, ParserConfigurationException {
		InputStream file = am.open(ncxFile);
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		disableExternalEntities(xr);
		
		SaxEpubNcxHandler myEpubNcxHandler = new SaxEpubNcxHandler();
		xr.setContentHandler(myEpubNcxHandler);
		try {
			xr.parse(new InputSource(file));
		} finally {
			file.close();
		}
		
		return myEpubNcxHandler.mNcx;
	}	
	
	/**
	 * Flattens the nav map into labels in pre-order: each point, then its children, then its next
	 * sibling. For A with children B and C, followed by D, the result is [A, B, C, D]. A null ncx
	 * yields an empty list.
	 */
	public static ArrayList<String> buildNcxTocLabelList(final Ncx ncx) {
		ArrayList<String> list = new ArrayList<String>();

		if (ncx != null) {
			buildNcxTocLabelListIter(ncx.mNavMap.mNavPointList, list);
		}

		return list;
	}

	/**
	 * Recursion depth equals the nesting depth of the table of contents. A null list or null
	 * target ends that branch without adding anything.
	 */
	private static void buildNcxTocLabelListIter(List<NcxNavPoint> navPointList, ArrayList<String> list) {
		if ((navPointList != null) && (list != null)) {
			for (NcxNavPoint navPoint : navPointList) {
				list.add(navPoint.mNavLabel.text);
				buildNcxTocLabelListIter(navPoint.mNavPointList, list);
			}
		}
	}

	/**
	 * Uses the same traversal as the label list, so index i here is the content src of the label
	 * at index i there.
	 */
	public static ArrayList<String> buildNcxTocContentList(final Ncx ncx) {
		ArrayList<String> list = new ArrayList<String>();

		if (ncx != null) {
			buildNcxTocContentListIter(ncx.mNavMap.mNavPointList, list);
		}

		return list;
	}

	private static void buildNcxTocContentListIter(List<NcxNavPoint> navPointList, ArrayList<String> list) {
		if ((navPointList != null) && (list != null)) {
			for (NcxNavPoint navPoint : navPointList) {
				list.add(navPoint.mContent.src);
				buildNcxTocContentListIter(navPoint.mNavPointList, list);
			}
		}
	}

	// The Depth (also referred to as the Level) is the level in the TOC/ Navigation hierarchy:
	// Level 0 is used for top level TOC entries, Level 1 for second level entries, etc.
	public static ArrayList<Integer> buildNcxTocDepthList(final Ncx ncx) {
		// For the A(B, C), D tree above this yields [0, 1, 1, 0], aligned with the label and
		// content lists.
		ArrayList<Integer> list = new ArrayList<Integer>();

		if (ncx != null) {
			buildNcxTocDepthListIter(0, ncx.mNavMap.mNavPointList, list);
		}

		return list;
	}

	private static void buildNcxTocDepthListIter(int currentDepth, List<NcxNavPoint> navPointList, ArrayList<Integer> list) {
		if ((navPointList != null) && (list != null)) {
			for (NcxNavPoint navPoint : navPointList) {
				list.add(Integer.valueOf(currentDepth));
				// Children are one level deeper than their parent, so the depth grows by one per
				// recursion and returns to the caller's value for the next sibling.
				buildNcxTocDepthListIter(currentDepth+1, navPoint.mNavPointList, list);
			}	
		}
	}

	/**
	 * Maps each spine itemref to the href of the manifest item whose id matches, keeping spine
	 * order. Every itemref is considered whatever its linear flag, and a null opf gives an empty
	 * list.
	 */
	public static ArrayList<String> buildOpfSpineHrefList(final Opf opf) {
		ArrayList<String> spineHrefList = new ArrayList<String>();

		if (opf != null) {
			for (OpfSpineItemRef spineItemRef : opf.mSpine.mSpineItemRefList) {
				// This is a linear search per itemref, so the cost is spine size times manifest
				// size. The first matching manifest item wins. An idref with no match adds
				// nothing, so the result can be shorter than the spine and its indexes need not
				// line up with it.
				for (OpfManifestItem manifestItem : opf.mManifest.mManifestItemList) {
					if (spineItemRef.idref.equals(manifestItem.id)) {
						spineHrefList.add(manifestItem.href);
						break;
					}
				}
			}	
		}

		return spineHrefList;
	}

	/**
	 * Returns every manifest href in manifest order with duplicates kept. A null opf gives an
	 * empty list.
	 */
	public static ArrayList<String> buildOpfManifestHrefList(final Opf opf) {
		ArrayList<String> manifestHrefList = new ArrayList<String>();

		if (opf != null) {
			for (OpfManifestItem manifestItem : opf.mManifest.mManifestItemList) {
				manifestHrefList.add(manifestItem.href);
			}	
		}

		return manifestHrefList;
	}
	
	/**
	 * ncx must not be null; unlike the build methods there is no null check. Returns one map per
	 * top-level nav point, each nesting its children under the key navMap, so the tree is mirrored
	 * rather than flattened.
	 */
	public static List<Map<String, Object>> getNcxHashMap(Ncx ncx) {
		List<Map<String, Object>> map = 
				new ArrayList<Map<String, Object>>();
		
		getNcxNavPointHashMap(map, ncx.mNavMap.mNavPointList);

		return map;
	}
	
	private static void getNcxNavPointHashMap(List<Map<String, Object>> map, List<NcxNavPoint> navPointList) {
		// An empty list adds nothing, so a leaf nav point gets an empty list under navMap rather
		// than no entry.
		if (navPointList.size() != 0) {
			for (NcxNavPoint navPoint : navPointList) {
        		Map<String, Object> tmp = 
    					new HashMap<String, Object>();

    			tmp.put("id", navPoint.id);
    			tmp.put("playOrder", navPoint.playOrder);
    			tmp.put("classStr", navPoint.classStr);
    			tmp.put("navLabel", navPoint.mNavLabel.text);
    			tmp.put("content", navPoint.mContent.src);

    			// Recursive call to build the navPointlist: 
    			List<Map<String, Object>> tmpMap = 
    					new ArrayList<Map<String, Object>>();
        		// Children fill a separate list, so each level's list holds only its own siblings,
        		// in their stored order.
        		getNcxNavPointHashMap(tmpMap, navPoint.mNavPointList);
        		tmp.put("navMap", tmpMap);
    			
    			map.add(tmp);
        	}
		}
	}
	
	/**
	 * Builds one map per spine itemref in spine order, with keys idred, linear (boxed to Boolean)
	 * and href. opf must not be null.
	 */
	public static List<Map<String, Object>> getOpfSpineHashMap(Opf opf) {
		List<Map<String, Object>> map = 
				new ArrayList<Map<String, Object>>();
		
		for (OpfSpineItemRef spineItemRef : opf.mSpine.mSpineItemRefList) {
    		Map<String, Object> tmp = 
					new HashMap<String, Object>();

			tmp.put("idred", spineItemRef.idref);
			tmp.put("linear", spineItemRef.linear);
			String href = null;
			// href stays null when no manifest item has a matching id. Unlike
			// buildOpfSpineHrefList, every itemref therefore appears and the indexes match the
			// spine.
			for (OpfManifestItem manifestItem : opf.mManifest.mManifestItemList) {
				if (manifestItem.id.equals(spineItemRef.idref)) {
					href = manifestItem.href;
					break;
				}
			}
			tmp.put("href", href);
			
			map.add(tmp);
    	}
		
		return map;
	}
	
	/**
	 * Builds one map per manifest item, with keys id, href and mediaType, in manifest order. opf
	 * must not be null.
	 */
	public static List<Map<String, Object>> getManifestHashMap(Opf opf) {
		List<Map<String, Object>> map = 
				new ArrayList<Map<String, Object>>();
		
		for (OpfManifestItem manifestItem : opf.mManifest.mManifestItemList) {
    		Map<String, Object> tmp = 
					new HashMap<String, Object>();

			tmp.put("id", manifestItem.id);
			tmp.put("href", manifestItem.href);
			tmp.put("mediaType", manifestItem.mediaType);
			
			map.add(tmp);
    	}
		
		return map;
	}

}
