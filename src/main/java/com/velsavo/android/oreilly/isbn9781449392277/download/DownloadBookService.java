/*
 * Downloads e-book files requested through start intents and imports them into the library, one at
 * a time. Each start intent's data URI, with its optional "cover" and "source_id" extras, becomes
 * a DownloadItem at the end of a queue. downloadNext takes items from the front, skips those whose
 * source id is already in the library, and runs a DownloadBookTask for the first new one. The task
 * locates or fetches the book in the download cache directory, fetches and thumbnails a cover,
 * calls the library import, and reports progress and outcome through status-bar notifications. Its
 * onPostExecute posts the result notification, usually pulls the next item, and asks the service
 * to stop for that item's start id.
 */
package com.velsavo.android.oreilly.isbn9781449392277.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookViewActivity;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImportBookResult;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Service to download books
 */
public class DownloadBookService extends Service {
	private static final String TAG = "DownloadBookService";
    private static final boolean LOCAL_LOGV = false;
    
    /**
     * Pending requests in arrival order: onStart appends and downloadNext removes index 0, so the
     * oldest request runs first. It is created in onCreate, before any onStart call can reach it.
     */
    private List<DownloadItem> mDownloadQueue;
    /**
     * The task most recently started by downloadNext. Whether it is RUNNING decides if onStart
     * must start a download itself or leave the new item for the running task's completion to pick
     * up.
     */
    private AsyncTask<?, ?, ?> mDownloadBookTask;
     
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadQueue = new ArrayList<DownloadItem>();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption lets a running download stop when the service is torn down.
		// The task's onCancelled then removes its progress notification, and no result
		// notification is posted.
		if (mDownloadBookTask != null && mDownloadBookTask.getStatus() == AsyncTask.Status.RUNNING) {
			mDownloadBookTask.cancel(true);
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Requests are accepted only while AppConfiguration.ENABLE_DOWNLOAD is set. A null intent,
		// or one without a data URI, is ignored.
		if (AppConfiguration.ENABLE_DOWNLOAD && intent != null) {
	        Uri uri = intent.getData();
	        
	        if (uri != null) {
	            String scheme = uri.getScheme();
	    	    if(scheme.equals("epub")){ 
	    	      uri = Uri.parse(uri.toString().replaceFirst("epub:", "http:"));   
	    	    }
	    	    else if(scheme.equals("stanza")){ 
	        	   uri = Uri.parse(uri.toString().replaceFirst("stanza:", "http:")); 
	    	    }
	            
	            String coverUriString = intent.getStringExtra("cover");
	            String sourceId = intent.getStringExtra("source_id");
	            
	    	    Toast.makeText(this, R.string.toast_downloading_book, Toast.LENGTH_LONG).show();
	    	    // The startId is kept with the item so the task that handles it can later call
	    	    // stopSelfResult for this request.
	    	    mDownloadQueue.add(new DownloadItem(startId, uri, coverUriString, sourceId));
	    	    // While a task is running, the new item only waits in the queue; that task's
	    	    // onPostExecute calls downloadNext, which eventually reaches it.
	    	    if (mDownloadBookTask == null || mDownloadBookTask.getStatus() != AsyncTask.Status.RUNNING) {
	    	    	downloadNext();
	    	    }
	        }
		}
	}
	
	/**
	 * Does nothing on an empty queue. Items already in the library are dropped with a toast, and
	 * the method recurses until it starts a task or the queue runs out.
	 */
	private void downloadNext() {
	    if (!mDownloadQueue.isEmpty()) {
    	    DownloadItem downloadItem = mDownloadQueue.remove(0);
    	    if (!bookAlreadyDownloaded(downloadItem)) {
    	        mDownloadBookTask = new DownloadBookTask().execute(downloadItem);
    	    } else {
    	        Toast.makeText(this, R.string.toast_book_already_downloaded, Toast.LENGTH_LONG).show();
    	        downloadNext();
    	    }
	    }
	}
		
	/**
	 * A request without a source id is never treated as a duplicate, so it is always downloaded.
	 * With an id, the answer comes from the library content provider.
	 */
	private boolean bookAlreadyDownloaded(DownloadItem downloadItem) {
		boolean bookAlreadyDownloaded = false;
		String srcId = downloadItem.mSourceId;
		if (srcId != null) {
			bookAlreadyDownloaded = LibraryContentProviderUtilities.isSourceIdDownloaded(getContentResolver(), srcId);
		}
		return bookAlreadyDownloaded;
	}
	
	
    /**
     * Runs one DownloadItem. The fields below are filled on the background thread in
     * doInBackground and read on the main thread in onPostExecute to build the result
     * notification.
     */
    private class DownloadBookTask extends AsyncTask<DownloadItem, Integer, Integer> {
        
    	// Result codes for onPostExecute()
    	private static final int RESULT_FAILED = 0;
    	private static final int RESULT_SUCCESS = 1;
    	private static final int RESULT_ALREADY_DOWNLOADED = 2;
    	private static final int RESULT_STORAGE_NOT_AVAILABLE = 3;
    	
    	// Notification id prefix
    	private static final int NOTIFICATION_ID_PREFIX = 1243143;
    	
    	// Notification variables
    	private NotificationManager mNotificationManager;
    	private Notification mNotification;
    	private RemoteViews mContentView;
    	private int mNotificationId;
    	private final int tickerIcon = R.drawable.stat_sys_download_anim0;
    	
    	// Downloaded book informations for onPostExecute() - eventually null
    	private Uri mDownloadBookUri = null;
    	private String mDownloadCoverUriString = null;
    	private String mDownloadSourceId = null;
    	private int mDownloadStartId = -1;
    	    	
    	// Imported book informations for onPostExecute()
    	private String mAuthor = null;
    	private String mTitle = null;
    	private Uri mBookUri;

    	
    	// Setup notification variables
    	@Override
    	public void onPreExecute() {
    		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // The int cast keeps the low 32 bits of the millisecond clock, and the sum may wrap.
            // The id only needs to differ between downloads started at different moments.
            mNotificationId = NOTIFICATION_ID_PREFIX + (int)System.currentTimeMillis();
            mNotification = new Notification(
            		tickerIcon,
                	DownloadBookService.this.getString(R.string.download_book_service_notification_start_ticker),
                	System.currentTimeMillis()
            );
            mContentView = new RemoteViews(getPackageName(), R.layout.download_book_status_bar);
            mContentView.setImageViewResource(R.id.download_book_status_bar_icon, tickerIcon);
            mContentView.setTextViewText(
            		R.id.download_book_status_bar_text, 
            		DownloadBookService.this.getString(R.string.download_book_service_notification_download_book_text)
            );
            // Max 100 and progress 0 with the indeterminate flag set, so the bar animates without
            // showing download progress.
            mContentView.setProgressBar(R.id.download_book_status_bar_progress, 100, 0, true);
            mNotification.contentView = mContentView;
            mNotification.contentIntent = PendingIntent.getActivity(DownloadBookService.this, 0, null, 0);
            // The ongoing flag keeps the user from clearing the progress entry while the download
            // is still running.
            mNotification.flags += Notification.FLAG_ONGOING_EVENT;
    	}
    	
        @Override
		public Integer doInBackground(DownloadItem... params) {
        	DownloadItem downloadItem = params[0];
        	// The request is copied into task fields so onPostExecute can rebuild a retry intent
        	// even when the download fails.
        	mDownloadBookUri = downloadItem.mUri;
        	mDownloadCoverUriString = downloadItem.mCoverUri;
        	mDownloadSourceId = downloadItem.mSourceId;
        	mDownloadStartId = downloadItem.mStartId;
            
            Uri bookSrc = downloadItem.mUri;
            String coverSrc = downloadItem.mCoverUri;
            
        	
        	// notify GA of this download
        	try {
        		String source = bookSrc.toString();
	        	Uri uri = Uri.parse(source);
	        	if (uri != null) {
	        		String authority = uri.getAuthority();
	        		if (authority == null ) authority = Tracker.ACTION_OTHER;
		        	GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		        	tracker.trackEvent(Tracker.CATEGORY_DOWNLOAD, URLEncoder.encode(authority), URLEncoder.encode(source), 0);
	        	}
        	} catch (Exception e) {}
        	
        	// make sure the cache dir is empty
    		try {
    			// Clears files left by an earlier run. Failures are ignored because
    			// getDownloadCacheDir, called next, decides whether storage is usable.
    			LibraryIOUtilities.emptyAndDeleteDownloadCacheDir();
    		} catch (IOException e) {
    		} catch (SecurityException e) {
    		}
        	
        	// get cache dir
    		File cacheDownloadDir = null;
        	try {
				cacheDownloadDir = LibraryIOUtilities.getDownloadCacheDir();
			} catch (IOException e) {
				// An unusable cache directory ends the task with the storage-not-available
				// notification rather than a generic failure.
				return RESULT_STORAGE_NOT_AVAILABLE;
			}
			
			String bookUriString = bookSrc.toString();
			
			try {
			
				File bookTmpFile = null;
				File coverTmpFile = null;
				File coverTmpThumbFile = null;
			
				// Download or copy book from bookUri
				String fileName = String.valueOf(System.currentTimeMillis());			
				
				mContentView.setTextViewText(
	            		R.id.download_book_status_bar_title,
	                	DownloadBookService.this.getString(R.string.download_book_service_notification_download_book_title)
	            );
				mNotificationManager.notify(mNotificationId, mNotification);
	            // A file URL is imported in place, without a copy into the cache. A network URL is
	            // downloaded into the cache. Any other scheme fails at once.
	            if (URLUtil.isFileUrl(bookUriString)) {
	            	bookTmpFile = new File(URI.create(bookUriString));
	            } else if (URLUtil.isNetworkUrl(bookUriString)) {
		            // Save as "epub" in the cache dir, named after the current time in millisec
		            bookTmpFile = IOUtilities.downloadFile(bookSrc.toString(), new File(cacheDownloadDir, fileName + ".epub"));
	            } else {
	            	return RESULT_FAILED;
	            }
				
				// Download/copy, then resize book cover
				if(bookTmpFile != null) {
					try {
	    	            mContentView.setTextViewText(
	    	            		R.id.download_book_status_bar_title,
	    	                	DownloadBookService.this.getString(R.string.download_book_service_notification_download_cover_title)
	    	            );
	    	            mNotificationManager.notify(mNotificationId, mNotification);
	    	            
	    	            // When the request gave no cover and the host contains "feedbooks", the
	    	            // cover URL is derived from the book URL by swapping the extension.
	    	            if (coverSrc == null) {
	    	            	if (isFeedbooksUri(bookSrc)) {
	    	            		coverSrc = getFeedbooksCoverUriString(bookSrc.toString());
	    	            	}
	    	            }
	    	            if (coverSrc != null) {
    					
	    					// Download image, saved as "png" in the cache dir
	    					coverTmpFile = new File(cacheDownloadDir, fileName + ".png");
	    					coverTmpThumbFile = new File(cacheDownloadDir, fileName + ".thumb.png");
	    					Bitmap bitmap = IOUtilities.getBitmapFromUrl(coverSrc);
	    					// A missing bitmap, a failed PNG compression or a missing thumbnail
	    					// all throw. The catch below then drops both cover files together, so
	    					// the import never gets a cover without its thumbnail.
	    					if (bitmap != null) {
	    						FileOutputStream coverOut = new FileOutputStream(coverTmpFile);
	    						try {
	    							if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, coverOut)) {
	    								throw new IOException();
	    							}
	    						} finally {
	    							coverOut.close();
	    						}
	    						
	    						// Resize image
	        					Bitmap thumbBitmap = ImageUtilities.createThumbnailBookCover(bitmap);
	        					if (thumbBitmap != null) {
	        						FileOutputStream thumbOut = new FileOutputStream(coverTmpThumbFile);
	        						try {
	        							if (!thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbOut)) {
	        								throw new IOException();
	        							}
	        						} finally {
	        							thumbOut.close();
	        						}
	        					} else {
	        						throw new IOException();
	        					}
	    					} else {
	    						throw new IOException();
	    					}
	    	            }
					}
					catch (Exception e) {
						// Cover problems are not fatal: the book is still imported, just without
						// cover files.
						coverTmpFile = null;
						coverTmpThumbFile = null;
					}
					
					mContentView.setTextViewText(
	                		R.id.download_book_status_bar_title,
	                    	DownloadBookService.this.getString(R.string.download_book_service_notification_import_book_title)
	                );
					mNotificationManager.notify(mNotificationId, mNotification);
					
					// import the files into the library
					ImportBookResult importBookResult = LibraryIOUtilities.importBook(getApplicationContext(), 
							bookTmpFile, 
							coverTmpFile, 
							coverTmpThumbFile, 
							downloadItem.mSourceId);
					
					// Title, author and URI are saved before the duplicate check so the
					// already-downloaded notification can show the existing book's title and
					// author.
					mTitle = importBookResult.title;
					mAuthor = importBookResult.author;
					mBookUri = importBookResult.bookUri;
					
					// A duplicate returns before the cache cleanup below; its files are removed by
					// the emptying at the start of the next download.
					if (importBookResult.alreadyImported) {
						return RESULT_ALREADY_DOWNLOADED;
					}
					
					// Delete tmp files
					try {
						LibraryIOUtilities.emptyAndDeleteDownloadCacheDir();
					} catch (IOException e) {
					} catch (SecurityException e) {
					}
					
					return RESULT_SUCCESS;
					
				} else {
					return RESULT_FAILED;
				}
			
			} catch (Exception e) {	
				// Any other exception, including ones from the download or the import, ends in the
				// failure notification.
				e.printStackTrace();
			}
			
			return RESULT_FAILED;
		}
        
        @Override
        public void onCancelled() {
        	// Only removes the progress notification. Neither the queue nor stopSelfResult is
        	// advanced from here.
        	mNotificationManager.cancel(mNotificationId);
        }
        
        @Override
        public void onPostExecute(Integer result) {
        	// The ongoing progress entry is replaced by a new auto-cancelling notification under a
        	// fresh id.
        	mNotificationManager.cancel(mNotificationId);
        	int id;
        	Notification notification;
        	Intent intent;
        	PendingIntent pendingIntent;
        	switch (result) {
        	case RESULT_FAILED:
        		id = NOTIFICATION_ID_PREFIX + (int)System.currentTimeMillis();
            	notification = new Notification(
            			tickerIcon,
            			DownloadBookService.this.getString(R.string.download_book_service_notification_download_failed_ticker),
            			0L
            	);
            	intent = null;
            	// When a URI is known, tapping the failure notification reopens
            	// DownloadBookActivity with the same URI and extras, so the user can retry.
            	if (mDownloadBookUri != null) {
            		intent = new Intent(DownloadBookService.this, DownloadBookActivity.class);
            		intent.setData(mDownloadBookUri);
            		if (mDownloadCoverUriString != null) intent.putExtra("cover", mDownloadCoverUriString);
            		if (mDownloadSourceId != null) intent.putExtra("source_id", mDownloadSourceId);
            	}
            	pendingIntent = PendingIntent.getActivity(DownloadBookService.this, 0, intent, 0);
            	notification.flags += Notification.FLAG_AUTO_CANCEL;
            	notification.defaults = Notification.DEFAULT_SOUND;
            	notification.setLatestEventInfo(
            			DownloadBookService.this,
            			DownloadBookService.this.getString(R.string.download_book_service_notification_download_failed_title),
            			DownloadBookService.this.getString(R.string.download_book_service_notification_download_failed_text),
            			pendingIntent
            	);
            	mNotificationManager.notify(id, notification);
        		downloadNext();
				break;
				
        	case RESULT_SUCCESS:
        		StringBuilder stringBuilder = new StringBuilder();
        		
        		id = NOTIFICATION_ID_PREFIX + (int)System.currentTimeMillis();
        		stringBuilder.append(DownloadBookService.this.getString(R.string.download_book_service_notification_download_succeeded_ticker));
        		stringBuilder.append(" \"").append(mTitle).append("\"");
        		String ticker = stringBuilder.toString();
        		stringBuilder = new StringBuilder();
        		stringBuilder.append(DownloadBookService.this.getString(R.string.download_book_service_notification_download_succeeded_title));
        		stringBuilder.append(" \"").append(mTitle).append("\"");
        		String title = stringBuilder.toString();
        		stringBuilder = new StringBuilder();
        		stringBuilder.append(DownloadBookService.this.getString(R.string.download_book_service_notification_download_succeeded_text));
        		String text = stringBuilder.toString();
        		notification = new Notification(
        				tickerIcon,
        				ticker,
                		System.currentTimeMillis()
                );
        		// Tapping the success notification opens the imported book in BookViewActivity
        		// through its library URI.
        		intent = new Intent(DownloadBookService.this, BookViewActivity.class).setAction(Intent.ACTION_VIEW).setData(mBookUri);
        		pendingIntent = PendingIntent.getActivity(DownloadBookService.this, 0, intent, 0);
        		notification.flags += Notification.FLAG_AUTO_CANCEL;
        		notification.defaults = Notification.DEFAULT_SOUND;
        		notification.setLatestEventInfo(DownloadBookService.this, title, text, pendingIntent);
        		mNotificationManager.notify(id, notification);
        		downloadNext();
        		break;
        		
        	case RESULT_ALREADY_DOWNLOADED:
        		id = NOTIFICATION_ID_PREFIX + (int)System.currentTimeMillis();
    		    notification = new Notification(
    		    		tickerIcon,
    		    		DownloadBookService.this.getString(R.string.download_book_service_notification_download_already_downloaded_ticker),
    		    		System.currentTimeMillis()
    		    );
    		    String message;
    		    // If the import returned neither a title nor an author, a generic text is shown;
    		    // otherwise the message reads "title - author". Neither branch attaches an intent.
    		    if (mTitle == null && mAuthor == null) {
    		    	stringBuilder = new StringBuilder();
	        		stringBuilder.append(DownloadBookService.this.getString(R.string.download_book_service_notification_download_already_downloaded_text));
	        		message = stringBuilder.toString();
	        		intent = null;
    		    } else {
    		    	message = new StringBuilder().append(mTitle).append(" - ").append(mAuthor).toString();
    		    	intent = null;
    		    }
    		    pendingIntent = PendingIntent.getActivity(DownloadBookService.this, 0, intent, 0);
    		    notification.flags += Notification.FLAG_AUTO_CANCEL;
    		    notification.defaults = Notification.DEFAULT_SOUND;
    		    notification.setLatestEventInfo(
    		    		DownloadBookService.this,
    		    		DownloadBookService.this.getString(R.string.download_book_service_notification_download_already_downloaded_title),
    		    		message,
    		    		pendingIntent
    		    );
    		    mNotificationManager.notify(id, notification);
    		    downloadNext();
        		break;
        	
        	case RESULT_STORAGE_NOT_AVAILABLE:
        		id = NOTIFICATION_ID_PREFIX + (int)System.currentTimeMillis();
    		    notification = new Notification(
    		    		tickerIcon,
    		    		DownloadBookService.this.getString(R.string.download_book_service_notification_download_storage_not_available_ticker),
    		    		System.currentTimeMillis()
    		    );
    		    // Passes a null intent, so this notification carries no activity to open.
    		    pendingIntent = PendingIntent.getActivity(DownloadBookService.this, 0, null, 0);
    		    notification.flags += Notification.FLAG_AUTO_CANCEL;
    		    notification.defaults = Notification.DEFAULT_SOUND;
    		    notification.setLatestEventInfo(
    		    		DownloadBookService.this,
    		    		DownloadBookService.this.getString(R.string.error_failed_download_no_storage_title),
    		    		DownloadBookService.this.getString(R.string.error_failed_download_no_storage_message),
    		    		pendingIntent
    		    );
    		    mNotificationManager.notify(id, notification);
        		break;
        	}
        	// Stop service
        	stopSelfResult(mDownloadStartId);
        }
    }
	
	/**
	 * One queued request: its start id, the book URI after scheme rewriting, and the optional
	 * cover URL and source id, all taken from onStart.
	 */
	class DownloadItem {
		int mStartId;
		Uri mUri;
		String mCoverUri;
		String mSourceId;
		
		DownloadItem (int startId, Uri uri, String coverUri, String sourceId) {
			mStartId = startId;
			mUri = uri;
			mCoverUri = coverUri;
			mSourceId = sourceId;
		}
	}
	
	private boolean isFeedbooksUri(Uri uri) {
		String host = uri.getHost();
		return host.contains("feedbooks");
	}
	
	/**
	 * Replaces every occurrence of ".epub" in the string. For example, ".../book/12.epub" becomes
	 * ".../book/12.png".
	 */
	private String getFeedbooksCoverUriString(String uri) {
		return uri.replace(".epub", ".png");
	}
}
