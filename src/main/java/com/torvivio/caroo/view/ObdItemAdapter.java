/*
 * List adapter that shows ObdItem entries with the obd_item layout. Each row view is inflated
 * once, then reused with the holder stored in its tag, and filled with the item's name and value.
 */
package com.torvivio.caroo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvivio.skids.R;

import java.util.List;

class ObdItemAdapter extends ArrayAdapter {
	final MyCarDetailLayout layout;
	
    private LayoutInflater inflater;

    public ObdItemAdapter(MyCarDetailLayout layout, Context context,
            List list) {
        super(context, R.layout.obd_item, list);
        this.layout = layout;

        // The inflater is looked up once here rather than on every getView call.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ObdItemHolder holder;

        // A null convertView means there is no row to reuse, so a new row is inflated and its
        // holder is attached as the tag; a reused row gets its holder back from that tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.obd_item, null);
            holder = new ObdItemHolder(layout, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ObdItemHolder) convertView.getTag();
        }

        // The list is raw, so each entry is cast, and an element that is not an ObdItem throws
        // ClassCastException.
        ObdItem item = (ObdItem) getItem(position);
        holder.getNameView().setText(item.getName());
        holder.getValueView().setText(item.getValue());

        return convertView;
    }

}
