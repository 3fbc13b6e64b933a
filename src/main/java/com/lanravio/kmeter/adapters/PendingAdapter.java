/*
 * Lists users with pending verification by first name. Each row shows either a waiting label or
 * accept and reject buttons, depending on which side has verified. onBindViewHolder picks the
 * labels from the model's coach and user verification flags, read from the side given by isCoach.
 * Both buttons call ProfileFragment.setPendingAction with the position captured at bind time and
 * an action code.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.ProfileFragment;
import com.lanravio.kmeter.model.UserModel;

import java.util.List;

public class PendingAdapter extends RecyclerView.Adapter<PendingAdapter.ItemViewHolder> {

  private Context context;
	private List<UserModel> contactList;
	/**
	 * Chooses which of the two verification flags onBindViewHolder treats as the other party's.
	 */
	private boolean isCoach;
	private ProfileFragment fragment;

	public PendingAdapter(Context context, List<UserModel> contactList, boolean isCoach, ProfileFragment fragment) {
    this.context = context;
	  this.contactList = contactList;
	  this.isCoach = isCoach;
	  this.fragment = fragment;
  }

  @NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pending, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
		final UserModel model = contactList.get(position);
		final int pos = holder.getAdapterPosition();

		// Both branches set the same first name. The name is set only when it is non-empty, else
		// cleared, so a recycled row keeps no other user's name.
		if (model.getFirstName() != null && model.getFirstName().length() > 0) {
			 	if(isCoach) {
					holder.tvName.setText(model.getFirstName());
				}else {
					holder.tvName.setText(model.getFirstName());
				}
		} else {
			holder.tvName.setText("");
		}

		// Client view: if the coach flag is "1" and the user flag is "0", only the pending label
		// shows. If the coach flag is "0", the accept and reject buttons show instead.
		if(!isCoach) {

			// The flags are compared as the strings "1" and "0", not as numbers.
			if (model.getCoachVerify().equals("1") && model.getUserVerify().equals("0")) {
				holder.tvPendingRequest.setVisibility(View.VISIBLE);
				holder.tvAcceptRequest.setVisibility(View.GONE);
				holder.tvRejectRequest.setVisibility(View.GONE);
			} else if(model.getCoachVerify().equals("0")) {
				holder.tvPendingRequest.setVisibility(View.GONE);
				holder.tvAcceptRequest.setVisibility(View.VISIBLE);
				holder.tvRejectRequest.setVisibility(View.VISIBLE);
			}

		}else {
			// Coach view mirrors this with the flags swapped. For example, user "1" and coach "0"
			// shows the pending label, while user "0" shows accept and reject.
			if (model.getUserVerify().equals("1") && model.getCoachVerify().equals("0")) {
        holder.tvPendingRequest.setVisibility(View.VISIBLE);
        holder.tvAcceptRequest.setVisibility(View.GONE);
        holder.tvRejectRequest.setVisibility(View.GONE);
      } else if(model.getUserVerify().equals("0")) {
        holder.tvPendingRequest.setVisibility(View.GONE);
        holder.tvAcceptRequest.setVisibility(View.VISIBLE);
        holder.tvRejectRequest.setVisibility(View.VISIBLE);
      }
		}

    holder.tvAcceptRequest.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Accept sends action code "1" and reject below sends "2", both for the position captured
        // at bind time.
        fragment.setPendingAction(pos, "1");
      }
    });

    holder.tvRejectRequest.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        fragment.setPendingAction(pos, "2");
      }
    });

	}

	@Override
	public int getItemCount() {
		return contactList.size();
	}

	class ItemViewHolder extends RecyclerView.ViewHolder {

		private TextView tvName, tvRejectRequest, tvAcceptRequest, tvPendingRequest;
		private LinearLayout linearItem;

		private ItemViewHolder(View view) {
			super(view);
			linearItem = (LinearLayout) view.findViewById(R.id.pendingLinearItem);
      tvName = (TextView) view.findViewById(R.id.clientTextName);
      tvRejectRequest = (TextView) view.findViewById(R.id.tvRejectRequest);
      tvAcceptRequest = (TextView) view.findViewById(R.id.tvAcceptRequest);
      tvPendingRequest = (TextView) view.findViewById(R.id.tvPendingRequest);
		}
	}

}
