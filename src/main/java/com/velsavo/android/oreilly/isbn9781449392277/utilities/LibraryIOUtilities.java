/*
 * Manages the on-device book library on external storage. It builds author and title folders,
 * moves imported EPUB files and PNG covers into them, and keeps scratch folders for downloads,
 * imports and per-context cached books. importBook is the main path: it unzips a temporary EPUB
 * into the import cache, parses the container and OPF metadata, and skips books already in the
 * content provider. It then tries several ways to find a cover, moves the files into the library,
 * inserts the book row and label links, clears the cache and copies the database to a backup file.
 * Folder names pass through formatString, so import, cover update and delete reach the same paths
 * for a given author and title.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.Opf;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfManifestItem;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadata;
import com.velsavo.android.oreilly.isbn9781449392277.epub.model.OpfMetadataSubject;
import com.velsavo.android.oreilly.isbn9781449392277.epub.parser.EpubUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProvider;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static-only helper; the private constructor blocks instances. Most getters create their folder
 * as a side effect each time they are called.
 */
public final class LibraryIOUtilities {
	// Logging
	private static final boolean LOCAL_LOGV = false;
    private static final String TAG = LibraryIOUtilities.class.getSimpleName();

	// Directories and filename
	private static final String ALDIKODIR = "Velsavo";
	/**
	 * Library folder at the external storage root; each author gets a subfolder and each title a
	 * folder beneath that.
	 */
	private static final String LIBRARYDIR = "eBooks";
	/**
	 * Import subfolder of the library folder, returned by getImportDir.
	 */
	private static final String IMPORTDIR = "import";
	/**
	 * Hidden scratch folders under the app folder on external storage; getCacheDir creates them
	 * and requires them to be writable.
	 */
	private static final String IMPORTCACHEDIR = ".import";
	private static final String DOWNLOADCACHEDIR = ".download";
	/**
	 * The book cache lives under the app's private files folder, not on external storage; each
	 * call of getBookCacheDir adds a timestamp-named subfolder.
	 */
	private static final String BOOKCACHEDIR = ".cache";
	
	// Android media scanner stops searching in a folder containing this file
	private static final String NOMEDIA_FILENAME = ".nomedia";
	
	// Book covers
	private static final String COVER_PNG_FILENAME = ".cover.png";
	/**
	 * Both cover names are fixed per book folder, so a later import or setCoverAndThumbnail writes
	 * to the same two files.
	 */
	private static final String THUMBNAIL_PNG_FILENAME = ".thumbcover.png";
	
	// Backup / restore feature
	private static final String LIBRARY_DB_FILENAME = "library.db";

    /**
     * Longest folder-name part, in characters, that formatString keeps before a final trim.
     */
    private static final int IOMAXLENGTH = 70;

	private LibraryIOUtilities() {}

	/**
	 * Creates the folder and any parents but ignores the results, so the returned File may still
	 * not exist if storage is missing or read-only; getCacheDir is the checked variant.
	 */
	private static File getDir(File dir) {
		dir.mkdirs();
		dir.mkdir();
		return dir;
	}
	public static File getLibraryDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), LIBRARYDIR);		
		return getDir(dir);		
	}

	public static File getVelsavoDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), ALDIKODIR);		
		return getDir(dir);		
	}

	/**
	 * Creating the import folder also creates the library folder through getLibraryDir.
	 */
	public static File getImportDir() {
		File dir = new File(getLibraryDir(), IMPORTDIR);
		return getDir(dir);		
	}

	/**
	 * Resolves library/author/title with both names cleaned by formatString, creating the folders
	 * and an empty .nomedia file so the media scanner skips the cover PNGs stored there. A failure
	 * to create that marker is only logged, and the folder is still returned.
	 */
	private static File getBookDir(String authorName, String bookTitle) {
		bookTitle = formatString(bookTitle);
		File dir = new File(getAuthorDir(authorName), bookTitle);
		dir = getDir(dir);

		File nomedia;
		try {
            nomedia = new File(dir, NOMEDIA_FILENAME);
            if(!nomedia.exists()) {
                nomedia.createNewFile();
            }
		} catch (IOException e) {
            e.printStackTrace();
		}
		return dir;
	}

	/**
	 * Applying formatString twice gives the same result, so callers passing either raw or
	 * already-cleaned names reach the same folder.
	 */
	private static File getAuthorDir(String authorName) {
		authorName = formatString(authorName);
		File dir = new File(getLibraryDir(), authorName);
		return getDir(dir);
	}

	/**
	 * Turns a title or author into a folder-name part. It removes the listed punctuation (the pipe
	 * too, since it sits inside the character class), turns newline, carriage return and tab into
	 * spaces, trims, and cuts the result to IOMAXLENGTH. Example: "  My Book: Part 2.\n" loses the
	 * colon and dot, the newline becomes a space, and trimming gives "My Book Part 2".
	 */
	private static String formatString(String in) {
		String ret = in.replaceAll("[\"|'|\\|/|:|#|$|^|&|*|?|.]", "");
		ret = ret.replaceAll("[\n|\r|\t]", " ");
		ret = ret.trim();
		// A 75-character result keeps its first 70 characters and is trimmed again in case the cut
		// lands just after a space.
		return (ret.length() > IOMAXLENGTH) ? ret.substring(0, IOMAXLENGTH).trim() : ret;		
	}

	public static File getDownloadCacheDir() throws IOException {
		File dir = new File(getVelsavoDir(), DOWNLOADCACHEDIR);
		return getCacheDir(dir);
	}

	public static File getImportCacheDir() throws IOException {
		File dir = new File(getVelsavoDir(), IMPORTCACHEDIR);
		return getCacheDir(dir);
	}

	/**
	 * Unlike getDir, this fails with IOException when the folder cannot be created or is not
	 * writable, for example when external storage is not mounted.
	 */
	private static File getCacheDir(File dir) throws IOException {
		dir.mkdirs();
		dir.mkdir();
		
		if(!dir.exists()) {
			throw new IOException();
		}
		if(!dir.canWrite()) {
			throw new IOException();
		}
		
		return dir;
	}
	
	/**
	 * Reports whether the download cache folder can be created and written, and creates it as a
	 * side effect.
	 */
	public static boolean isDownloadCacheDirAvailable() {
		try {
			getDownloadCacheDir();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Each call makes a fresh subfolder of the private book cache, named by the current time in
	 * milliseconds.
	 */
	public static File getBookCacheDir(Context context) {
		File dir = new File(bookCacheDir(context), String.valueOf(System.currentTimeMillis()));
		dir.mkdirs();
		dir.mkdir();
		return dir;
	}

	private static File bookCacheDir(Context context) {
		return new File(context.getFilesDir(), BOOKCACHEDIR);
	}

	/**
	 * A folder that mkdirs or mkdir has just created is empty, so either success returns true
	 * without listing it.
	 */
	public static boolean isBookCacheDirEmpty(Context context) {
		final File dir = bookCacheDir(context);
		if(dir.mkdirs()) {
			return true;
		}
		if(dir.mkdir()) {
			return true;
		}
		return dir.list().length < 1;
	}
	
	/**
	 * Deletes the contents recursively and then the folder itself. A failed final delete is
	 * ignored, while a failed inner delete throws from emptyDir.
	 */
	public static void emptyAndDeleteDownloadCacheDir() throws IOException {
		File dir = getDownloadCacheDir();
		emptyDir(dir);
		dir.delete();
	}

	public static void emptyAndDeleteImportCacheDir() throws IOException {
		File dir = getImportCacheDir();
		emptyDir(dir);
		dir.delete();
	}

	/**
	 * Clears the private book cache but keeps its folder.
	 */
	public static void emptyBookCacheDir(Context context) throws IOException {
		emptyDir(bookCacheDir(context));
	}
	
	/**
	 * Free bytes on the data partition, computed as available blocks times block size; for
	 * example, 1000 blocks of 4096 bytes give 4,096,000.
	 */
	public static long getAvailableInternalMemory() {
		long blockSize = 0;
		long availableBlocks = 0;
		
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}
	
	public static long getAvailableExternalMemory() {
		long blockSize = 0;
		long availableBlocks = 0;

		// Returns 0 when external storage is not mounted or StatFs rejects the path, since both
		// counters then stay at 0.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			} catch (IllegalArgumentException e) {
			}
		}
		return availableBlocks * blockSize;
		
	}
	
	/**
	 * Moves the temporary epub file to its place in the library.
	 * 
	 * @param bookAuthor
	 * @param bookTitle
	 * @param tmpEpubFile
	 * @throws IOException 
	 */
	public static File importBookToLibrary(String bookAuthor, String bookTitle, File tmpEpubFile) throws IOException {
		// Moves the file by rename. A false result becomes an IOException, and the temp file stays
		// where it was.
		File newFile = getImportBookFile(bookAuthor, bookTitle);
		if(!tmpEpubFile.renameTo(newFile)) {
			throw new IOException();
		}
		return newFile;
	}
	
	/**
	 * Library path author/title/"Author - Title.epub" with each name cleaned. importBook also uses
	 * it to look for an existing row by file URI before anything is moved.
	 */
	public static File getImportBookFile(String bookAuthor, String bookTitle) {
		bookAuthor = formatString(bookAuthor);
    	bookTitle = formatString(bookTitle);
    	return new File(getBookDir(bookAuthor, bookTitle), bookAuthor + " - " + bookTitle + ".epub");
    }
	
	/**
	 * Moves an existing image into the book folder under the fixed cover name; a failed rename
	 * throws.
	 */
	public static File importBookCoverToLibrary(String bookAuthor, String bookTitle, File tmpCover) throws IOException {
		File newFile = new File(getBookDir(bookAuthor, bookTitle), COVER_PNG_FILENAME);
		if(!tmpCover.renameTo(newFile)) {
			throw new IOException();
		}
		return newFile;
	}
	
	/**
	 * Writes the bitmap as PNG under the fixed cover name. The stream is closed even when compress
	 * fails.
	 */
	public static File importBookCoverToLibrary(String bookAuthor, String bookTitle, Bitmap bookCover) throws IOException {
		File newFile = new File(getBookDir(bookAuthor, bookTitle), COVER_PNG_FILENAME);
		FileOutputStream out = new FileOutputStream(newFile);
		try {
			if(!bookCover.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException();
			}
		} finally {
			IOUtilities.closeStream(out);
		}
		return newFile;
	}
	
	public static File importBookThumbnailCoverToLibrary(String bookAuthor, String bookTitle, File tmpThumbnailCover) throws IOException {
		File newFile = new File(getBookDir(bookAuthor, bookTitle), THUMBNAIL_PNG_FILENAME);
		if(!tmpThumbnailCover.renameTo(newFile)) {
			throw new IOException();
		}
		return newFile;
	}

	public static File importBookThumbnailCoverToLibrary(String bookAuthor, String bookTitle, Bitmap bookThumbnailCover) throws IOException {
		File newFile = new File(getBookDir(bookAuthor, bookTitle), THUMBNAIL_PNG_FILENAME);
		FileOutputStream out = new FileOutputStream(newFile);
		try {
			if(!bookThumbnailCover.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException();
			}
		} finally {
			IOUtilities.closeStream(out);
		}
		return newFile;
	}
	
    /**
     * Extracts and imports the book into the library.
     * 
     * @param context the parent context
     * @param tmpEpub the temp book file
     * @param tmpCover the temp cover file
     * @param tmpThumbnailcover the temp thumbnail file
     * @return {@code ImportBookResult} object associated with the book
     * @throws IOException exception thrown in case of any exception
     */
    public static synchronized ImportBookResult importBook(
			Context context, File tmpEpub, File tmpCover, File tmpThumbnailcover) 
					throws IOException {
    	// Same as the five-argument form with no source id, so no source_id column is written.
    	return importBook(context, tmpEpub, tmpCover, tmpThumbnailcover, null);
    }
    
	/**
	 * Extracts and imports the book into the library, storing the given source id with it.
	 * 
	 * @param context
	 * @param tmpEpub
	 * @param tmpCover
	 * @param tmpThumbnailcover
	 * @param sourceId
	 * 
	 * @throws IOException 
	 */
	public static synchronized ImportBookResult importBook(
			Context context, File tmpEpub, File tmpCover, File tmpThumbnailcover, String sourceId) 
					throws IOException {
		// Runs the import in numbered steps. It is synchronized on the class because every call
		// shares the one import cache folder, which is wiped at the start and at the end. It
		// returns early with the already-imported flag set and no book URI when the provider
		// already has this title and author, or the target file URI. A null tmpCover or
		// tmpThumbnailcover makes it try to derive both from the book.
		Opf opf = null;
		File opfFile = null;
		String opfPath = "";
		
    	// put time on the tmp filename
		String time = String.valueOf(System.currentTimeMillis());
		
    	// create a clean working directory
    	File dir = null;
    	Uri bookDataUri = null;
    	Uri coverUri = null;
    	Uri thumbnailCoverUri = null;

    	// start from an empty import cache
        try {
			// Clears leftovers from an earlier import. Failures are ignored here because
			// getImportCacheDir below throws if the folder is unusable.
			LibraryIOUtilities.emptyAndDeleteImportCacheDir();
		} catch (IOException e) {
			// Ignore
		} catch (SecurityException e) {
			// Ignore if unable to delete the cache directory
		}
		dir = LibraryIOUtilities.getImportCacheDir();

		// The temp EPUB is only unzipped here and stays in place; step 8 later moves that file
		// into the library.
		IOUtilities.unzipFile(dir, tmpEpub);

		/*
		 * 1- Check if file is readable/valid epub
		 */
		try {
			// opfPath comes from inside the archive, so getFileInDir rejects paths that resolve
			// outside the unzip folder. Parser errors are turned into IOException.
			opfPath = EpubUtilities.epubParseContainerXml(dir);
			opfFile = getFileInDir(dir, dir, opfPath);
			opf = EpubUtilities.epubParseOfp(opfFile);
		} catch(SAXException e) {
			e.printStackTrace();
			throw new IOException();
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			throw new IOException();
		}

        /*
         * Extract metadata
         */
        OpfMetadata opfMetadata = opf.mMetadata;
        String bookAuthor = null;
		String bookTitle = null;

        /*
         * Get book author
         */
		if(!opfMetadata.mCreatorList.isEmpty()) {
			// Only the first creator and the first title are used. Missing or empty values fall
			// back to localized unknown strings, so neither name is null or zero length.
			bookAuthor = opfMetadata.mCreatorList.get(0).content;
		}
		if(bookAuthor == null || bookAuthor.length() == 0) {
			bookAuthor = context.getString(R.string.book_list_unknown_author);
		}

		/*
		 * Get book title
		 */
		if(!opfMetadata.mTitleList.isEmpty()) {
			bookTitle = opfMetadata.mTitleList.get(0).content;
		}
		if(bookTitle == null || bookTitle.length() == 0) {
			bookTitle = context.getString(R.string.book_list_unknown_title);
		}
		
		String bookPublisher = opfMetadata.publisher;
		String bookPubDate = null;
		if(!opfMetadata.mDateList.isEmpty()) {
			bookPubDate = opfMetadata.mDateList.get(0).content;
		}
		
		
		/*
		 * 3- Checks if the book was already imported
		 */
        final boolean isBookImported = 
        		LibraryContentProviderUtilities.isBookDownloaded(
        				context.getContentResolver(), bookTitle, bookAuthor);
        // First duplicate check, by title and author as stored in the provider.
        if(isBookImported) {
        	return new ImportBookResult(bookTitle, bookAuthor, null, true);
		}
		
		/*
		 * 4- Checks if the book was already imported (alternative method)
		 */
		final boolean isBookImportedAlt = 
				LibraryContentProviderUtilities.isBookDataDownloaded(
        				context.getContentResolver(), Uri.fromFile(getImportBookFile(bookAuthor, bookTitle)).toString() );
        // Second duplicate check, by the exact file URI the book would get. It catches names that
        // differ only in characters formatString removes; for example, titles "A:B" and "AB" map
        // to the same file.
        if(isBookImportedAlt) {
        	return new ImportBookResult(bookTitle, bookAuthor, null, true);
		}
	
		/*
		 * 5- Tries various import methods to extract a cover from the book itself
		 */
		if (tmpCover == null || tmpThumbnailcover == null) {
			FileOutputStream coverOut = null;
			FileOutputStream thumbnailOut = null;
	        try {
	            // parse the metadata for a cover
	            String result = null;
				// First strategy: take the first manifest item whose media type contains "image"
				// and whose lowercased id contains "cover-image" or "book-cover". Its href is
				// relative to the OPF folder.
				for (OpfManifestItem itemTmp : opf.mManifest.mManifestItemList) {
					String itemTmpId = itemTmp.id.toLowerCase();
					String itemTmpMediaType = itemTmp.mediaType.toLowerCase();
					if (itemTmpMediaType.contains("image")) {
						if ((itemTmpId.contains("cover-image") || itemTmpId.contains("book-cover"))) {
							result = itemTmp.href;
							break;
						}
					}
				}
	            if (result != null) {
					// Both temp outputs go into the import cache under the same timestamp, so they
					// are deleted with the cache if they are not moved.
					tmpCover = new File(dir, time + ".png");
					tmpThumbnailcover = new File(dir, time + ".thumb.png");
					
					Bitmap img = IOUtilities.getBitmapFromFile(getFileInDir(dir, opfFile.getParentFile(), result));
					coverOut = new FileOutputStream(tmpCover);
					if (!img.compress(Bitmap.CompressFormat.PNG, 100, coverOut)) {
						throw new IOException();
					}
					Bitmap thumbnail = ImageUtilities.createThumbnailBookCover(img);
					thumbnailOut = new FileOutputStream(tmpThumbnailcover);
					if (!thumbnail.compress(Bitmap.CompressFormat.PNG, 100, thumbnailOut)) {
						throw new IOException();
					}
					
					img.recycle();
					thumbnail.recycle();
				}
	        } catch (Exception e) {
				// Any failure, such as a null bitmap from an unreadable image or a failed
				// compress, clears both temp files so the next strategy runs. A partly written PNG
				// stays in the cache and is removed with it.
				tmpCover = null;
				tmpThumbnailcover = null;
			} finally {
				IOUtilities.closeStream(coverOut);
				IOUtilities.closeStream(thumbnailOut);
			}
		}
		
		/*
		 * 6- Tries various import methods to extract a cover from the book itself
		 */
		if (tmpCover == null || tmpThumbnailcover == null) {
			FileOutputStream coverOut = null;
			FileOutputStream thumbnailOut = null;
			try {
	            // parse for a ffcover.jpeg or similar file
        		final File coverFile = checkDirForCoverImage(dir);
	            // Second strategy: a depth-first search of the unzipped files for a png, jpg or
	            // jpeg whose name contains "cover".
	            if (coverFile != null) {
					tmpCover = new File(dir, time + ".png");
					tmpThumbnailcover = new File(dir, time + ".thumb.png");
					try {
						Bitmap img = IOUtilities.getBitmapFromFile(coverFile);
						coverOut = new FileOutputStream(tmpCover);
						if (!img.compress(Bitmap.CompressFormat.PNG, 100, coverOut)) {
							throw new IOException();
						}
						Bitmap thumbnail = ImageUtilities.createThumbnailBookCover(img);
						thumbnailOut = new FileOutputStream(tmpThumbnailcover);
						if (!thumbnail.compress(Bitmap.CompressFormat.PNG, 100, thumbnailOut)) {
							throw new IOException();
						}
						img.recycle();
						thumbnail.recycle();
					} catch (NullPointerException e) {
						// Turns a null bitmap into IOException so the outer catch resets both temp
						// files.
						throw new IOException(); // reset the temp files below
					}
				}
			} catch (Exception e) {
				tmpCover = null;
				tmpThumbnailcover = null;
			} finally {
				IOUtilities.closeStream(coverOut);
				IOUtilities.closeStream(thumbnailOut);
			}
			
		}
		
		/*
		 * 7- Tries O'Reilly import methods to extract a cover from the book itself
		 */
		if ((tmpCover == null || tmpThumbnailcover == null) && bookPublisher != null && bookPublisher.toLowerCase().contains("reilly")) {
			// Third strategy, used only when the publisher metadata contains the matched word:
			// take the first img src in the first spine document, resolved relative to that
			// document's folder.
			FileOutputStream coverOut = null;
			FileOutputStream thumbnailOut = null;
            try {
                // use the first image of the first spine item as cover
				if (!opf.mSpine.mSpineItemRefList.isEmpty()) {
					String firstSpineHref = null;
                    for (OpfManifestItem item:opf.mManifest.mManifestItemList) {
                    	// Finds the manifest href whose id equals the first spine idref. The loop
                    	// does not stop on a match, so with duplicate ids the last match wins.
                    	if (opf.mSpine.mSpineItemRefList.get(0).idref.equals(item.id)) {
                    		firstSpineHref = item.href ;
                    	}
                    }
					if (firstSpineHref != null) {
						File firstSpineFile = getFileInDir(dir, opfFile.getParentFile(), firstSpineHref);
						// getFirstImgSrc returns null when the page has no img or fails to parse.
						// The File built from that null then throws NullPointerException, which
						// the inner catch turns into IOException.
						String result = getFirstImgSrc(firstSpineFile);
						if (firstSpineFile != null) {
							tmpCover = new File(dir, time + ".png");
							tmpThumbnailcover = new File(dir, time + ".thumb.png");
							try {
								Bitmap img = IOUtilities.getBitmapFromFile(getFileInDir(dir, firstSpineFile.getParentFile(), result));
								coverOut = new FileOutputStream(tmpCover);
								if (!img.compress(Bitmap.CompressFormat.PNG, 100, coverOut)) {
									throw new IOException();
								}
								Bitmap thumbnail = ImageUtilities.createThumbnailBookCover(img);
								thumbnailOut = new FileOutputStream(tmpThumbnailcover);
								if (!thumbnail.compress(Bitmap.CompressFormat.PNG, 100, thumbnailOut)) {
									throw new IOException();
								}
								img.recycle();
								thumbnail.recycle();
							} catch (NullPointerException e) {
								throw new IOException(); // reset the temp files below
							}
						}
					}
				}
                
            } catch (Exception e) {
                tmpCover = null;
                tmpThumbnailcover = null;
            } finally {
                IOUtilities.closeStream(coverOut);
                IOUtilities.closeStream(thumbnailOut);
            }
		}
		
        // a thumbnail is always saved
        if (tmpThumbnailcover == null) {
            // Fallback when every strategy failed or was skipped: a bundled placeholder drawable
            // is saved so that a thumbnail file always exists, while tmpCover may stay null.
            tmpThumbnailcover = new File(dir, time + ".thumb.png");
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_cover_90x120);
            FileOutputStream thumbnailOut = new FileOutputStream(tmpThumbnailcover);
            try {
                img.compress(Bitmap.CompressFormat.PNG, 100, thumbnailOut);
            } finally {
                IOUtilities.closeStream(thumbnailOut);
            }
            img.recycle();
            img = null;
        }

		/*
		 * 8- Copy the book in the library
		 */
        bookDataUri = Uri.fromFile(LibraryIOUtilities.importBookToLibrary(bookAuthor, bookTitle, tmpEpub));
        
        /*
		 * 9- Copy the cover image in the library (if available)
		 */
        if(tmpCover != null) {
        	// A full-size cover is moved only when one was supplied or extracted.
        	coverUri = Uri.fromFile(LibraryIOUtilities.importBookCoverToLibrary(bookAuthor, bookTitle, tmpCover));
        }
        thumbnailCoverUri = Uri.fromFile(LibraryIOUtilities.importBookThumbnailCoverToLibrary(bookAuthor, bookTitle, tmpThumbnailcover));
        if(thumbnailCoverUri == null) {
	        throw new IOException();
        }
  
        /*
		 * 11- Populates the Content Provider
         */
        ContentValues values = new ContentValues();
        // Column names are written as literal strings; "_data" holds the file URI of the moved
        // EPUB, and created_date holds the current time in milliseconds.
        values.put("title", bookTitle);
        values.put("author", bookAuthor);
        values.put("_data", bookDataUri.toString());
        values.put("created_date", (new Date()).getTime());
        if(bookPublisher != null) {
            values.put("publisher", bookPublisher);
        }
        if(bookPubDate != null) {
            values.put("date", bookPubDate);
        }
        if(coverUri != null) {
        	values.put("_cover", coverUri.toString());
        }
        if(thumbnailCoverUri != null) {
        	values.put("_thumb_cover", thumbnailCoverUri.toString());
        }
        if(sourceId != null) {
        	values.put("source_id", sourceId);
        }
        
        /*
		 * 12- Insert book data into the db
         */
        final Uri bookUri = context.getContentResolver().insert(Library.Books.CONTENT_URI, values);

        /*
		 * 13- Populate labels from the book subjects
         */
		for(final OpfMetadataSubject subject:opfMetadata.mSubjectList) {
			final String label = subject.content;
			// Each OPF subject becomes a label. The label URI from getLabelUri is linked to the
			// new book through getLabelAssociation, using the numeric ids parsed from both URIs.
			final Uri labelsUri = LibraryContentProviderUtilities.getLabelUri(context.getContentResolver(), label);
			LibraryContentProviderUtilities.getLabelAssociation(context.getContentResolver(), 
					ContentUris.parseId(bookUri), ContentUris.parseId(labelsUri) );
		}
        
        /*
		 * 14- Emptying the cache
         */
        try {
			// Removes the unzipped files and any leftover temp images. A failure is ignored
			// because the book is already stored.
			LibraryIOUtilities.emptyAndDeleteImportCacheDir();
		} catch (IOException e) {
			// Ignore
		} catch (SecurityException e) {
			// Ignore if unable to delete the cache directory
		}

    	/*
		 * 15- Backup library db
         */
        try {
        	// Refreshes the external database copy after each import; a failure here does not fail
        	// the import.
        	LibraryIOUtilities.backupLibraryDb(context);
    	} catch (IOException e) {
    		// Ignore
    	}
    	
    	// Success
		return new ImportBookResult(bookTitle, bookAuthor, bookUri, false);
	}
	
	/**
	 * Resolves path against parent and requires its canonical path to lie under baseDir. The
	 * trailing separator matters: with base /x/import, the file /x/import2/a would pass a plain
	 * prefix test but fails against /x/import/. A path such as ../../a also ends outside and
	 * throws IOException.
	 */
	private static File getFileInDir(File baseDir, File parent, String path) throws IOException {
		File file = new File(parent, path);
		String basePath = baseDir.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException();
		}
		return file;
	}

	/**
	 * Depth-first search that returns the first file, in dir.list() order, whose lowercased name
	 * contains "cover" and ends in png, jpeg or jpg. A match in a subfolder stops the search at
	 * once. Returns null when nothing matches or dir is not a folder.
	 */
	public static File checkDirForCoverImage(File dir) {
		File coverImageFile = null;
		if(dir.isDirectory()) {
			String[] list = dir.list();
			for(int i=0, max=list.length; i<max; i++) {
				File tmp = new File(dir + "/" + list[i]);
				if(tmp.isDirectory()) {
					File ret = checkDirForCoverImage(tmp);
					if(ret != null) {
						coverImageFile = ret;
						break;
					}
				} else {
					String name = list[i].toLowerCase();
					if(name.contains("cover")) {
						if(name.endsWith("png") || name.endsWith("jpeg") || name.endsWith("jpg") ) {
							coverImageFile = new File(dir + "/" + list[i]);
							break;
						}
					}
				}
			}
		}
		return coverImageFile;	
	}

	/**
	 * getBookDir and getAuthorDir create the folders if missing, so the exists checks normally
	 * pass. The book folder is emptied and then deleted, and a failure throws IOException. The
	 * author folder is removed only when nothing else is left in it.
	 */
	public static void deleteBook(String authorName, String bookTitle) throws IOException {

		File bookdir = getBookDir(authorName, bookTitle);
		File authordir = getAuthorDir(authorName);
		
		if(bookdir.exists() && bookdir.isDirectory()) {
			emptyDir(bookdir);
			if(!bookdir.delete()) {
				throw new IOException();
			}
			if(authordir.exists() && authordir.isDirectory()) {
				if(authordir.list().length == 0) {
					authordir.delete();
				}
			}
		}
	}
	
	/**
	 * Deletes everything inside dir depth-first and keeps dir itself. Subfolders are emptied
	 * before their own delete, and the first delete that fails throws, leaving the rest in place.
	 * A missing dir is a no-op.
	 */
	private static void emptyDir(File dir) throws IOException {
		if(dir.exists()) {
			String[] info = dir.list();
			for(int i=0, max=info.length; i<max; i++) { 
				File n = new File(dir, info[i]);      
				if(n.isFile()) {
				} else {
					emptyDir(n);    
				}
				if(!n.delete()) {
					throw new IOException();
				}
			}
		}
	}
	
	/**
	 * Builds a cover and a thumbnail bitmap from one source and saves them as PNG in the folder
	 * found from the book's stored title and author. It then stores both URIs on the row. It
	 * returns without changes when either bitmap cannot be made.
	 */
	public static void setCoverAndThumbnail(ContentResolver cr, long bookId, Bitmap cover) throws IOException {
		/*
		 * Create cover and thumbnail
		 */
		Bitmap coverBitmap = ImageUtilities.createBookCover(cover);
		Bitmap thumbnailBitmap = ImageUtilities.createThumbnailBookCover(cover);
		
		/*
		 * Save cover and thumbnail
		 */
		if(coverBitmap == null || thumbnailBitmap == null) {
			return;
		}
		
		String bookTitle = LibraryContentProviderUtilities.getBookTitle(cr, bookId);
		String bookAuthor = LibraryContentProviderUtilities.getBookAuthor(cr, bookId);
		Uri coverUri = Uri.fromFile(LibraryIOUtilities.importBookCoverToLibrary(bookAuthor, bookTitle, coverBitmap));
		Uri thumbCoverUri = Uri.fromFile(LibraryIOUtilities.importBookThumbnailCoverToLibrary(bookAuthor, bookTitle, thumbnailBitmap));
		// The bitmaps are recycled only after both files are written, since compress reads their
		// pixels.
		coverBitmap.recycle();
		thumbnailBitmap.recycle();
		coverBitmap = null;
		thumbnailBitmap = null;
		
		/*
		 * Add to database
		 */
		LibraryContentProviderUtilities.setBookCoverUri(cr, bookId, coverUri);
		LibraryContentProviderUtilities.setBookThumbnailCoverUri(cr, bookId, thumbCoverUri);
	}
	
    /**
     * Returns the src of the first img element in an XHTML file, or null when there is none or
     * parsing fails. Namespace awareness makes localName "img" for namespaced XHTML elements.
     */
    private static String getFirstImgSrc(File file) {
    	String imgSrc = null;
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	spf.setNamespaceAware(true);
    	FileInputStream in = null;
        try {
			SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    try {
		    	// External entities are turned off where the parser supports it, so a book page
		    	// cannot pull in outside files; an unsupported feature is ignored.
		    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (SAXException e) {
		    	// parser does not support these features
		    }
		    HtmlImageParser myHandler = new HtmlImageParser();
		    xr.setContentHandler(myHandler);
	        in = new FileInputStream(file);
	        xr.parse(new InputSource(in));
	        imgSrc = myHandler.imgSrc;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtilities.closeStream(in);
		}
	    return imgSrc;    	
    }
    
    /**
     * SAX handler that records the first img src and ignores later ones; parsing still runs to the
     * end of the document.
     */
    private static class HtmlImageParser extends DefaultHandler {    	
    	public String imgSrc = null;

    	public HtmlImageParser() {
		}

		@Override    
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {      
			if(localName.equals("img")) {
				if(imgSrc == null) {
					imgSrc = attributes.getValue("src");
				}
			}
		}
	}
	
	/**
	 * Copies the app database file to library.db in the app folder on external storage, replacing
	 * any earlier copy. importBook calls it after each import.
	 */
	public static void backupLibraryDb(Context context) throws IOException {
		File inLibraryDbFile = context.getDatabasePath(LibraryContentProvider.getDatabaseName());
		File outLibraryDbFile = new File(getVelsavoDir(), LIBRARY_DB_FILENAME);
		if(outLibraryDbFile.exists()) {
			outLibraryDbFile.delete();
		}
		outLibraryDbFile.createNewFile();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(inLibraryDbFile);
			out = new FileOutputStream(outLibraryDbFile);			
			IOUtilities.copy(in, out);
		} finally {
			IOUtilities.closeStream(in);
			IOUtilities.closeStream(out);
		}
	}

	/**
	 * True when a backup copy exists; the app folder is created as a side effect.
	 */
	public static boolean hasBackupLibraryDb() {
		return new File(getVelsavoDir(), LIBRARY_DB_FILENAME).exists();
	}

	/**
	 * Overwrites the app's database file with the external backup copy. It throws
	 * FileNotFoundException if no backup exists.
	 */
	public static void restoreLibraryDb(Context context) throws IOException {
		File inLibraryDbFile = new File(getVelsavoDir(), LIBRARY_DB_FILENAME);
		File outLibraryDbFile = context.getDatabasePath(LibraryContentProvider.getDatabaseName());
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(inLibraryDbFile);
			out = new FileOutputStream(outLibraryDbFile);			
			IOUtilities.copy(in, out);
		} finally {
			IOUtilities.closeStream(in);
			IOUtilities.closeStream(out);
		}
	}

}
