/*
 * Lists server users by name in a RecyclerView. Each row has an invite button and a delete icon,
 * and both call back into DataFragment. onCreateViewHolder inflates item_data, ItemViewHolder
 * caches the three views, and onBindViewHolder sets the name and attaches both listeners. The
 * listeners capture the bound ServerUserModel itself, so the fragment receives the object rather
 * than a position.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.DataFragment;
import com.lanravio.kmeter.model.ServerUserModel;

import java.util.List;

public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ItemViewHolder> {

  private Context context;
	private List<ServerUserModel> contactList;
	private DataFragment dataFragment;

	public DataAdapter(Context context, List<ServerUserModel> contactList, DataFragment dataFragment) {
    this.context = context;
	  this.contactList = contactList;
		this.dataFragment = dataFragment;
  }

  @NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_data, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
		final ServerUserModel model = contactList.get(position);
		int pos = holder.getAdapterPosition();

		// A missing or empty name clears the label, so a recycled row shows no earlier user's
		// name.
		if (model.getName() != null && model.getName().length() > 0) {
			holder.dataTextName.setText(model.getName());
		} else {
			holder.dataTextName.setText("");
		}

		holder.dataButtonInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping invite hands this row's model to the fragment's moveToDetail.
				dataFragment.moveToDetail(model);
			}
		});

		holder.dataImgDelete.setOnClickListener(new View.OnClickListener() {
		  @Override
      public void onClick(View view) {
  			// The delete icon hands the same model to deleteLocalUser; the adapter itself never
  			// changes contactList.
  			dataFragment.deleteLocalUser(model);
		  }
    });
	}

	@Override
	public int getItemCount() {
		return contactList.size();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {

		private TextView dataTextName;
		private Button dataButtonInvite;
		private ImageView dataImgDelete;

		private ItemViewHolder(View view) {
			super(view);
      dataTextName       = (TextView) view.findViewById(R.id.dataTextName);
      dataButtonInvite   = (Button)   view.findViewById(R.id.dataButtonInvite);
      dataImgDelete      = (ImageView) view.findViewById(R.id.dataImgDelete);
		}
	}

}
