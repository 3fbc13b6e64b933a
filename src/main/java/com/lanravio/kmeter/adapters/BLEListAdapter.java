/*
 * Supplies a ListView with one row per scanned Bluetooth LE device and shows only the device name.
 * getView reuses a recycled row when it gets one and reaches its TextView through a ViewHolder
 * stored in the view's tag. It inflates item_device_list only for new rows.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.model.BLEDeviceScanListModel;

import java.util.List;

public class BLEListAdapter extends BaseAdapter {

  private Context context;
  private List<BLEDeviceScanListModel> list;

  public BLEListAdapter(Context context, List<BLEDeviceScanListModel> list) {
    this.context = context;
    this.list = list;
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Object getItem(int i) {
    return list.get(i);
  }

  @Override
  public long getItemId(int i) {
    // Ids are just positions, so an item's id shifts when items before it are added or removed.
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ViewHolder holder;

    if (view == null) {
      view = inflater.inflate(R.layout.item_device_list, viewGroup, false);
      holder = new ViewHolder();
      holder.tvName = (TextView) view.findViewById(R.id.deviceName);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    final BLEDeviceScanListModel model = list.get(i);

    // A null or empty device name gives an empty label, so a reused row never shows the previous
    // device's name.
    String name = "";
    if (model.getDeviceName() != null && model.getDeviceName().length() > 0) {
      name = model.getDeviceName();
    }

    holder.tvName.setText(name);
    return view;
  }

  class ViewHolder {
    TextView tvName;
  }

}
