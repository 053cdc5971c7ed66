/*
 * Backs a ListView with VideoSectionEvent rows, each showing a title and a time code formatted as
 * minutes and seconds. The title uses a custom font loaded from the app's assets. Rows are
 * recycled through a ViewHolder stored in the view's tag, so view lookups and the typeface
 * assignment happen only when a row is first inflated. setItems replaces the list without
 * notifying observers, so the caller decides when the list redraws.
 */
package com.torlavel.challenge.common.listview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlavel.challenge.R;

import java.util.ArrayList;

public class EventsAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "EventsAdapter";

    private LayoutInflater mInflater;
    private ArrayList<VideoSectionEvent> mData = new ArrayList<VideoSectionEvent>();
    private Typeface mTitleTypeface;

    public EventsAdapter(Context context, ArrayList<VideoSectionEvent> items) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = items;
        // Loaded once per adapter and reused by every inflated title view, instead of being read
        // from assets for each row.
        mTitleTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Light.otf");
    }

    /**
     * Does not call notifyDataSetChanged, so the ListView keeps showing the old rows until
     * something triggers a refresh.
     */
    public void setItems(ArrayList<VideoSectionEvent> items) {
        mData = items;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public VideoSectionEvent getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a freshly inflated row gets a new holder and the typeface. A recycled row carries
        // both from its first use.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_video_section_event, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.row_video_section_event_title_tv);
            holder.title.setTypeface(mTitleTypeface);
            holder.time = (TextView)convertView.findViewById(R.id.row_video_section_event_time_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Put content into Views
        VideoSectionEvent event = mData.get(position);
        holder.title.setText(event.getTitle());

        //Convert the timeCode (in seconds) to MM:SS
        int timeCode = event.getTimeCode();
        // Integer division and remainder: 125 seconds gives minutes 2 and secs 5, shown as "2:05".
        // Minutes are not capped, so 3725 seconds shows "62:05".
        int minutes = timeCode/60;
        int secs = timeCode % 60;
        String displayFormat = "%d:%02d";
        String time = String.format(displayFormat, minutes, secs);

        holder.time.setText(time);

        return convertView;
    }



    public static class ViewHolder {
        public TextView title;
        public TextView time;
    }



    @Override
    public void onClick(View view) {

    }
}
