package fr.welmevio.connectedpool.custom_views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter made of {@link Section}s, in the order they were added under their tags
 * (adding under a tag already there replaces that section in place). Each view type carries the
 * section's index and the kind of row: {@link #VIEW_TYPE_HEADER}, {@link #VIEW_TYPE_FOOTER} or an
 * item ({@link #VIEW_TYPE_ITEM} + the section's item view type).
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_ITEM = 2;
    /** View types of one section: header, footer and up to 998 item view types. */
    private static final int VIEW_TYPES_PER_SECTION = 1000;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public Map<String, Section> getSectionsMap() {
        return sections;
    }

    /**
     * Kind of the row at this adapter position: {@link #VIEW_TYPE_HEADER}, {@link #VIEW_TYPE_FOOTER},
     * or {@link #VIEW_TYPE_ITEM} + the section's item view type; -1 for a position outside the list
     * (such as RecyclerView.NO_POSITION).
     */
    public int getSectionItemViewType(int position) {
        if (position < 0 || position >= getItemCount()) {
            return -1;
        }
        return getItemViewType(position) % VIEW_TYPES_PER_SECTION;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int sectionIndex = 0;
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int base = sectionIndex * VIEW_TYPES_PER_SECTION;
                int inSection = position - start;
                if (section.hasHeader()) {
                    if (inSection == 0) {
                        return base + VIEW_TYPE_HEADER;
                    }
                    inSection--;
                }
                if (section.hasFooter() && inSection == section.getContentItemsTotal()) {
                    return base + VIEW_TYPE_FOOTER;
                }
                return base + VIEW_TYPE_ITEM + section.getItemViewTypeForPosition(inSection);
            }
            start += total;
            sectionIndex++;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        List<Section> list = new ArrayList<>(sections.values());
        Section section = list.get(viewType / VIEW_TYPES_PER_SECTION);
        int kind = viewType % VIEW_TYPES_PER_SECTION;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (kind == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        if (kind == VIEW_TYPE_FOOTER) {
            View view = inflater.inflate(section.getFooterResourceId(), parent, false);
            return section.getFooterViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view, kind - VIEW_TYPE_ITEM);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int inSection = position - start;
                if (section.hasHeader()) {
                    if (inSection == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    inSection--;
                }
                if (section.hasFooter() && inSection == section.getContentItemsTotal()) {
                    section.onBindFooterViewHolder(holder);
                    return;
                }
                section.onBindItemViewHolder(holder, inSection);
                return;
            }
            start += total;
        }
    }
}
