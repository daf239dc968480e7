package fr.welmevio.connectedpool.custom_views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One block of rows of a {@link SectionedRecyclerViewAdapter}: an optional header, its content
 * items and an optional footer, each inflated from the layout given to the constructor. A hidden
 * section takes no row at all.
 */
public abstract class Section {

    private final int headerResourceId;
    private final int footerResourceId;
    private final int itemResourceId;

    private boolean hasHeader;
    private boolean hasFooter;
    private boolean visible = true;

    /** Items only. */
    public Section(int itemResourceId) {
        this(0, 0, itemResourceId);
    }

    /** A header, then the items. */
    public Section(int headerResourceId, int itemResourceId) {
        this(headerResourceId, 0, itemResourceId);
    }

    /** A header, the items, then a footer. */
    public Section(int headerResourceId, int footerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.footerResourceId = footerResourceId;
        this.itemResourceId = itemResourceId;
        this.hasHeader = headerResourceId != 0;
        this.hasFooter = footerResourceId != 0;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader && headerResourceId != 0;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter && footerResourceId != 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    boolean isVisible() {
        return visible;
    }

    boolean hasHeader() {
        return hasHeader;
    }

    boolean hasFooter() {
        return hasFooter;
    }

    int getHeaderResourceId() {
        return headerResourceId;
    }

    int getFooterResourceId() {
        return footerResourceId;
    }

    int getItemResourceId() {
        return itemResourceId;
    }

    /** Rows this section takes in the list: header + items + footer, none when hidden. */
    int getSectionItemsTotal() {
        if (!visible) {
            return 0;
        }
        return getContentItemsTotal() + (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    /** Item view type of the content item at this position (0-based within the section). */
    public abstract int getItemViewTypeForPosition(int position);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new PlainViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    static class PlainViewHolder extends RecyclerView.ViewHolder {
        PlainViewHolder(View view) {
            super(view);
        }
    }
}
