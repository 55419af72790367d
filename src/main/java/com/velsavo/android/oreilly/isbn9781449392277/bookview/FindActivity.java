package com.velsavo.android.oreilly.isbn9781449392277.bookview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.BookViewSearchSuggestionsProvider;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Tracker;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Activity for searching through the book. Sets the result to an intent with
 * the search string, the spineIndex, and the itemIndex of the location the
 * search string was located at.
 */
public class FindActivity extends Activity {

	private static final boolean mIsAsset = AppConfiguration.IS_STAND_ALONE;
	private static final String TAG = "FindActivity";
	private static final boolean LOCAL_LOGV = false;

	private String mSearchString;
	private List<Map<String, String>> mGroupData;
	private List<List<Map<String, String>>> mChildData;
	private SimpleExpandableListAdapter mAdapter;

	private AsyncTask<?, ?, ?> mFindTask;

	private File mOpfDir;
	private ArrayList<String> mSpineHrefList;
	private ArrayList<String> mTocContentList;
	private ArrayList<String> mTocLabelList;

	/**
	 * Handler that handles the parsing of XML files and collects the text
	 * inside the body.
	 */
	private class XhtmlMatchCountHandler extends DefaultHandler {
		private static final String TAG = "XhtmlMatchCountHandler";
		private static final boolean LOCAL_LOGV = false;
		private static final int TEXT_RANGE = 35;
		private StringBuilder mBuilder;
		private boolean inBody;
		private String mSearchString;
		int mCount;

		/**
		 * Contains prefix, suffix, and middle (searched for text) fields
		 */
		List<Map<String, String>> mMapList;

		/**
		 * Constructor.
		 * 
		 * @param searchString
		 *            The search string.
		 */
		XhtmlMatchCountHandler(String searchString) {
			super();
			this.mCount = 0;
			this.mMapList = new ArrayList<Map<String, String>>();
			this.mSearchString = searchString;
			this.inBody = false;
			this.mBuilder = new StringBuilder();
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);
			if (this.inBody) {
				// Replace tags with space so that "lastword<tag>firstword</tag>"
				// doesn't get merged into "lastwordfirstword"
				this.mBuilder.append(" ");
			} else if (localName.equals("body")) {
				this.inBody = true;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (this.inBody) {
				this.mBuilder.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			super.endElement(namespaceURI, localName, qName);
			if (this.inBody) {
				// Replace tags with space so that "lastword<tag>firstword</tag>"
				// doesn't get merged into "lastwordfirstword"
				this.mBuilder.append(" ");
			}
			if (localName.equals("body")) {
				this.inBody = false;
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			String lcSearchString = mSearchString.toLowerCase();
			String text = this.mBuilder.toString();
			String lcText = this.mBuilder.toString().toLowerCase();

			int index = 0;
			int length = text.length();
			int count = this.mCount;
			int endText;
			int beginText;
			while ((index = lcText.indexOf(lcSearchString, index)) >= 0) {
				count++;
				// Get range of minimum text around searched for text up to last
				// or
				// last but one whitespace before the searched for text
				beginText = Math.max(index - TEXT_RANGE, 0);
				while (beginText > 0
						&& !Character.isWhitespace(text.charAt(beginText - 1))) {
					beginText--;
				}
				// Get range of minimum text around searched for text up to
				// first
				// or first but one whitespace after the searched for text
				endText = Math.min(index + lcSearchString.length() + TEXT_RANGE,
						length);
				while (endText < length
						&& !Character.isWhitespace(text.charAt(endText))) {
					endText++;
				}

				Map<String, String> map = new HashMap<String, String>();
				// Runs of whitespace collapse to one space so the tag-replacing spaces and line
				// breaks do not show in the snippet; "..." marks a prefix that does not reach the
				// start of the text.
				map.put("prefix", (beginText != 0 ? "..." : "")
						+ text.substring(beginText, index).replaceAll(
								"[\\s]+", " "));
				// The middle comes from the original text, not the lowercased copy, so the snippet
				// keeps the book's own case.
				map.put("middle", text.substring(index, index
						+ lcSearchString.length()));
				map.put("suffix", text
						.substring(index + lcSearchString.length(), endText)
						.replaceAll("[\\s]+", " ")
						+ "...");
				this.mMapList.add(map);
				// Searching resumes after the match, so overlapping occurrences are counted once.
				index = index + lcSearchString.length();
			}
			this.mCount = count;
		}
	}

	/**
	 * Async task to count matches of searched for text in all the xhtml files
	 * of the spine.
	 */
	private class CountMatchesTask extends AsyncTask<String, Object, Integer> {
		private static final int RESULT_SUCCESS = 0;
		private static final int RESULT_FAILED = 1;
		private static final int RESULT_CANCELLED = 2;
		private int mTotal;
		private int mCount;

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Object... values) {
			// A spine file with matches publishes its group and children, which are added to the
			// adapter's backing lists here on the UI thread; the adapter is refreshed only then.
			if (values.length > 0) {
				// mGroupData and mChildData must stay the same length with matching order.
				mGroupData.add((Map<String, String>) values[0]);
				mChildData.add((List<Map<String, String>>) values[1]);
				mAdapter.notifyDataSetChanged();
			}
			this.mCount++;
			// Progress is scaled to 0..10000, the window progress range; each spine file publishes
			// once unless it throws, so mCount reaches mTotal on a full run.
			FindActivity.this
					.setProgress(this.mCount * Window.PROGRESS_END / this.mTotal);
		}

		@Override
		public void onPreExecute() {
			this.mCount = 0;
			this.mTotal = mSpineHrefList.size();
			FindActivity.this.setProgressBarVisibility(true);
			FindActivity.this.setProgress(0);
			FindActivity.this.setProgressBarIndeterminateVisibility(true);
		}

		/**
		 * @return 0 if successful, 1 if no search string is given, 2 if canceled
		 */
		@Override
		public Integer doInBackground(String... params) {
			int returnValue = 0;
			// Check search string
			if (params == null || params.length < 1) {
				returnValue = RESULT_FAILED;
			} else {
				String searchString = params[0];
				SAXParserFactory spf;
				try {
					spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					AssetManager am = getAssets();

					int size = mSpineHrefList.size();
					String href;
					// Loop through each xhtml file and get count
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							returnValue = RESULT_CANCELLED;
							break;
						}
						try {
							// Spine hrefs are URL-encoded, so they are decoded before being used
							// as a path.
							href = URLDecoder.decode(mSpineHrefList.get(i));
							// A new handler per file keeps counts and snippets from mixing between
							// files, while the one XMLReader is reused.
							XhtmlMatchCountHandler xmlHandler = new XhtmlMatchCountHandler(
									searchString);

							xr.setContentHandler(xmlHandler);
							InputStream is = null;
							try {
								if (mIsAsset) {
									is = am.open(new File(mOpfDir, href).getPath());
									xr.parse(new InputSource(is));
								} else {
									is = new FileInputStream(new File(mOpfDir, href));
									xr.parse(new InputSource(is));
								}
							} finally {
								if (is != null) {
									is.close();
								}
							}

							int count = xmlHandler.mCount;

							// Only files with matches become groups, so the group position differs
							// from the spine index; the spine index is kept in the map for the
							// click handler.
							if (count != 0) {
								HashMap<String, String> map = new HashMap<String, String>();
								int tocIndex = getTocIndex(i);
								map.put("spineIndex", String.valueOf(i));
								map.put("title", tocIndex != -1 ? mTocLabelList
										.get(tocIndex) : "");
								map.put("matches", String.valueOf(count)
										+ getString(R.string.find_activity_matches));
								publishProgress(map, xmlHandler.mMapList);
							} else {
								publishProgress();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (ParserConfigurationException e1) {
					e1.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
			return returnValue;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			FindActivity.this.setProgressBarVisibility(false);
			FindActivity.this.setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onPostExecute(Integer result) {
			FindActivity.this.setProgressBarVisibility(false);
			FindActivity.this.setProgressBarIndeterminateVisibility(false);
			// The no-match view replaces the whole content view, and is shown only when no spine
			// file matched.
			if (mGroupData.size() == 0) {
				showNoMatchFound();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		GoogleAnalyticsTracker.getInstance().trackPageView(Tracker.PAGE_BOOK_SEARCH);

		// Get variables from the calling activity's intent
		this.mSearchString = intent.getStringExtra("searchString");
		this.mSpineHrefList = intent.getStringArrayListExtra("spineHrefList");
		this.mTocContentList = intent.getStringArrayListExtra("tocContentList");
		this.mTocLabelList = intent.getStringArrayListExtra("tocLabelList");
		if (this.mSearchString == null || this.mSpineHrefList == null
				|| this.mTocContentList == null) {
			finish();
			return;
		}

		// Set opf directory
		String opfDirName = intent.getStringExtra("opfDir");
		if (opfDirName != null) {
			// "" stands for a root-level OPF, whose files are opened by name alone.
			this.mOpfDir = opfDirName.length() > 0 ? new File(opfDirName) : null;
		} else {
			finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The window features must be requested before setContentView, or requesting them throws.
		setTitle(this.getText(R.string.find_activity_title) + "\""
				+ this.mSearchString + "\"");
		setContentView(R.layout.find_activity);
		ExpandableListView expListView = (ExpandableListView) this
				.findViewById(R.id.find_activity_list);
		this.mGroupData = new ArrayList<Map<String, String>>();
		this.mChildData = new ArrayList<List<Map<String, String>>>();

		this.mAdapter = new SimpleExpandableListAdapter(this, mGroupData,
				R.layout.find_activity_result_group_row, new String[] { "title",
						"matches" }, new int[] { R.id.group_row1,
						R.id.group_row2 }, mChildData,
				R.layout.find_activity_result_child_row,
				new String[] { "text" }, new int[] { R.id.child_row }) {
			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(FindActivity.this,
							R.layout.find_activity_result_child_row, null);
				}
				TextView textView = (TextView) convertView.findViewById(R.id.child_row);
				if (textView != null) {
					// Each child map holds the prefix, middle and suffix strings built by
					// XhtmlMatchCountHandler; the middle is styled using their lengths.
					Map<String, String> map = (Map<String, String>) getChild(
							groupPosition, childPosition);
					String prefix = map.get("prefix");
					String middle = map.get("middle");
					String suffix = map.get("suffix");
					SpannableString text = new SpannableString(prefix + middle
							+ suffix);
					int begin = prefix.length();
					int end = begin + middle.length();
					text.setSpan(new StyleSpan(Typeface.BOLD), begin, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					text.setSpan(new UnderlineSpan(), begin, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setText(text);
				}
				return convertView;
			}
		};
		expListView.setAdapter(mAdapter);
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent();
				intent.putExtra("spineIndex", Integer
						.parseInt(mGroupData.get(groupPosition).get("spineIndex")));
				// The child position is the match's order within the spine file, given back as
				// itemIndex.
				intent.putExtra("itemIndex", childPosition);
				intent.putExtra("searchString", mSearchString);
				setResult(Activity.RESULT_OK, intent);
				finish();
				return true;
			}
		});
		onStartFindTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a still-running search from updating a destroyed activity.
		onCancelFindTask();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		try {
			inflater.inflate(R.menu.find_activity_menu, menu);
			result = true;
		} catch (InflateException e) {
			result = false;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.find_activity_menu_item_clear_history:
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this,
					BookViewSearchSuggestionsProvider.AUTHORITY,
					BookViewSearchSuggestionsProvider.MODE);
			suggestions.clearHistory();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Start the {@link CountMatchesTask}.
	 */
	private void onStartFindTask() {
		// Start/resume find task
		if (mFindTask == null || mFindTask.getStatus() == AsyncTask.Status.FINISHED) {
			mFindTask = new CountMatchesTask().execute(mSearchString);
		}
	}

	/**
	 * Cancel the {@link CountMatchesTask}.
	 */
	private void onCancelFindTask() {
		// Cancel find task if running
		if (mFindTask != null && mFindTask.getStatus() == AsyncTask.Status.RUNNING) {
			mFindTask.cancel(true);
			mFindTask = null;
		}
	}

	/**
	 * Display the 'no match found' view.
	 */
	private void showNoMatchFound() {
		View noMatchView = View.inflate(getApplicationContext(),
				R.layout.find_activity_no_match_found, null);
		this.setContentView(noMatchView);
	}

	/**
	 * Retrieves a table of contents index from a spine index. Tries to match
	 * the filename of the current spineHref to the filename of each href in
	 * tocContentList. If the filename is found, return its index. If not, try
	 * to match the current spineIndex - 1 and so on recursively.
	 * 
	 * @param spineIndex
	 *            The index of the current spine href.
	 * @return contentListIndex The index of the current content file in
	 *         tocContentList.
	 */
	private int getTocIndex(int spineIndex) {
		List<String> tocContentList = mTocContentList;
		String spineHref = mSpineHrefList.get(spineIndex);
		// An exact href match is tried first, then a TOC entry whose href without its '#' fragment
		// equals the spine href.
		int index = tocContentList.indexOf(spineHref);

		if (index == -1) {
			// Try cutting off the fragment in the href
			int size = tocContentList.size();
			for (int i = 0; i < size; i++) {
				if (tocContentList.get(i).split("#")[0].equals(spineHref)) {
					index = i;
					break;
				}
			}
		}

		// if we didn't find it, check if the one before it is there
		if (index == -1 && spineIndex != 0) {
			index = getTocIndex(spineIndex - 1);
		}
		return index;
	}
}
