/*
 * Lists locally stored training records on the invite screen in a RecyclerView, showing each
 * record's exercise, date and comment. onCreateViewHolder inflates item_invite_user,
 * SimpleViewHolder caches the row's views, and onBindViewHolder fills the three text fields. No
 * click listeners are attached and the stored fragment is never called, so rows are display only.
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
import com.lanravio.kmeter.fragments.InviteUserFragment;
import com.lanravio.kmeter.model.TrainingLocalDataModel;

import java.util.List;

public class InviteUserAdapter extends RecyclerView.Adapter<InviteUserAdapter.SimpleViewHolder>{

  private Context context;
  /**
   * Read by position on every bind and never modified here, so changes must come from its owner
   * followed by a RecyclerView notify call.
   */
  private List<TrainingLocalDataModel> mainList;
  private InviteUserFragment fragment;

  public InviteUserAdapter(Context context, List<TrainingLocalDataModel> mainList, InviteUserFragment fragment) {
    this.context= context;
    this.mainList = mainList;
    this.fragment = fragment;
  }

  @NonNull
  @Override
  public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite_user, parent, false);
    return new SimpleViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final SimpleViewHolder holder, int position) {

    final TrainingLocalDataModel model = mainList.get(position);

    // Each of the three fields is cleared when its value is null or empty, so a recycled row shows
    // none of the previous record's text.
    if (model.getExercise() != null && model.getExercise().length() > 0) {
      holder.textExercise.setText(model.getExercise());
    } else {
      holder.textExercise.setText("");
    }

    // The date string is shown as stored, with no conversion.
    if (model.getDate() != null && model.getDate().length() > 0) {
      holder.textDate.setText(model.getDate());
    } else {
      holder.textDate.setText("");
    }

    if (model.getComment() != null && model.getComment().length() > 0) {
      holder.textComments.setText(model.getComment());
    } else {
      holder.textComments.setText("");
    }

  }

  @Override
  public int getItemCount() {
    return mainList.size();
  }

  public class SimpleViewHolder extends RecyclerView.ViewHolder {

    private LinearLayout linearItem;
    private TextView textName, textExercise, textDate, textComments;

    public SimpleViewHolder(View itemView) {
        super(itemView);

            linearItem   = (LinearLayout) itemView.findViewById(R.id.resultLinearItem);
            textName     = (TextView) itemView.findViewById(R.id.resultTextName);
            textExercise = (TextView) itemView.findViewById(R.id.resultTextExercise);
            textDate     = (TextView) itemView.findViewById(R.id.resultTextDate);
            textComments = (TextView) itemView.findViewById(R.id.resultTextComments);
    }
  }

}
