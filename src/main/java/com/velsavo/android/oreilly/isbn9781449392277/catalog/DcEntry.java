/*
 * Extends the Atom entry model with Dublin Core metadata collected while a feed is parsed.
 * getHandler gives the parser a DcEntryHandler, which routes each child element in the DC elements
 * or DC terms namespace to a small handler chosen by local name, and passes every other element to
 * the base entry handler. When its element ends, each small handler appends the element's text to
 * the matching list on the enclosing entry, wrapping dates in DcDate and languages in DcLanguage.
 * The getters expose those lists directly and the has methods test them, while DcLanguage and
 * DcDate turn the stored text into display strings.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog;

import android.os.Parcel;

import com.velsavo.android.oreilly.isbn9781449392277.atom.model.Entry;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.DateTime;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ElementHandler;
import com.velsavo.android.oreilly.isbn9781449392277.atom.parser.ParseException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;

import org.xml.sax.Attributes;

public abstract class DcEntry extends Entry {
	
	/**
	 * The parser's element URI is compared with these by exact string equality, so a URI that
	 * differs even by a trailing slash is not treated as Dublin Core.
	 */
	public static final String DC_ELEMENTS_NAMESPACE = "http://purl.org/dc/elements/1.1/";
	public static final String DC_TERMS_NAMESPACE = "http://purl.org/dc/terms/";
	
	/**
	 * Each list holds values in document order, one per matching element, so repeated elements add
	 * repeated values, duplicates included; both constructors leave the lists empty and only the
	 * handlers below fill them.
	 */
	private LinkedList<String> dcCreators = new LinkedList<String>();
	private LinkedList<DcDate> dcDates = new LinkedList<DcDate>();
	private LinkedList<DcDate> dcIssued = new LinkedList<DcDate>();
	private LinkedList<String> dcDescriptions = new LinkedList<String>();
	private LinkedList<String> dcFormats = new LinkedList<String>();
	private LinkedList<String> dcIdentifiers = new LinkedList<String>();
	private LinkedList<DcLanguage> dcLanguages = new LinkedList<DcLanguage>();
 	private LinkedList<String> dcPublishers = new LinkedList<String>();
 	private LinkedList<String> dcRights = new LinkedList<String>();
 	private LinkedList<String> dcSubjects = new LinkedList<String>();
 	private LinkedList<String> dcTitles = new LinkedList<String>();

 	public DcEntry() {
 		
 	}
 	
	/**
	 * Restores the base Entry state from the parcel; field initializers run after super(in), so
	 * every Dublin Core list here starts empty and nothing from the parcel is read into them.
	 */
	public DcEntry(Parcel in) {
		super(in);
	}

	/**
	 * The getters return the live list, not a copy, so a caller that modifies it changes this
	 * entry's data.
	 */
	public LinkedList<String> getDcCreators() {
		return dcCreators;
	}

	public LinkedList<DcDate> getDcDates() {
		return dcDates;
	}
	
	public LinkedList<DcDate> getDcIssued() {
		return dcIssued;
	}
	
	public LinkedList<String> getDcDescriptions() {
		return dcDescriptions;
	}

	public LinkedList<String> getDcFormats() {
		return dcFormats;
	}
	
	public LinkedList<String> getDcIdentifiers() {
		return dcIdentifiers;
	}

	public LinkedList<DcLanguage> getDcLanguages() {
		return dcLanguages;
	}

	public LinkedList<String> getDcPublishers() {
		return dcPublishers;
	}

	public LinkedList<String> getDcRights() {
		return dcRights;
	}

	public LinkedList<String> getDcSubjects() {
		return dcSubjects;
	}

	public LinkedList<String> getDcTitles() {
		return dcTitles;
	}
	
	/**
	 * Each has method is true only when its list is non-null, non-empty and has a non-null first
	 * element; the handlers never add null, so for parsed lists this means non-empty. Example: two
	 * dc:creator elements give true, none gives false.
	 */
	public boolean hasDcCreators() {
	    return dcCreators != null && !dcCreators.isEmpty() && dcCreators.getFirst() != null;
	}
	
    public boolean hasDcDates() {
        return dcDates != null && !dcDates.isEmpty() && dcDates.getFirst() != null;
    }
    
    public boolean hasDcIssued() {
        return dcIssued != null && !dcIssued.isEmpty() && dcIssued.getFirst() != null;
    }
    
    public boolean hasDcDescriptions() {
        return dcDescriptions != null && !dcDescriptions.isEmpty() && dcDescriptions.getFirst() != null;
    }
    
    public boolean hasDcFormats() {
        return dcFormats != null && !dcFormats.isEmpty() && dcFormats.getFirst() != null;
    }
    
    public boolean hasDcIdentifiers() {
        return dcIdentifiers != null && !dcIdentifiers.isEmpty() && dcIdentifiers.getFirst() != null;
    }
    
    public boolean hasDcLanguages() {
        return dcLanguages != null && !dcLanguages.isEmpty() && dcLanguages.getFirst() != null;
    }
    
    public boolean hasDcPublishers() {
        return dcPublishers != null && !dcPublishers.isEmpty() && dcPublishers.getFirst() != null;
    }
    
    public boolean hasDcRights() {
        return dcRights != null && !dcRights.isEmpty() && dcRights.getFirst() != null;
    }
    
    public boolean hasDcSubjects() {
        return dcSubjects != null && !dcSubjects.isEmpty() && dcSubjects.getFirst() != null;
    }
    
    public boolean hasDcTitles() {
        return dcTitles != null && !dcTitles.isEmpty() && dcTitles.getFirst() != null;
    }
    
	/**
	 * A new handler is made on each call; it is an inner class, so the lists it fills belong to
	 * this entry instance.
	 */
	@Override
	public ElementHandler getHandler() {
		return new DcEntryHandler();
	}

	public class DcEntryHandler extends Entry.EntryHandler {
		
	    @Override
        public ElementHandler getChildHandler(String uri, String localName, Attributes attrs) throws IOException, ParseException {
            // Dispatch depends on both namespace and local name: an Atom-namespace title goes to
            // the base handler, while dc:title and dcterms:title both land in dcTitles. Unknown
            // names in the DC namespaces are passed to the base handler as well.
            if (DC_TERMS_NAMESPACE.equals(uri) || DC_ELEMENTS_NAMESPACE.equals(uri)) {
                
                if (localName.equals("creator")) {
    	            return new DcCreatorHandler();
    	        } else if (localName.equals("date")) {
    	            return new DcDateHandler();
                } else if (localName.equals("issued")) {
                    return new DcIssuedHandler();
                } else if (localName.equals("description")) {
                    return new DcDescriptionHandler();
                } else if (localName.equals("format")) {
                    return new DcFormatHandler();
                } else if (localName.equals("identifier")) {
                    return new DcIdentifierHandler();
                } else if (localName.equals("language")) {
                    return new DcLanguageHandler();
                } else if (localName.equals("publisher")) {
                    return new DcPublisherHandler();
                } else if (localName.equals("rights")) {
                    return new DcRightsHandler();
                } else if (localName.equals("subject")) {
                    return new DcSubjectHandler();
                } else if (localName.equals("title")) {
                    return new DcTitleHandler();
    	        } else {
    	            return super.getChildHandler(uri, localName, attrs);
    	        }
            } else {
                return super.getChildHandler(uri, localName, attrs);
            }
        }

        /**
         * value is the element text gathered by ElementHandler, and a null value adds nothing;
         * this handler appends straight to dcTitles, which its field initializer creates.
         */
        private class DcTitleHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    dcTitles.add(value);
                }
            }
        }
        
        /**
         * The list is recreated if null before appending; the same guard appears in every handler
         * from here to DcCreatorHandler.
         */
        private class DcSubjectHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcSubjects == null) {
                        dcSubjects = new LinkedList<String>();
                    }
                    dcSubjects.add(value);
                }
            }
        }
        
        private class DcRightsHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcRights == null) {
                        dcRights = new LinkedList<String>();
                    }
                    dcRights.add(value);
                }
            }
        }
        
        private class DcPublisherHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcPublishers == null) {
                        dcPublishers = new LinkedList<String>();
                    }
                    dcPublishers.add(value);
                }
            }
        }
        
        /**
         * The raw language text is stored wrapped in DcLanguage without checks; turning it into a
         * display name waits for toUiString.
         */
        private class DcLanguageHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcLanguages == null) {
                        dcLanguages = new LinkedList<DcLanguage>();
                    }
                    dcLanguages.add(new DcLanguage(value));
                }
            }
        }
        
        private class DcIdentifierHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcIdentifiers == null) {
                        dcIdentifiers = new LinkedList<String>();
                    }
                    dcIdentifiers.add(value);
                }
            }
        }
        
        private class DcFormatHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcFormats == null) {
                        dcFormats = new LinkedList<String>();
                    }
                    dcFormats.add(value);
                }
            }
        }
        
        private class DcDescriptionHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcDescriptions == null) {
                        dcDescriptions = new LinkedList<String>();
                    }
                    dcDescriptions.add(value);
                }
            }
        }
        
        /**
         * dcterms:issued and dc:date go to separate lists, though both store their text unparsed
         * in DcDate, so a malformed date cannot fail the parse here.
         */
        private class DcIssuedHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcIssued == null) {
                        dcIssued = new LinkedList<DcDate>();
                    }
                    dcIssued.add(new DcDate(value));
                }
            }
        }
        
        private class DcDateHandler extends ElementHandler {
            @Override
            public void processEndElement() throws ParseException {
                if (value != null) {
                    if (dcDates == null) {
                        dcDates = new LinkedList<DcDate>();
                    }
                    dcDates.add(new DcDate(value));
                }
            }
        }

		private class DcCreatorHandler extends ElementHandler {
			@Override
			public void processEndElement() throws ParseException {
				if (value != null) {
					if (dcCreators == null) {
						dcCreators = new LinkedList<String>();
					}
					dcCreators.add(value);
				}
			}
		}

	}

	/**
	 * Wraps a language code as parsed text; the setter allows it to be replaced after parsing.
	 */
	public static class DcLanguage {
	    
	    private String language;
	    
	    public DcLanguage(String language) {
	        this.language = language;
	    }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }
        
        /**
         * Builds a Locale from the stored text and asks for its display name in the device's
         * default locale, e.g. "fr" gives "French" under an English default; if a
         * NumberFormatException is thrown, the stored text is returned unchanged.
         */
        public String toUiString() {
            String ret = null;
            try {
                Locale locale = new Locale(language);
                ret = locale.getDisplayLanguage();
            } catch (NumberFormatException e) {
                ret = language;
            }
            return ret;
        }
	}
	
	/**
	 * Holds the date text exactly as it appeared in the feed; it is parsed only when shown.
	 */
	public static class DcDate {
	    
	    private String date;
	    
	    public DcDate(String date) {
	        this.date = date;
	    }
	    
        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
	    
	    /**
	     * Parses the text with DateTime.parseDateTime, marks the result date-only, then formats it
	     * with DateTime's own toUiString.
	     */
	    public String toUiString() {
	        String ret = null;
            try {
                DateTime dateTime = DateTime.parseDateTime(date);
                dateTime.setDateOnly(true);
                ret = dateTime.toUiString();
            } catch (NumberFormatException e) {
                // Fall back to the raw date text
                ret = date;
            }
            
            return ret;
	    }
	}
	

}
