/*
 * Binds training results to swipeable RecyclerView rows that show exercise, date, comment and
 * first name, and sends taps back to the owning AllResultsFragment. onCreateViewHolder inflates
 * item_athlete_result and SimpleViewHolder caches its views. onBindViewHolder fills the text, sets
 * up a left swipe that reveals a delete panel, and attaches click handlers that carry the position
 * captured at bind time. The inherited swipe item manager (mItemManger) tracks which rows are
 * open; each bind registers the row with it, and the fragment can close all open rows through
 * closeAllViews.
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

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.AllResultsFragment;
import com.lanravio.kmeter.model.TrainingDataModel;
import com.lanravio.kmeter.utils.WVDateLib;

import java.util.List;

public class AllResultAdapter extends RecyclerSwipeAdapter<AllResultAdapter.SimpleViewHolder> {

	private Context context;
	/**
	 * Rows are read from this list by position in both onBindViewHolder and getItemCount, so the
	 * adapter shows whatever the owning fragment has put in it.
	 */
	private List<TrainingDataModel> mainList;
	private AllResultsFragment fragment;

	public AllResultAdapter(Context context, List<TrainingDataModel> mainList, AllResultsFragment fragment) {
		this.context= context;
		this.mainList = mainList;
		this.fragment = fragment;
	}

	@NonNull
	@Override
	public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_athlete_result, parent, false);
		return new SimpleViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull final SimpleViewHolder itemHolder, int position) {
		final TrainingDataModel model = mainList.get(position);

		if (model.getExercise() != null && model.getExercise().length() > 0) {
			itemHolder.textExercise.setText(model.getExercise());
		} else {
			itemHolder.textExercise.setText("");
		}

		// The stored set date goes through WVDateLib.convertDate before display; an absent or
		// empty date clears the field, as the other three text fields do, so a recycled row keeps
		// nothing from its previous item.
		if (model.getSetDate() != null && model.getSetDate().length() > 0) {
			itemHolder.textDate.setText(WVDateLib.convertDate(model.getSetDate()));
		} else {
			itemHolder.textDate.setText("");
		}

		if (model.getComment() != null && model.getComment().length() > 0) {
			itemHolder.textComments.setText(model.getComment());
		} else {
			itemHolder.textComments.setText("");
		}

		if (model.getFirstName() != null && model.getFirstName().length() > 0) {
			itemHolder.textName.setText(model.getFirstName());
		} else {
			itemHolder.textName.setText("");
		}

		// Captured once per bind; both listeners below pass this index to the fragment rather than
		// the model itself.
		final int pos = itemHolder.getAdapterPosition();

    // Only a left swipe is allowed, and it drags in the resultFrameDelete panel, which is laid
    // beneath the row.
    itemHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
    itemHolder.swipeLayout.setLeftSwipeEnabled(true);
    itemHolder.swipeLayout.setRightSwipeEnabled(false);

    itemHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemHolder.swipeLayout.findViewById(R.id.resultFrameDelete));

    itemHolder.frameDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// Open rows are closed and this layout is dropped from the manager's shown set before
        	// the fragment is asked to delete the item.
        	mItemManger.closeAllItems();
	        mItemManger.removeShownLayouts(itemHolder.swipeLayout);
	        fragment.deleteItem(pos);
        }
    });

    itemHolder.linearItem.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	fragment.performItemClick(pos);

        }
    });

    // Registers this row with the swipe manager so it can restore or reset the row's open state
    // for this position.
    mItemManger.bindView(itemHolder.itemView, position);

  }

  @Override
  public void closeAllItems() {
    super.closeAllItems();
  }

	@Override
	public int getItemCount() {
		return mainList.size();
	}

	/**
	 * Lets the fragment close every open row through the item manager.
	 */
	public void closeAllViews() {
		mItemManger.closeAllItems();
	}

  @Override
  public int getSwipeLayoutResourceId(int position) {
    // Must match the SwipeLayout id in the row layout; SimpleViewHolder looks up the same id, and
    // the swipe manager finds each row's layout by it.
    return R.id.resultSwipeLayout;
  }

	public class SimpleViewHolder extends RecyclerView.ViewHolder {

		 private SwipeLayout swipeLayout;
		 private LinearLayout linearItem, frameDelete;
		 private TextView textName, textExercise, textDate, textComments, textDelete;

		public SimpleViewHolder(View itemView) {
			super(itemView);

			swipeLayout = (SwipeLayout) itemView.findViewById(R.id.resultSwipeLayout);
			linearItem  = (LinearLayout) itemView.findViewById(R.id.resultLinearItem);
			frameDelete = (LinearLayout) itemView.findViewById(R.id.resultFrameDelete);
			textName     = (TextView) itemView.findViewById(R.id.resultTextName);
			textExercise = (TextView) itemView.findViewById(R.id.resultTextExercise);
			textDate     = (TextView) itemView.findViewById(R.id.resultTextDate);
			textComments = (TextView) itemView.findViewById(R.id.resultTextComments);
			textDelete   = (TextView) itemView.findViewById(R.id.resultTextDelete);
    }
  }

}
