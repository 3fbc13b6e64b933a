/*
 * Keeps two lists: filterList, the full user list given to the constructor, and itemModels, the
 * list currently shown, which the filter replaces. Selecting a row gives the user the next number
 * after the current maximum, and deselecting removes its number and closes the gap by shifting
 * higher numbers down. Selection state is stored on the UserModel objects, which both lists share,
 * so it survives filtering. getSelectedItem reads the full list, so selections hidden by a filter
 * are still returned in number order.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.model.UserModel;
import com.lanravio.kmeter.utils.CommonMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class Name: UserListAdapterWithCheckbox which extends RecyclerView.Adapter implement Filterable
 * <p>
 * Purpose: This class is used for a selectable user list.
 * <p>
 * Each selected user shows its selection order. The list can be filtered by
 * the user's first name.
 */
public class UserListAdapterWithCheckbox extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Declare variable
     */
    private List<UserModel> itemModels;
    /**
     * Despite its name, this is the unfiltered source list. Filtering and renumbering always walk
     * it.
     */
    private List<UserModel> filterList;
    private Context context;

    /**
     * Constructor of this class. The given list is used both as the shown list
     * and as the source for filtering.
     *
     * @param context
     * @param source     : users to show.
     */
    public UserListAdapterWithCheckbox(Context context, List<UserModel> source) {
        // Both fields start as the same list object, so until a filter is published, the shown
        // rows and the full list are identical.
        this.itemModels = source;
        this.filterList = source;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return itemModels.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_user_list_with_checkbox, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        initializeViews(itemModels.get(position), holder, position);
    }

    /**
     * Displays the user's name and selection order, and toggles the selection on click.
     *
     * @param user : user shown in this row.
     * @param holder : Adapter view content value.
     * @param positionItem : current adapter view position.
     */
    private void initializeViews(final UserModel user, RecyclerView.ViewHolder holder, int positionItem) {

        // Capitalises only the first letter, for example "anna" becomes "Anna". The rest of the
        // name is kept as typed.
        if (user.getFirstName() != null && user.getFirstName().length() > 0) {
            String firstWord = user.getFirstName().substring(0, 1).toUpperCase();
            firstWord = firstWord + user.getFirstName().substring(1);
            ((ItemViewHolder)holder).filterTextName.setText(firstWord);
        } else {
            ((ItemViewHolder)holder).filterTextName.setText("");
        }

        // A number of 0 means the user is not selected, so the badge is left blank.
        if (user.getSelectedValue() != 0 ) {
            ((ItemViewHolder)holder).filterTextNo.setText(String.valueOf(user.getSelectedValue()));
        }else {
            ((ItemViewHolder)holder).filterTextNo.setText("");
        }

        ((ItemViewHolder)holder).filterRelativeItem.setTag(positionItem);


        ((ItemViewHolder)holder).filterRelativeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tag holds the position at bind time and indexes the shown list, so after
                // filtering it points into the filtered results.
                int index = (int) ((LinearLayout)view).getTag();

                // updateOtherValues must run before this user's number is cleared. getMaxValue
                // still counts the old number while the loop runs.
                if (itemModels.get(index).isSelected()) {
                    updateOtherValues(itemModels.get(index).getUserId(),itemModels.get(index).getSelectedValue());
                    itemModels.get(index).setSelected(false);
                    itemModels.get(index).setSelectedValue(0);
                } else {
                    itemModels.get(index).setSelected(true);
                    // The new number is one past the highest in the full list. If no one is
                    // selected yet, the first pick becomes 1, assuming the comparator ranks by
                    // selection number.
                    itemModels.get(index).setSelectedValue(getMaxValue() + 1);
                }

                // A full rebind is needed because renumbering can change the badge on any row, not
                // only the tapped one.
                notifyDataSetChanged();


            }
        });

    }

    /**
     * Renumbers the other selected users after one is removed. Given A=1, B=2, C=3 and removing B
     * (2), the maximum is 3, which is not 2, so C drops to 2 and A keeps 1.
     */
    private void updateOtherValues(String userId, int selectedValue) {
        for (UserModel userModel : filterList) {

            if (userModel.isSelected()) {
                int otherUserValue = userModel.getSelectedValue();
                if (!userModel.getUserId().equals(userId)) {

                    // If the removed number is the highest, no one sits above it and nothing
                    // shifts. Any other user holding the same number is deselected.
                    if (selectedValue != getMaxValue()) {
                        if (otherUserValue > selectedValue) {
                            otherUserValue--;
                            userModel.setSelectedValue(otherUserValue);
                        } else if (otherUserValue < selectedValue) {
                            userModel.setSelectedValue(otherUserValue);
                        } else {
                            userModel.setSelected(false);
                            userModel.setSelectedValue(0);
                        }
                    }

                }


            }


        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        LinearLayout filterRelativeItem;

        TextView filterTextName;

        TextView filterTextNo;


        public ItemViewHolder(View itemView) {
            super(itemView);
            filterRelativeItem = (LinearLayout) itemView.findViewById(R.id.userLinearItem);
            filterTextName = (TextView) itemView.findViewById(R.id.tvUserName);
            filterTextNo = (TextView) itemView.findViewById(R.id.checkBox);
        }
    }

    private int getMaxValue() {

        // Returns the selection number of the user that UserModel's comparator ranks highest.
        // Collections.max throws NoSuchElementException on an empty list.
        return Collections.max(filterList,new UserModel()).getSelectedValue();
    }

    /**
     * Returns the selected users of the full list, ordered by selection number, including those
     * hidden by the current filter.
     */
    public List<UserModel> getSelectedItem() {
        // Reads the full list rather than the shown one, so a filter never hides a selection from
        // callers.
        List<UserModel> selectedUsers = new ArrayList<>();
        for (UserModel userModel : filterList) {
            if (userModel.isSelected()) {
                selectedUsers.add(userModel);
            }
        }

        // Orders the users by selection number, so a caller gets them in the order they were
        // picked.
        Collections.sort(selectedUsers, new Comparator<UserModel>() {
            @Override
            public int compare(UserModel o1, UserModel o2) {
                return o1.getSelectedValue().compareTo(o2.getSelectedValue());
            }
        });

        return selectedUsers;
    }


    /**
     * Marks every shown user with a matching id. The view is not refreshed here, so the caller
     * must trigger a rebind to show the change.
     */
    public void setSelectedItem(String userId,int value) {
        for (UserModel userModel : itemModels) {

            if (userModel.getUserId().equals(userId)) {
                userModel.setSelected(true);
                userModel.setSelectedValue(value);
            }
        }
    }

    /**
     * Performing filter on list.
     *
     * @return : List result which is return base found matching string from list.
     */
    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty constraint skips matching. The else branch then returns the
                // whole source list.
                if (constraint != null && constraint.length() > 0) {

                    String filterString = constraint.toString().toLowerCase();
                    ArrayList<UserModel> filterList = new ArrayList<>();

                    for (int i = 0; i < UserListAdapterWithCheckbox.this.filterList.size(); i++) {

                        final UserModel userModel = UserListAdapterWithCheckbox.this.filterList.get(i);

                        // Case-insensitive substring match on first name, e.g. "an" matches
                        // "Daniel". A user without a first name matches nothing.
                        final String text = userModel.getFirstName() == null ? "" : userModel.getFirstName().toLowerCase();
                        if (text.contains(filterString)) {
                            filterList.add(UserListAdapterWithCheckbox.this.filterList.get(i));
                        }
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                } else {

                    // The local filtered list is declared only inside the if block, so here
                    // filterList is the full source field.
                    results.count = filterList.size();
                    results.values = filterList;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    // Replaces the shown list with the match results. From here on, click indexes
                    // and getItemCount refer to these results.
                    itemModels = (List<UserModel>) results.values;
                    notifyDataSetChanged(); // UI update.
                    CommonMethods.showLogs("Filter List in adapter", " size of list " + itemModels.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

}
