/*
 * Shows custom exercises as swipeable RecyclerView rows, each with a title, an edit icon and a
 * delete panel that a left swipe reveals. Edits and deletes are passed to CustomExerciseFragment.
 * onCreateViewHolder inflates item_custom_excercise and SimpleViewHolder caches its views.
 * onBindViewHolder sets the title, sets up the swipe and attaches click handlers carrying the
 * position captured at bind time. The inherited swipe item manager tracks open rows: each bind
 * registers the row, a delete closes every open row first, and closeAllViews lets the fragment
 * close them on demand.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.CustomExerciseFragment;
import com.lanravio.kmeter.model.ExcerciseModel;

import java.util.List;

public class ExcerciseAdapter extends RecyclerSwipeAdapter<ExcerciseAdapter.SimpleViewHolder> {

    private Context context;
    private List<ExcerciseModel> arrayList;
    private CustomExerciseFragment fragment;

    public ExcerciseAdapter(Context context, List<ExcerciseModel> arrayList,CustomExerciseFragment fragment) {
        this.context= context;
        this.arrayList = arrayList;
        this.fragment = fragment;



    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_custom_excercise, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SimpleViewHolder holder, int position) {
        final ExcerciseModel model = arrayList.get(position);
        // The title is set only for models with a non-empty id; others get none, so a recycled
        // row keeps no other exercise's title.
        if (model.getId() != null && model.getId().length() > 0) {
            holder.customTextExercise.setText(model.getTitle());
        } else {
            holder.customTextExercise.setText("");
        }
        // Captured once per bind and passed to both deleteItem and editExercise, so the fragment
        // finds the exercise by its index in arrayList.
        final int pos = holder.getAdapterPosition();
        // Only a left swipe is allowed, with the FrameDelete panel laid beneath the row as that
        // edge's content.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.setLeftSwipeEnabled(true);
        holder.swipeLayout.setRightSwipeEnabled(false);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.FrameDelete));

        holder.FrameDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open rows are closed and this layout is removed from the manager's shown set
                // before the fragment deletes, so the manager does not keep treating the removed
                // row as open.
                mItemManger.closeAllItems();
                mItemManger.removeShownLayouts(holder.swipeLayout);
                fragment.deleteItem(pos);
            }
        });
        holder.img_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.editExercise(pos);
            }
        });
        // Lets the swipe manager restore or reset this row's open state for the given position.
        mItemManger.bindView(holder.itemView, position);

    }

    @Override
    public void closeAllItems() {
        super.closeAllItems();
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public void closeAllViews() {
        mItemManger.closeAllItems();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // This is the same id the holder uses for its SwipeLayout, and the swipe manager finds
        // each row's layout by it.
        return R.id.resultSwipeLayout;
    }

    public class SimpleViewHolder extends RecyclerView.ViewHolder {

        private SwipeLayout swipeLayout;
        private LinearLayout linearItem, FrameDelete;
        private TextView customTextExercise;
        private ImageView img_edit;
        private TextView Delete;

        public SimpleViewHolder(View itemView) {
            super(itemView);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.resultSwipeLayout);
            linearItem  = (LinearLayout) itemView.findViewById(R.id.resultLinearItem);
            FrameDelete = (LinearLayout) itemView.findViewById(R.id.FrameDelete);
            customTextExercise = (TextView) itemView.findViewById(R.id.customTextExercise);
            img_edit = (ImageView) itemView.findViewById(R.id.img_edit);
        }
    }
}
