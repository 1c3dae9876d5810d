/*
 * Keeps a copy of its rows that is rebuilt in notifyDataSetChanged: the reading's message split
 * into lines, if dataValid is set and a reading is present, followed by every dtcList entry.
 * getCount, getItem and getView read only that copy. setDataValid and setReading each trigger a
 * rebuild, and the activity's handler triggers one per message.
 */
package com.example.android.bluetoothchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// the list: the lines of the current reading while its data is valid, then the dtcList lines
final class ObdListAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> dtcList;
    // The rows are copied on each refresh, so the list never sees dtcList change under it.
    private final List<String> rows = new ArrayList<>();
    /**
     * false hides the reading's lines without dropping the reading, so setDataValid(true) shows
     * the same reading again.
     */
    private boolean dataValid;
    private ObdReading reading;

    ObdListAdapter(Context context, List<String> dtcList) {
        this.context = context;
        this.dtcList = dtcList;
    }

    public void setDataValid(boolean dataValid) {
        this.dataValid = dataValid;
        notifyDataSetChanged();
    }

    public void setReading(ObdReading reading) {
        this.reading = reading;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        rows.clear();
        if (dataValid && (null != reading)) {
            // An empty message still gives one empty row, because "".split("\n") returns a single
            // empty string.
            rows.addAll(Arrays.asList(reading.getMessage().split("\n")));
        }
        rows.addAll(dtcList);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is one of this adapter's own recycled rows, so the cast to TextView holds.
        TextView view = (TextView) ((null != convertView) ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(rows.get(position));
        return view;
    }
}
