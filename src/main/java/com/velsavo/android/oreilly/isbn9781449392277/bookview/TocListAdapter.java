package com.velsavo.android.oreilly.isbn9781449392277.bookview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the Table of Contents list in the {@link TocActivity}
 *
 */
public class TocListAdapter extends BaseAdapter {
    /* member variables */
    private LayoutInflater mInflater;
    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int mCurrentPosition = -1;
    private int mHighlightColor;

    /* lists for holding data */
    private ArrayList<String> mTocLabelList;
    /**
     * Each depth pairs by index with the label at the same position; both lists must have the same
     * length.
     */
    private ArrayList<Integer> mTocDepthList;

    /**
     * Constructs a new {@link TocListAdapter}
     */
    public TocListAdapter(Context context) {
        init(context);
        mTocLabelList = new ArrayList<String>();
        mTocDepthList = new ArrayList<Integer>();
    }

    /**
     * Constructs a new {@link TocListAdapter} using values passed to the
     * constructor.
     * @param context The context to be used to initialize this adapter.
     */
    public TocListAdapter(Context context, List<String> tocList, List<Integer> depthList) {
        init(context);
        // The given lists are copied, so later changes to them do not reach the adapter.
        mTocLabelList = new ArrayList<String>(tocList);
        mTocDepthList = new ArrayList<Integer>(depthList);
    }

    /**
     * Constructs a new {@link TocListAdapter} using values passed to the
     * constructor that sets the currently selected item from the list.
     * 
     * @param context The context to be used to initialize this adapter.
     */
    public TocListAdapter(Context context, List<String> tocList,
            List<Integer> depthList, int currentPosition) {
        init(context);
        mTocLabelList = new ArrayList<String>(tocList);
        mTocDepthList = new ArrayList<Integer>(depthList);
        mCurrentPosition = currentPosition;
    }

    private void init(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHighlightColor = context.getResources().getColor(
                R.color.translucent_dark);
    }

    /**
     * Sets the current position for highlighting the selected item.
     * 
     * @param currentPosition
     */
    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    /**
     * @return The number of rows in the list.
     */
    @Override
    public int getCount() {
        return mTocLabelList.size();
    }

    /**
     * @return The item to be displayed.
     * @param position The position of the row to be displayed.
     */
    @Override
    public Object getItem(int position) {
        return mTocLabelList.get(position);
    }

    /**
     * @param position The position of the item.
     * @return The id of the item.
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable while the list stays unchanged.
        return position;
    }

    /**
     * Constructs a new view for a single row in the list.
     * 
     * @param position The position of the row to display.
     * @return The constructed view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate a view for a single row
        View view = mInflater.inflate(R.layout.book_view_toc_list_row, null);

        // Set up the view with the current row's data
        TextView textView = (TextView) view
                .findViewById(R.id.book_view_toc_list_row_text);
        textView.setText(mTocLabelList.get(position));

        // Set the padding and text size for the view
        int depth = mTocDepthList.get(position);

        // Deeper entries get smaller text and more left padding; every depth above 2 shares the
        // depth-2 size and is indented to 70.
        if (depth == 0) {
            textView.setTextSize(20);
            textView.setPadding(10, 10, 10, 10);
        } else if (depth == 1) {
            textView.setTextSize(16);
            textView.setPadding(30, 10, 10, 10);
        } else if (depth == 2) {
            textView.setTextSize(13);
            textView.setPadding(50, 10, 10, 10);
        } else if (depth > 2) {
            textView.setTextSize(13);
            textView.setPadding(70, 10, 10, 10);
        }

        // Highlight the current row
        if (position == mCurrentPosition) {
            textView.setBackgroundColor(mHighlightColor);
            textView.setTextColor(Color.WHITE);
        }

        return view;
    }
}
