package com.norratia.android.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header and footer views, each spanning a whole row above or below the items.
 * The grid's adapter is wrapped, so positions (clicks, getItemAtPosition, getAdapter()) count the
 * rows: a header or footer takes one row, its own cell followed by getNumColumns() - 1 empty
 * filler cells. The first item is therefore at getHeaderViewCount() * getNumColumns(). Before a
 * footer the last row of items is filled up with empty cells as well.
 */
public class HeaderFooterGridView extends GridView {
    private final ArrayList<FullWidthRow> headers = new ArrayList<FullWidthRow>();
    private final ArrayList<FullWidthRow> footers = new ArrayList<FullWidthRow>();
    private RowAdapter rowAdapter;
    private int measuredColumns = -1;

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        headers.add(new FullWidthRow(getContext(), v));
        rowsChanged();
    }

    public void addFooterView(View v) {
        footers.add(new FullWidthRow(getContext(), v));
        rowsChanged();
    }

    /**
     * Returns false, changing nothing, when v (or null) is not a header.
     */
    public boolean removeHeaderView(View v) {
        return removeRow(headers, v);
    }

    public boolean removeFooterView(View v) {
        return removeRow(footers, v);
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    private boolean removeRow(ArrayList<FullWidthRow> rows, View v) {
        for (int i = 0; i < rows.size(); i++) {
            FullWidthRow row = rows.get(i);
            if (row.content == v) {
                // The view leaves its row, so it can be added again later.
                row.removeView(v);
                rows.remove(i);
                rowsChanged();
                return true;
            }
        }
        return false;
    }

    private void rowsChanged() {
        if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        rowAdapter = adapter == null ? null : new RowAdapter(adapter);
        super.setAdapter(rowAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only once measured; positions move when it changes.
        if (getNumColumns() != measuredColumns) {
            measuredColumns = getNumColumns();
            rowsChanged();
        }
    }

    @Override
    protected void layoutChildren() {
        // Fillers take their height from the cell before them, which may have changed.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof FillerView) {
                getChildAt(i).forceLayout();
            }
        }
        super.layoutChildren();
    }

    private int columns() {
        return Math.max(getNumColumns(), 1);
    }

    /**
     * Holds a header or footer view and measures it to the grid's full inner width instead of
     * one column.
     */
    private final class FullWidthRow extends FrameLayout {
        final View content;

        FullWidthRow(Context context, View content) {
            super(context);
            this.content = content;
            addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft() - HeaderFooterGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * An empty cell as high as the cell before it in its row, since the grid starts the next row
     * below the row's last cell.
     */
    private static final class FillerView extends View {
        FillerView(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                int index = parent.indexOfChild(this);
                if (index > 0) {
                    height = parent.getChildAt(index - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * Lays the header rows, the items, the filler cells and the footer rows out as one list of
     * grid positions.
     */
    private final class RowAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        RowAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        /**
         * The items, plus, when footers follow, the empty cells that complete their last row.
         * Example: 5 items in 2 columns take 6 cells.
         */
        private int itemCells() {
            int count = adapter.getCount();
            if (footers.isEmpty()) {
                return count;
            }
            return (count + columns() - 1) / columns() * columns();
        }

        /**
         * The item index at a position, or -1 for a header, footer or filler cell.
         */
        private int itemIndex(int position) {
            int index = position - headerCells();
            return index >= 0 && index < adapter.getCount() ? index : -1;
        }

        /**
         * The header or footer whose own cell is at a position, or null.
         */
        private FullWidthRow rowAt(int position) {
            if (position % columns() != 0) {
                // Rows start at multiples of the column count, also after the filled-up items.
                return null;
            }
            if (position < headerCells()) {
                return headers.get(position / columns());
            }
            int footerCell = position - headerCells() - itemCells();
            if (footerCell >= 0) {
                return footers.get(footerCell / columns());
            }
            return null;
        }

        @Override
        public int getCount() {
            return headerCells() + itemCells() + footers.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            int index = itemIndex(position);
            return index >= 0 ? adapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            int index = itemIndex(position);
            return index >= 0 ? adapter.getItemId(index) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && footers.isEmpty() && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int index = itemIndex(position);
            return index >= 0 && adapter.isEnabled(index);
        }

        @Override
        public int getViewTypeCount() {
            // The wrapped types, then one for the fillers. Header and footer rows are not recycled.
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int index = itemIndex(position);
            if (index >= 0) {
                return adapter.getItemViewType(index);
            }
            return rowAt(position) != null ? AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = itemIndex(position);
            if (index >= 0) {
                return adapter.getView(index, convertView, parent);
            }
            FullWidthRow row = rowAt(position);
            if (row != null) {
                return row;
            }
            View filler = convertView instanceof FillerView ? convertView : new FillerView(getContext());
            filler.forceLayout();
            return filler;
        }

        /**
         * The grid also hears the wrapped adapter's own changes.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
