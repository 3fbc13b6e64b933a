/*
 * Shows subscription categories as a single-choice list and reports the chosen one to a
 * SubscriptionFragment. Each bind builds the row's styled name and user-limit text, and it draws
 * the row as selected when its position equals the stored selection. A click stores the row's
 * position, passes that category and its position to the fragment's selectedCategory, and rebinds
 * every row so that only one radio button stays checked.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.SubscriptionFragment;
import com.lanravio.kmeter.model.SubscriptionCategory;
import com.lanravio.kmeter.utils.CommonMethods;

import java.util.List;

public class SubscriptionCategoryAdapter extends RecyclerView.Adapter<SubscriptionCategoryAdapter.ItemViewHolder> {

    private Context context;
    private List<SubscriptionCategory> categoryList;
    /**
     * Position of the chosen row. It starts at -1, so no row is checked until the user taps one.
     */
    private int lastSelectedPosition = -1;
    private SubscriptionFragment fragment;

    public SubscriptionCategoryAdapter(Context context, List<SubscriptionCategory> categoryList, SubscriptionFragment fragment) {
        this.context = context;
        this.categoryList = categoryList;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription_category, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final SubscriptionCategory model = categoryList.get(position);
        // Captured at bind time and used by the click listener. The listener relies on
        // notifyDataSetChanged rebinding every row, which keeps this value current after the list
        // changes.
        final int pos = holder.getAdapterPosition();

        // Rows alternate colours: even positions (0, 2, …) get grey text and odd positions get
        // orange text.
        if (position % 2 == 0) {
            holder.tvName.setTextColor(CommonMethods.getColorWrapper(context, R.color.subGrey));
        } else {
            holder.tvName.setTextColor(CommonMethods.getColorWrapper(context, R.color.subOrange));
        }

        // Cleared first, so a recycled row keeps no other category's name or user limit.
        holder.tvName.setText("");
        holder.tvUsers.setText("");
        // The name is set only when both a non-empty title and a non-null subtitle exist. A title
        // with a null subtitle leaves the row blank.
        if (model.getTitle() != null && model.getTitle().length() > 0) {
            if (model.getSubTitle() != null) {
                String charSequence = model.getTitle() + " " + model.getSubTitle();
                SpannableStringBuilder str = new SpannableStringBuilder(charSequence);
                // Makes the title bold. The title begins the string, so for title "Pro" and
                // subtitle "Team" the text is "Pro Team" and the bold span covers characters 0 to
                // 3.
                str.setSpan(new StyleSpan(Typeface.BOLD), charSequence.indexOf(model.getTitle()), charSequence.indexOf(model.getTitle()) + String.valueOf((model.getTitle())).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvName.setText(str);
                if (model.getSubTitle() != null && model.getSubTitle().length() > 0) {
                    // Makes the subtitle italic. lastIndexOf finds it at the end, so in "Pro Team"
                    // the span covers characters 4 to 8.
                    str.setSpan(new StyleSpan(Typeface.ITALIC), charSequence.lastIndexOf(model.getSubTitle()), charSequence.lastIndexOf(model.getSubTitle()) + String.valueOf((model.getSubTitle())).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.tvName.setText(str);
                }
            }
        }

        // Builds the coach_up_to text, the limit and the users text, joined by spaces.
        if (model.getUserLimit() != null && model.getUserLimit().length() > 0) {
            holder.tvUsers.setText(String.valueOf(context.getString(R.string.coach_up_to) + " " + model.getUserLimit() + " " + context.getString(R.string.users)));
        }
        // Marks this row's radio button when it is the stored selection. Every other row is
        // unchecked on the same pass.
        holder.tvUsers.setChecked(lastSelectedPosition == position);

        // Resets to transparent first, so a recycled view doesn't keep the yellow border of an
        // earlier selection.
        holder.linearView.setBackgroundColor(CommonMethods.getColorWrapper(context, android.R.color.transparent));
        if (holder.tvUsers.isChecked()) {
            holder.linearView.setBackground(CommonMethods.getDrawableWrapper(context, R.drawable.yellow_border_padding));
        }
        holder.linearItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the captured position was NO_POSITION, the stored selection becomes -1 and
                // the fragment is not called. The full rebind still runs either way.
                lastSelectedPosition = pos;
                if (lastSelectedPosition != RecyclerView.NO_POSITION) {
                    fragment.selectedCategory(categoryList.get(lastSelectedPosition), lastSelectedPosition);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout linearItem, linearView;
        private TextView tvName;
        private RadioButton tvUsers;


        private ItemViewHolder(View view) {
            super(view);
            linearItem = (LinearLayout) view.findViewById(R.id.categoryLinearItem);
            linearView = (LinearLayout) view.findViewById(R.id.categoryLinearView);
            tvName = (TextView) view.findViewById(R.id.categoryTextName);
            tvUsers = (RadioButton) view.findViewById(R.id.categoryTextUser);
        }
    }
}
