/*
 * Merges several child adapters into one ListView and inserts a header row before each section.
 * Sections are kept in insertion order in a LinkedHashMap, and headers holds the titles in the
 * same order, so the n-th key lines up with the n-th header. addVideoEvents groups runs of events
 * by section name into EventsAdapter children. Every position lookup walks the sections in order,
 * treating each as one header plus its child's rows, and subtracts that size until the position
 * falls inside a section.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.torlavel.challenge.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedEventsAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "SectionedEventsAdapter";

    /**
     * Keys are section titles. Re-adding a title replaces its adapter in the map but still appends
     * another header, so titles must be unique to keep headers and sections aligned.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    public final ArrayAdapter<String> headers;
    /**
     * Header rows report type 0, and getItemViewType shifts child types to start at 1.
     */
    public final static int TYPE_SECTION_HEADER = 0;

    private static LayoutInflater mInflater;
    private Context mContext;
    private List<VideoSectionEvent> mEvents;


    public SectionedEventsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headers = new ArrayAdapter<String>(context, R.layout.row_list_header);
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
    }

    /**
     * Each event is compared only with the first event of the current run. As a result, only
     * adjacent events whose section names match (ignoring case) share an adapter, and the run's
     * first event supplies the title. For example, sections "Warm up", "warm up", "Core" give two
     * sections: "Warm up" with 2 events and "Core" with 1.
     */
    public void addVideoEvents(List<VideoSectionEvent> events) {
        this.setEvents(events);

        //Iterate over the events by section and create an ArrayList for each
        ArrayList<VideoSectionEvent> newEvents = new ArrayList<>();
        for(int i = 0; i < events.size(); i++) {
            // A different section name closes the current run as a new section and starts the next
            // run with this event.
            if(newEvents.size() != 0 && !newEvents.get(0).getSection().equalsIgnoreCase(events.get(i).getSection())) {
                //Add the last section
                addSection(newEvents.get(0).getSection(), new EventsAdapter(mContext, newEvents));
                newEvents = new ArrayList<>();
                newEvents.add(events.get(i));
            } else {
                newEvents.add(events.get(i));
            }
        }

        //Add the last section
        if (!newEvents.isEmpty()) {
            addSection(newEvents.get(0).getSection(), new EventsAdapter(mContext, newEvents));
        }
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) return section;
            // With sections of 3 and 2 events, position 0 is the first header and 1 to 3 map to
            // child positions 0 to 2. Position 4 is the second header, and 5 maps to the second
            // child's position 0.
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        // Reached only for positions past the last row.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            // Child types are offset by 1 plus the type counts of earlier sections, so each
            // section's types stay distinct. With two EventsAdapter children, each using
            // BaseAdapter's single default type 0, first-section rows report 1 and second-section
            // rows report 2.
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Positions beyond the last row get -1, which isEnabled treats as enabled.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so they cannot be clicked or selected.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section
            if (position == 0) return headers.getView(sectionnum, convertView, parent);
            // ListView only hands back a recycled view of the same view type, which is why each
            // section's types are kept distinct.
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public void onClick(View view) {

    }

    /**
     * Returns the full ungrouped list last passed to addVideoEvents.
     */
    public List<VideoSectionEvent> getEvents() {
        return mEvents;
    }

    public void setEvents(List<VideoSectionEvent> mEvents) {
        this.mEvents = mEvents;
    }
}
