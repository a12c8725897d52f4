package com.daldanor.android.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.daldanor.android.R;
import com.daldanor.android.models.GRUpdate;

import java.util.ArrayList;

/**
 * Shows one row per update, with the update's name as text. Each row view keeps a ViewHolder in a
 * keyed tag, so a recycled row skips the view lookups.
 */
public class UpdateListAdapter extends ArrayAdapter<GRUpdate> {
    private final int resource;
    private final ArrayList<GRUpdate> updates;

    public UpdateListAdapter(Context context, int resource, ArrayList<GRUpdate> objects) {
        super(context, resource, objects);
        this.resource = resource;
        // The same list passed to super, kept so getView can index it directly. Changes to it are
        // seen through both references.
        this.updates = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GRUpdate update = updates.get(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent leaves out any layout params from the row's root
            // element.
            convertView = inflater.inflate(resource, null);
            viewHolder = new ViewHolder(convertView);
            // A keyed tag needs a resource id as key, so R.string.view_holder serves as that key.
            convertView.setTag(R.string.view_holder, viewHolder);
        } else {
            // Recycled views come only from this adapter's earlier rows, so the tag is set.
            viewHolder = (ViewHolder) convertView.getTag(R.string.view_holder);
        }
        viewHolder.nameTv.setText(update.getName());

        return convertView;
    }

    public static class ViewHolder {
        @InjectView(R.id.list_item_update_text) TextView nameTv;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
