/*
 * Spinner adapter whose first item serves as a blank placeholder. In the dropdown, position 0
 * becomes an invisible zero-height row, so only the real options can be picked.
 */
package uk.co.garlevel.remote.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.garlevel.remote.R;

public class DropDownAdapter extends ArrayAdapter<String> {
    public DropDownAdapter(Context context, int resource, String [] items) {
        super(context, resource, items);
        setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View v;

        // The placeholder row is replaced by a gone TextView of height 0.
        if (position == 0) {
            TextView tv = new TextView(getContext());
            tv.setVisibility(View.GONE);
            tv.setHeight(0);
            v = tv;
        }
        else {
            // convertView is passed as null so the zero-height view from position 0 is never
            // reused for a visible option.
            v = super.getDropDownView(position, null, parent);
        }

        return v;
    }
}
