/*
 * Shows subscription plans as a single-choice list and hands the tapped plan to a
 * SubscriptionFragment through selectedPlan. Each row shows a duration, a price and a description,
 * each taken from the plan only when the field is present. The check mark and yellow border follow
 * lastSelectedPosition, and a full rebind after each click moves them to the new row.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.fragments.SubscriptionFragment;
import com.lanravio.kmeter.model.SubscriptionPlan;
import com.lanravio.kmeter.utils.CommonMethods;

import java.util.List;

public class SubscriptionPlanAdapter extends RecyclerView.Adapter<SubscriptionPlanAdapter.ItemViewHolder> {

    private Context context;
    private List<SubscriptionPlan> planList;
    /**
     * Position of the chosen plan. It is -1 until a row is tapped, so nothing starts checked.
     */
    private int lastSelectedPosition = -1;
    private SubscriptionFragment fragment;

    public SubscriptionPlanAdapter(Context context, List<SubscriptionPlan> planList, SubscriptionFragment fragment) {
        this.context = context;
        this.planList = planList;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription_plan, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final SubscriptionPlan model = planList.get(position);
        final int pos = holder.getAdapterPosition();

        // Duration
        if (model.getIsMonthly() != null && model.getIsMonthly().length() > 0 && model.getIsMonthly().equals("1")) {
            // The duration appears only when isMonthly is exactly "1" and renewMonth is non-empty.
            // renewMonth must parse as an integer: for "3" the row reads "3" plus the plural of
            // months for a count of 3.
            if (model.getRenewMonth() != null && model.getRenewMonth().length() > 0) {
                holder.tvDuration.setText(String.valueOf(model.getRenewMonth() + " " + context.getResources().getQuantityString(R.plurals.months, Integer.valueOf(model.getRenewMonth()))));
            }
        }

        // price
        if (model.getAmount() != null && model.getAmount().length() > 0) {
            if (model.getCurrency() != null && model.getCurrency().length() > 0) {
                // Shown as amount, a space, then currency, and only when both are non-empty.
                holder.tvPrice.setText(String.valueOf(model.getAmount() + " " + model.getCurrency()));
            }
        }

        // Plan desc
        if (model.getDescription() != null && model.getDescription().length() > 0) {
            // Left as it is when the description is null or empty.
            holder.tvPlan.setText(model.getDescription());
        }

        // Only the row whose position equals lastSelectedPosition is checked.
        holder.tvUsers.setChecked(lastSelectedPosition == position);
        // Resets to transparent before adding the border, because a recycled view may have shown
        // the selected state.
        holder.linearView.setBackgroundColor(CommonMethods.getColorWrapper(context, android.R.color.transparent));
        if (holder.tvUsers.isChecked()) {
            holder.linearView.setBackground(CommonMethods.getDrawableWrapper(context, R.drawable.yellow_border_padding));
        }
        holder.linearItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position was captured at bind time. Rebinding every row afterwards clears
                // the check and border from the previous choice.
                lastSelectedPosition = pos;
                if (lastSelectedPosition != RecyclerView.NO_POSITION) {
                    fragment.selectedPlan(planList.get(lastSelectedPosition));
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return planList.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout linearItem, linearView;
        private TextView tvDuration, tvPrice, tvPlan;
        private RadioButton tvUsers;


        private ItemViewHolder(View view) {
            super(view);
            linearItem = (LinearLayout) view.findViewById(R.id.planLinearItem);
            linearView = (LinearLayout) view.findViewById(R.id.planLinearView);
            tvDuration = (TextView) view.findViewById(R.id.planTextDuration);
            tvPrice = (TextView) view.findViewById(R.id.planTextPrice);
            tvPlan = (TextView) view.findViewById(R.id.planTextPlan);
            tvUsers = (RadioButton) view.findViewById(R.id.planTextUser);
        }
    }
}
