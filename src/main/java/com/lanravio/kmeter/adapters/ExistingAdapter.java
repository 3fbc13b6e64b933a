/*
 * Lists users by first name in a RecyclerView. Each row has a remove icon that shows only in edit
 * mode and reports removals to ProfileFragment. The isCoach and isEdit flags are private and set
 * only in the constructor, so changing mode means building a new adapter. onBindViewHolder sets
 * the name, shows or hides the icon, and wires it to deleteItem with the position captured at bind
 * time.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.ProfileFragment;
import com.lanravio.kmeter.model.UserModel;

import java.util.List;

public class ExistingAdapter extends RecyclerView.Adapter<ExistingAdapter.ItemViewHolder> {

  private Context context;
	private List<UserModel> contactList;
	/**
	 * Passed unchanged to fragment.deleteItem with each removal.
	 */
	private boolean isCoach;
	private boolean isEdit;
	private ProfileFragment fragment;

	public ExistingAdapter(Context context, List<UserModel> contactList, boolean isCoach, boolean isEdit, ProfileFragment fragment) {
    this.context = context;
	  this.contactList = contactList;
	  this.isCoach = isCoach;
	  this.isEdit = isEdit;
	  this.fragment = fragment;
  }

  @NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_existing, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
		final UserModel model = contactList.get(position);
		final int pos = holder.getAdapterPosition();

		if(isCoach) {
			holder.tvName.setText(model.getFirstName());
		}else {
			holder.tvName.setText(model.getFirstName());
		}

		// Visibility is set explicitly in both cases, so every recycled row matches the adapter's
		// isEdit flag.
		if(isEdit) {
			holder.imageRemove.setVisibility(View.VISIBLE);
    } else {
      holder.imageRemove.setVisibility(View.GONE);
    }

    holder.imageRemove.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
			  // Sends the position captured at bind time, not the model, together with isCoach.
			  fragment.deleteItem(pos, isCoach);
      }
    });
	}

	@Override
	public int getItemCount() {
		return contactList.size();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {

		private TextView tvName;
		private ImageView imageRemove;

		private ItemViewHolder(View view) {
			super(view);
      tvName      = (TextView) view.findViewById(R.id.clientTextName);
      imageRemove = (ImageView)  view.findViewById(R.id.clientImageRemove);
		}
	}

}
