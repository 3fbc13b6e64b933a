/*
 * Fills a spinner-style list with TeamClubSportModel entries, using one layout for both the closed
 * view and the drop-down rows. The isCountry flag passed at construction decides whether each row
 * shows the model's name or its title.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.model.TeamClubSportModel;

import java.util.List;

public class TeamAdapter extends ArrayAdapter<TeamClubSportModel> {

    private final Context mContext;
    private final List<TeamClubSportModel> items;
    private final int mResource;
    private final LayoutInflater mInflater;
    private final boolean isCountry;

    // Constructor
    public TeamAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<TeamClubSportModel> objects,boolean isCountry) {
        // A textViewResourceId of 0 means the base adapter does not bind text itself.
        // createItemView fills teamTextName instead.
        super(context, resource, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mResource = resource;
        items = objects;
        this.isCountry = isCountry;
    }


    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent){
        // A fresh view is inflated on every call, and convertView is not reused.
        final View view = mInflater.inflate(mResource, parent, false);
        TextView offTv = (TextView) view.findViewById(R.id.teamTextName);

        TeamClubSportModel model = items.get(position);

        // When isCountry is true the name is shown, otherwise the title. An empty or null value
        // leaves the inflated layout's text unchanged.
        if (isCountry) {
            if (model.getName() != null && model.getName().length() > 0) {
                offTv.setText(model.getName());
            }
        } else {
            if (model.getTitle() != null && model.getTitle().length() > 0) {
                offTv.setText(model.getTitle());
            }
        }
        return view;
    }
}
