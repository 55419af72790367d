/*
 * Reads text files and assets into StringBuilders, fetches URLs through the shared HttpManager
 * into files or bitmaps, decodes bitmaps from files, local URIs, data URLs and streams, and
 * extracts zip archives into a directory. Network callers such as downloadFile and
 * getBitmapFromNetworkUrl go through getInputStreamFromUrl, which turns an HTTP 401 into
 * UnauthorizedException; both convert that into IOException("Unauthorized"). Stream-based bitmap
 * decoding buffers the whole input into a byte array first, and the public bitmap methods turn
 * OutOfMemoryError into a null result. Every zip extraction path resolves entry names through
 * getEntryFile, which rejects entries that would land outside the destination directory. The class
 * holds no mutable state, and closeStream logs close failures instead of throwing, so it can sit
 * in finally blocks.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Utility methods for I/O operations.
 */
public final class IOUtilities {
    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "IOUtilities";
    /**
     * Size in bytes or chars of every copy buffer and of every Buffered stream wrapper in this
     * class.
     */
    private static final int IO_BUFFER_SIZE = 8192;
    // Maximum number of pixels (if it exceeds, we display a scaled down image) 
    private static final int PICTURE_SIZE_LIMIT = 640 * 480;
    
    /**
     * Hide default constructor
     */
    private IOUtilities() {
    }
    
    /**
     * Returns null when the file cannot be opened, because the FileNotFoundException is caught
     * before the builder exists. After a later read error it returns the text read so far. Closing
     * the underlying stream in finally releases the file.
     */
    public static StringBuilder getStringBuilderFromFile(File file) {
        StringBuilder text = null;
        InputStream in = null;
        
        try {
            final char[] buffer = new char[IO_BUFFER_SIZE];
            int count = 0;
            
            in = new FileInputStream(file);
            // With no charset argument, the reader decodes with the platform default charset, so
            // the file is assumed to use it.
            final Reader reader = new InputStreamReader(in);
            text = new StringBuilder();

            // The reader decodes with the platform default charset across chunks, so a multi-byte
            // character that straddles a buffer boundary stays whole.
            while ((count = reader.read(buffer, 0, IO_BUFFER_SIZE)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            // return whatever was read so far
        } finally {        
            closeStream(in);
        }
        
        return text;
    }
    
    /**
     * Works like the File variant but opens the named asset through the AssetManager. It returns
     * null if the asset cannot be opened and partial text on a later read error.
     */
    public static StringBuilder getStringBuilderFromFile(AssetManager assetManager, String name) {
        StringBuilder text = null;
        InputStream in = null;
        
        try {
            final char[] buffer = new char[IO_BUFFER_SIZE];
            int count = 0;
            
            in = assetManager.open(name);
            final Reader reader = new InputStreamReader(in);
            text = new StringBuilder();

            while ((count = reader.read(buffer, 0, IO_BUFFER_SIZE)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            // return whatever was read so far
        } finally {        
            closeStream(in);
        }
        
        return text;
    }
    
    /**
     * Closes the specified stream.
     * 
     * @param stream The stream to close.
     */
    public static void closeStream(Closeable stream) {
        // A null stream is ignored, so callers can close variables that were never assigned when
        // an earlier step threw.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            	// The failure is only logged, so an exception already leaving a try block is not
            	// replaced by a close error.
            	Log.e(TAG, "Could not close stream", e);
            }
        }
    }

    /**
     * Copy the content of the input stream into the output stream, using a temporary
     * byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
     * 
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     * 
     * @throws IOException If any error occurs during the copy.
     */
    public static void copy(InputStream in, OutputStream out)
            throws IOException {
        // Neither flushes nor closes either stream; callers that wrap the output in a
        // BufferedOutputStream must flush it themselves, as downloadFile does.
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
    
    /**
     * Overwrites destination with the body fetched from src and returns the same File. Auth
     * failures and bad URLs surface as IOException. If copying fails partway, the destination may
     * hold a partial download.
     */
    public static File downloadFile(String src, File destination)
            throws IOException {
	    InputStream in = null;
	    BufferedOutputStream out = null;
	    
	    try {
            in = new BufferedInputStream(getInputStreamFromUrl(src), IO_BUFFER_SIZE);
            out = new BufferedOutputStream(new FileOutputStream(destination), IO_BUFFER_SIZE);
            copy(in, out);
            // Flushing here lets a write error propagate as IOException; if it were left to
            // closeStream, the error would only be logged.
            out.flush();
	    } catch (HttpManager.UnauthorizedException e) {
	        // The register link carried by the UnauthorizedException is dropped here; callers only
	        // see the message.
	        throw new IOException("Unauthorized");
	    } catch (IllegalArgumentException e) {
	        // HttpGet rejects a malformed URL with IllegalArgumentException, which is mapped to an
	        // IOException for callers of downloadFile.
	        throw new IOException("Invalid URL");
	    } finally {
	        closeStream(in);
	        closeStream(out);
	    }
	    
	    return destination;
    }
    
    /**
     * Executes a GET on the HttpManager singleton and returns the entity's content stream, or null
     * when the response has no entity. The caller owns the returned stream and must close it.
     * Queued analytics are dispatched first, and any failure there is ignored so it cannot block
     * the download.
     */
    public static InputStream getInputStreamFromUrl(String url) throws HttpManager.UnauthorizedException,
        IllegalArgumentException, IOException {
        try {
        	GoogleAnalyticsTracker.getInstance().dispatch();
        } catch (Exception e) {
        	// analytics failures are ignored
        }
        
        InputStream in = null;
        // Stays false if execute throws or the 401 branch throws, so the finally block aborts the
        // request and releases its connection.
        boolean success = false;
        final HttpGet httpget = new HttpGet(url);

        try {
            final HttpResponse response = HttpManager.getInstance().execute(httpget);
            // A 401 aborts the request (finally below) and hands on the server's register link
            if (response.getStatusLine().getStatusCode() == 401) {
                final Header registerHeader = response.getFirstHeader("X-OPDS-Register");
                // The X-OPDS-Register header value, or null when the server sent none, travels
                // with the exception to the caller.
                throw new HttpManager.UnauthorizedException(registerHeader != null ? registerHeader.getValue() : null);
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null)
            {
	            in = entity.getContent();
            } 
            
            //TODO add detailed exception (network, ssl, OutOfMemory,..)
            
            success = true;
        } finally {
            if (!success) {
                httpget.abort();
            }
        }     
        // With no entity there is nothing to read, so the request is aborted to free the
        // connection before null is returned.
        if (in == null) {
        	httpget.abort();
        }

        return in;
    }
    
    /**
     * A missing file still throws FileNotFoundException, because only OutOfMemoryError is caught.
     * A decode that fails or runs out of memory returns null.
     */
    public static Bitmap getBitmapFromFile(File file) throws IOException {
    	//TODO see if we could subsample
        Bitmap bitmap = null;
        InputStream in = null;
        
        try {
            in = new BufferedInputStream(new FileInputStream(file), IO_BUFFER_SIZE);
            // Decoding goes through getBitmapFromInputStream, so large images are downsampled to
            // the pixel limit.
            bitmap = getBitmapFromInputStream(in);
        } catch (OutOfMemoryError e) {
        	bitmap = null; // Probably the image was too large or the app was low on memory
        } finally {
            closeStream(in);
        }

        return bitmap;
    }
    
    /**
     * An auth failure becomes IOException("Unauthorized"), and an out-of-memory decode yields null
     * instead of an error.
     */
    public static Bitmap getBitmapFromNetworkUrl(String src) throws IllegalArgumentException, IOException {
        Bitmap bitmap = null;
        InputStream in = null;
        
        try {
            in = new BufferedInputStream(getInputStreamFromUrl(src), IO_BUFFER_SIZE);
            bitmap = getBitmapFromInputStream(in);
        } catch (HttpManager.UnauthorizedException e) {
            throw new IOException("Unauthorized");
        } catch (OutOfMemoryError e) {
        	bitmap = null; // Probably the image was too large or the app was low on memory
        } finally {
            closeStream(in);
        }

        return bitmap;
    }

    
    /**
     * Chooses a loader by URL form: file and content URLs go through the ContentResolver, asset
     * URLs through the AssetManager, android.resource URLs through the app resources, and anything
     * else through getBitmapFromUrl.
     */
    public static Bitmap getBitmapFromLocalUri(Context context, String src)
    		throws IOException, IllegalArgumentException {
    	Bitmap bitmap = null;
    	
    	try {
    		
    		if (URLUtil.isFileUrl(src) || URLUtil.isContentUrl(src)) { // file:// or content://             
	    		InputStream in = null;
	    		BufferedOutputStream out = null;
	    		
	        	try {
	        		in = context.getContentResolver().openInputStream(Uri.parse(src));
	        		if (in != null) {
				         in = new BufferedInputStream(in, IO_BUFFER_SIZE);
				         final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				         out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);            
				         copy(in, out);
				         out.flush();
				         final byte[] data = dataStream.toByteArray();
				         // This branch decodes at full size with no sample size, unlike the asset
				         // and network branches, which apply the pixel limit.
				         bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	        		}
	        	} finally {
	    	         closeStream(in);
	    	         closeStream(out);
	             }
    		} else if (URLUtil.isAssetUrl(src)){ // file:///android_asset/ 
    			InputStream in = null;
    			Uri uri = Uri.parse(src);
    			
                in = context.getAssets().open(uri.getEncodedPath().replaceFirst("/android_asset/", ""));
                
      	 	  	if (in != null) {
                    try {
	  	 	  			bitmap = getBitmapFromInputStream(in);
	  	 	  		} finally {
	       	 	  		closeStream(in);    	 	  			
	       	 	  	}
      	 	  	}
    		} else if (src.startsWith("android.resource")) {
    			// Only a numeric resource id after this package's prefix is accepted, e.g.
    			// ".../123" decodes resource 123. Any other suffix makes parseInt throw
    			// NumberFormatException.
    			bitmap = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(src.replace("android.resource://com.velsavo.android.oreilly.isbn9781449392277/", "")));
    		} else {
    			// Data URLs and http or https URLs are handled there; other valid URLs give null
    			// and invalid ones throw IllegalArgumentException.
    			bitmap = getBitmapFromUrl(src);
    		}
        } catch (OutOfMemoryError e) {
        	bitmap = null; // Probably the image was too large or the app was low on memory           
        }
        
        return bitmap;
    }
    
    /**
     * Reads the whole stream into memory, reads only the image bounds, then decodes again with a
     * power-of-two sample size chosen to fit PICTURE_SIZE_LIMIT. Returns null for a null stream or
     * undecodable data.
     */
    private static Bitmap getBitmapFromInputStream(InputStream in) throws IOException {
    	Bitmap bitmap = null;
    	
    	if (in != null) {
	    	BufferedOutputStream out = null;
	    	in = new BufferedInputStream(in, IO_BUFFER_SIZE);

        	try {
		    	final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		    	out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);            
		    	copy(in, out);
		    	out.flush();
		      	final byte[] data = dataStream.toByteArray();
		
		      	// First decode with inJustDecodeBounds=true to check dimensions
	        	final BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inJustDecodeBounds = true;
		    	// In bounds-only mode nothing is allocated, and only outWidth and outHeight are
		    	// filled. If decoding fails they are -1, the product 1 stays under the limit, and
		    	// the second decode returns null.
		    	BitmapFactory.decodeByteArray(data, 0, data.length, options);
	
	    		// Calculate inSampleSize
    			int scale, scaledWidth, scaledHeight;
    			scale = 1;
    			scaledWidth = options.outWidth;
    			scaledHeight = options.outHeight;
    			// Width and height are halved until their product fits, e.g. 2000x1500 (3,000,000)
    			// becomes 1000x750 (750,000), then 500x375 (187,500 ≤ 307,200), giving scale 4.
    			while (scaledWidth * scaledHeight > PICTURE_SIZE_LIMIT)
    			{
    			    scale <<= 1;
    			    scaledWidth >>= 1;
    			    scaledHeight >>= 1;
    			}
    			
	    		// Decode bitmap with inSampleSize set
	    		options.inJustDecodeBounds = false;
	    		options.inSampleSize = scale;
	    		// The sample size reduces each dimension by that factor when the image is decoded,
	    		// so the bitmap is about a quarter of a megapixel or less.
	    		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);	    				
	        } finally {
	            closeStream(out);
	        }
    	}
    	
    	return bitmap;
    }
    
    /**
     * Handles only data URLs and http or https URLs, throws IllegalArgumentException for strings
     * URLUtil rejects, and returns null for other valid forms.
     */
    public static Bitmap getBitmapFromUrl(String src) throws IllegalArgumentException, IOException {
    	 Bitmap bitmap = null;
    	 
    	 try {
    		 
	    	 if (URLUtil.isDataUrl(src)) {
	    		 bitmap = getBitmapFromDataUrl(src);
	    	 } else if (URLUtil.isNetworkUrl(src)) {
	    		 bitmap = getBitmapFromNetworkUrl(src);
	    	 } else if (!URLUtil.isValidUrl(src)) {
		         throw new IllegalArgumentException();	    		 
	    	 }
	    	 // other valid urls (asset, file, content) give no bitmap here
    	 
         } catch (OutOfMemoryError e) {
         	bitmap = null; // Probably the image was too large or the app was low on memory           
         }
    	 
         return bitmap;
    }
    
    /**
     * Only base64 PNG and GIF data URLs are decoded; any other media type returns null. The first
     * occurrence of the prefix is removed, and the remainder is treated as base64.
     */
    public static Bitmap getBitmapFromDataUrl(String src) throws IOException {
    	 Bitmap bitmap = null;
    	 
    	 try {
	    	 // in xhtml, the images are inline, so they are in base 64
	    	 if (src.contains("data:image/png;base64,")) {
		    	 final byte[] dataByteArray = Base64.decode(src.replaceFirst("data:image/png;base64,", ""));
		    	 bitmap = BitmapFactory.decodeByteArray(dataByteArray, 0, dataByteArray.length);
	    	 } else if (src.contains("data:image/gif;base64,")) {
		    	 final byte[] dataByteArray = Base64.decode(src.replaceFirst("data:image/gif;base64,", ""));
		    	 bitmap = BitmapFactory.decodeByteArray(dataByteArray, 0, dataByteArray.length);
	    	 }
	    	 
        } catch (OutOfMemoryError e) {
        	bitmap = null; // Probably the image was too large or the app was low on memory           
        }
    	 
        return bitmap;
    }
    
    /**
     * Extracts a single named entry into the destination, keeping its relative path. Null
     * arguments and type or permission problems throw IllegalArgumentException, and a missing
     * directory, zip file or entry throws FileNotFoundException.
     */
    public static void unzipElement(File destinationDirectory, File zipFileIn, String zippedElement)
    		throws FileNotFoundException, IOException, IllegalArgumentException {
    	if (destinationDirectory == null || zipFileIn == null) {
    		throw new IllegalArgumentException("File should not be null.");
    	}
    	if (!destinationDirectory.exists()) {
    		throw new FileNotFoundException("File does not exist: " + destinationDirectory);
    	}
    	if (!zipFileIn.exists()) {
    		throw new FileNotFoundException("File does not exist: " + zipFileIn);
    	}
    	if (!destinationDirectory.isDirectory()) {
    		throw new IllegalArgumentException("Should be a directory: " + destinationDirectory);
    	}
    	if (!zipFileIn.isFile()) {
    		throw new IllegalArgumentException("Should not be a directory: " + zipFileIn);
    	}
    	if (!destinationDirectory.canWrite()) {
    		throw new IllegalArgumentException("File cannot be written: " + destinationDirectory);
    	}
    	if (!zipFileIn.canRead()) {
    		throw new IllegalArgumentException("File cannot be read: " + zipFileIn);
    	}
    	// Opened only after every check passes, and closed in the finally block below whichever
    	// way extraction ends.
    	final ZipFile zipfile = new ZipFile(zipFileIn);
    	
    	try {
    		 
    		final ZipEntry elementEntry = zipfile.getEntry(zippedElement);
    		
    		if (elementEntry == null) {
    			throw new FileNotFoundException();
    		} else {
    			BufferedOutputStream dest = null;
    			BufferedInputStream is = null;

    			// Throws IOException for a name such as ../x that resolves outside the
    			// destination, before any directory is created.
    			final File entryfile = getEntryFile(destinationDirectory, elementEntry.getName());
    				
    			// create parents
    			entryfile.getParentFile().mkdirs();
    				
    			if (!elementEntry.isDirectory()) {
    				try {
    					is = new BufferedInputStream(zipfile.getInputStream(elementEntry), IO_BUFFER_SIZE);
    					byte[] data = new byte[IO_BUFFER_SIZE];
    					int count = 0;
    					dest = new BufferedOutputStream(new FileOutputStream(entryfile), IO_BUFFER_SIZE);
    					while ((count = is.read(data, 0, IO_BUFFER_SIZE)) != -1) {
    						dest.write(data, 0, count);
    					}
    					dest.flush();
    				} finally {
    					closeStream(dest);
    					closeStream(is);
    				}
    			} else {
    				// A directory entry produces only the directory itself.
    				entryfile.mkdir();
    			}
    		}
    	} finally {
    		zipfile.close();			
    	}    	
    }

	/**
	 * Extracts every entry, including css, while still skipping empty-compressed entries and .otf
	 * files.
	 */
	public static void unzipFile(File destinationDirectory, File zipFileIn)
			throws FileNotFoundException, IOException, IllegalArgumentException {
		unzipFile(destinationDirectory, zipFileIn, false);
	}

	/**
	 * Unzip a file, but skip css files and otf files.
	 * 
	 * @param destinationDirectory
	 * @param zipFileIn
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
    public static void unzipFileSkipCss(File destinationDirectory, File zipFileIn)
    		throws FileNotFoundException, IOException, IllegalArgumentException {
    	// Same extraction as unzipFile, with entries ending in .css also skipped.
    	unzipFile(destinationDirectory, zipFileIn, true);    	
    }
		
	/**
	 * Runs the same argument checks as unzipElement, then walks every entry in archive order.
	 * Files whose names escape the destination abort the whole extraction with IOException, and
	 * files already written are left in place.
	 */
	private static void unzipFile(File destinationDirectory, File zipFileIn, boolean skipCss)
    		throws FileNotFoundException, IOException, IllegalArgumentException {
    	if (destinationDirectory == null || zipFileIn == null) {
    		throw new IllegalArgumentException("File should not be null.");
    	}
    	if (!destinationDirectory.exists()) {
    		throw new FileNotFoundException("File does not exist: " + destinationDirectory);
    	}
    	if (!zipFileIn.exists()) {
    		throw new FileNotFoundException("File does not exist: " + zipFileIn);
    	}
    	if (!destinationDirectory.isDirectory()) {
    		throw new IllegalArgumentException("Should be a directory: " + destinationDirectory);
    	}
    	if (!zipFileIn.isFile()) {
    		throw new IllegalArgumentException("Should not be a directory: " + zipFileIn);
    	}
    	if (!destinationDirectory.canWrite()) {
    		throw new IllegalArgumentException("File cannot be written: " + destinationDirectory);
    	}
    	if (!zipFileIn.canRead()) {
    		throw new IllegalArgumentException("File cannot be read: " + zipFileIn);
    	}
    	
    	final ZipFile zipfile = new ZipFile(zipFileIn);
    	 
    	try {
    		final Enumeration<?> allentries = zipfile.entries();    		
    		// One buffer and one pair of stream variables are reused across entries; each pair is
    		// closed before the next entry is opened.
    		final byte[] data = new byte[IO_BUFFER_SIZE];
    		BufferedOutputStream dest = null;
    		BufferedInputStream is = null;
    		int count = 0;
    		
    		while (allentries.hasMoreElements()) {    			
    			final ZipEntry entry = (ZipEntry)allentries.nextElement();
    			// Parent directories are created even for entries that the filter below goes on to
    			// skip.
    			final File entryfile = getEntryFile(destinationDirectory, entry.getName());
    			
    			// create parents
    			entryfile.getParentFile().mkdirs();
    			
    			// An entry with compressed size 0 produces no file at all, so an empty file inside
    			// the archive is not recreated on disk.
    			if (!entry.isDirectory()) {
    	   			// skip empty entries, otf files, and css files when requested
    				if (entry.getCompressedSize() > 0
    						&& !(skipCss && entry.getName().endsWith(".css")) 
    						&& !entry.getName().endsWith(".otf")) {
		   				try {
		   					is = new BufferedInputStream(zipfile.getInputStream(entry), IO_BUFFER_SIZE);
		   					dest = new BufferedOutputStream(new FileOutputStream(entryfile), IO_BUFFER_SIZE);
		    				while ((count = is.read(data, 0, IO_BUFFER_SIZE)) != -1) {
		    					dest.write(data, 0, count);
		    				}
		   					dest.flush();
		    			} finally {
		    				closeStream(dest);
		   					closeStream(is);
		   				}
    				}
				} else {
    				entryfile.mkdir();
     			}
    		}
    	} finally {
    		zipfile.close();			
    	}
	}

    /**
     * Compares canonical paths so that .. segments and symbolic links are resolved. For
     * destination /d/book, the entry ../x resolves to /d/x and is rejected. Appending the
     * separator keeps /d/bookish from passing as inside /d/book.
     */
    private static File getEntryFile(File destinationDirectory, String entryName) throws IOException {
        final File entryFile = new File(destinationDirectory, entryName);
        String basePath = destinationDirectory.getCanonicalPath();
        final String entryPath = entryFile.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The second clause accepts an entry such as "." or an empty name that resolves to the
        // destination itself, whose path plus separator equals the base.
        if (!entryPath.startsWith(basePath) && !(entryPath + File.separator).equals(basePath)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return entryFile;
    }

    /**
     * Streams entries from an already-open zip stream, with no size-based skipping. IO errors are
     * printed and stop extraction partway; the caller's input stream is closed through zis either
     * way.
     */
    public static void unzipAssetFile(File dir, InputStream inputStream) {
        try {
            ZipInputStream zis = new ZipInputStream(inputStream);
            ZipEntry ze = null;
            final byte[] data = new byte[IO_BUFFER_SIZE];
            int count;
            try {
                // Entries are read in stream order; a path-escape IOException from getEntryFile
                // ends the loop like any other IO error and is only printed.
                while ((ze = zis.getNextEntry()) != null) {
                    if(ze.isDirectory()) {
                        File file = getEntryFile(dir, ze.getName());
                        file.mkdir();
                    } else {
                        BufferedOutputStream dest = null;
                        //Set output file
                        File file = getEntryFile(dir, ze.getName());
                        file.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(file);
                        // set destination by buffer
                        dest = new BufferedOutputStream(fos, IO_BUFFER_SIZE);

                        try {
                            // The zip stream reads only the current entry's data and returns -1 at
                            // its end, so this loop copies exactly one entry.
                            while ((count = zis.read(data, 0, IO_BUFFER_SIZE)) != -1) {
                                dest.write(data, 0, count);
                            }
                            //flush output
                            dest.flush();
                        } finally {
                            //close output
                            dest.close();
                        }
                    }
                }
            } finally {
                //Closing zip
                zis.close();
            }

        } catch (FileNotFoundException e) {
            // Nothing is thrown to the caller, so a failed extraction is visible only in the
            // printed stack trace and the partly written directory.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
