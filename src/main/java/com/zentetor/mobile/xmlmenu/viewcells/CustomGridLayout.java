/*
 * Arranges the cells that the data source supplies into rows of equal-width slots inside a
 * GridLayout, with the column count taken from the delegate. reloadData does nothing until both
 * the delegate and the data source are set; once they are, it clears the grid and rebuilds it
 * through loadLackingItems, then resizes each cell. Each row is a horizontal LinearLayout that
 * takes one grid row in column 0. The available height and width are stored here and pushed to
 * every loaded cell, both when they are set and again on configuration changes, so each cell can
 * size itself.
 */
package com.zentetor.mobile.xmlmenu.viewcells;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.ArrayList;

public class CustomGridLayout extends GridLayout {
    /**
     * Private fields
     */
    private ICustomGridLayoutDelegate customGridLayoutDelegate = null;
    private ICustomGridLayoutDataSource customGridLayoutDataSource = null;
    /**
     * Cells in item-index order, so getIndex and getCell map directly between a cell and its
     * data-source index; loadLackingItems appends to it and reloadData clears it first.
     */
    private ArrayList<XmlItemCell> visibleViews = new ArrayList<XmlItemCell>();
    /**
     * Last dimensions passed to setAvailableDimensions; onConfigurationChanged hands these same
     * stored values back to the cells, because it has no new measurement of its own.
     */
    private int availableHeight = 0;
    private int availableWidth = 0;

    /**
     * Custom grid layout data source interface
     */
    public interface ICustomGridLayoutDataSource {
        int getNumberOfItems(CustomGridLayout customGridLayout);

        XmlItemCell getCellView(int relativeIndex);
    }

    /**
     * Custom grid layout delegate interface
     */
    public interface ICustomGridLayoutDelegate {
        int getNumberOfVisibleColumns(CustomGridLayout customGridLayout);

        int getNumberOfVisibleRows(CustomGridLayout customGridLayout);
    }

    public CustomGridLayout(Context context) {
        super(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCustomGridLayoutDelegate(ICustomGridLayoutDelegate customGridLayoutDelegate) {
        this.customGridLayoutDelegate = customGridLayoutDelegate;
    }

    public void setCustomGridLayoutDataSource(ICustomGridLayoutDataSource customGridLayoutDataSource) {
        this.customGridLayoutDataSource = customGridLayoutDataSource;
    }

    public ArrayList<XmlItemCell> getVisibleViews() {
        return visibleViews;
    }

    public int getAvailableHeight() {
        return availableHeight;
    }

    public int getAvailableWidth() {
        return availableWidth;
    }

    /**
     * Takes height before width; a caller that swaps them gets cells sized on the wrong axis.
     * Cells that are already loaded are resized at once.
     */
    public void setAvailableDimensions(int availableHeight, int availableWidth) {
        this.availableHeight = availableHeight;
        this.availableWidth = availableWidth;
        if (visibleViews != null) {
            for (XmlItemCell cell : visibleViews) {
                cell.setAvailableHeight(availableHeight);
                cell.setAvailableWidth(availableWidth);
                cell.resizeCell();
            }
        }
    }

    /**
     * Order matters: views and the list are cleared before loading, so loadLackingItems starts at
     * index 0 and builds every row from scratch. Cells loaded here receive no dimensions from this
     * method; they resize with whatever values they already hold.
     */
    public void reloadData() {
        if ((this.customGridLayoutDelegate == null) || (customGridLayoutDataSource == null)) {
            return;
        }

        removeAllViews();
        visibleViews.clear();
        loadLackingItems();

        for (XmlItemCell cell : visibleViews) {
            cell.resizeCell();
        }
    }

    public int getIndex(XmlItemCell cell) {
        return visibleViews.indexOf(cell);
    }

    public XmlItemCell getCell(int index) {
        return visibleViews.get(index);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (visibleViews != null) {
            for (XmlItemCell cell : visibleViews) {
                cell.setAvailableHeight(availableHeight);
                cell.setAvailableWidth(availableWidth);
                cell.resizeCell();
            }
        }
    }

    /**
     * Private methods
     */
    private void loadLackingItems() {
        // With visibleViews already cleared, visibleItemCount is 0, so every item from 0 up to
        // itemCount is requested from the data source.
        int columnCount = customGridLayoutDelegate.getNumberOfVisibleColumns(this);
        int visibleItemCount = visibleViews.size();
        int index = visibleItemCount;
        // Rounds the item count up to whole rows: 5 items in 3 columns give lastRow 2 and a target
        // of 6, so the loop stops at itemCount 5. A column count of 0 makes the target 0, and
        // nothing loads.
        int lastRow = (int) Math.ceil((double) customGridLayoutDataSource.getNumberOfItems(this) / columnCount);
        int visibleItemTarget = lastRow * columnCount;
        int itemCount = customGridLayoutDataSource.getNumberOfItems(this);

        int indexRow = 0;
        int indexCellPerRow = 0;
        // Placeholder row; when loading starts at index 0, the first iteration replaces it before
        // any cell is added.
        GridLayout.LayoutParams LLParams = new GridLayout.LayoutParams(
                GridLayout.spec(indexRow),
                GridLayout.spec(0));
        LLParams.width = LayoutParams.MATCH_PARENT;
        LLParams.height = LayoutParams.WRAP_CONTENT;
        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new GridLayout.LayoutParams(LLParams));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        boolean addll = false;
        while (index < visibleItemTarget && index < itemCount) {
            if (index >= visibleItemCount) {
                if (customGridLayoutDataSource != null) {
                    XmlItemCell cellView = customGridLayoutDataSource.getCellView(index);
                    visibleViews.add(cellView);

                    // At the first index of each row after the first, the finished row is added to
                    // the grid and the row counter advances, so the next row gets the next grid
                    // row spec.
                    if (index % customGridLayoutDelegate.getNumberOfVisibleColumns(this) == 0) {
                        if (index > 0) {
                            addView(ll);
                            indexRow++;
                            indexCellPerRow = 0;
                        }
                    }

                    if (index % customGridLayoutDelegate.getNumberOfVisibleColumns(this) == 0) {
                        GridLayout.LayoutParams LLParams1 = new GridLayout.LayoutParams(
                                GridLayout.spec(indexRow),
                                GridLayout.spec(0));
                        LLParams1.width = LayoutParams.MATCH_PARENT;
                        LLParams1.height = LayoutParams.WRAP_CONTENT;
                        ll = new LinearLayout(getContext());
                        ll.setLayoutParams(new GridLayout.LayoutParams(LLParams1));
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    // Zero width with weight 1 gives every slot in a row an equal share of the row
                    // width.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                    ll.addView(cellView, params);
                    indexCellPerRow++;
                    addll = true;
                }
            }
            index++;
        }

        // Pads the last row with weighted Space views so that a short row keeps the same slot
        // widths: with 5 items in 3 columns, row 1 holds two cells and one Space. With no items,
        // no row is added.
        if (addll) {
            for (int i = 0; i < customGridLayoutDelegate.getNumberOfVisibleColumns(this) - indexCellPerRow; i++) {
                Space space = new Space(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                ll.addView(space, params);
            }
            addView(ll);
        }
    }
}
