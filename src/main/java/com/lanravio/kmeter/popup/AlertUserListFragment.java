/*
 * Shows a list of users taken from the arguments, lifting out the one whose id matches the given
 * user id to act as a clickable heading, with an optional footer entry below. Each tap reports
 * back through AlertUserListFragmentCallback on the host Activity and then dismisses the dialog,
 * passing the "from" argument back unchanged. A list row reports its own UserModel, the heading
 * reports a new UserModel built from the user id and heading text, and the footer reports a null
 * model with the footer text.
 */
package com.lanravio.kmeter.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.model.UserModel;

import java.util.ArrayList;
import java.util.Iterator;

public class AlertUserListFragment extends DialogFragment {
    private AlertUserListFragmentCallback mListener;
    private String footer = "";
    private String heading = "";
    private String from = "";
    private String userId = "";
    private boolean showFooter;
    private View footerView;
    private View headerView;
    private TextView tvHeader;
    private TextView tvFooter;
    private ListView listView;
    private boolean showHeader;
    private ArrayList<UserModel> modelList = null;
    /**
     * A separate ArrayList filled from modelList, so removing the current user below does not
     * change the argument list.
     */
    private ArrayList<UserModel> newUserList = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host becomes the listener; one that does not implement
        // AlertUserListFragmentCallback makes this throw a ClassCastException.
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            try {
                mListener = (AlertUserListFragmentCallback) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement ScannedDevicePopupCallback");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_alert_exercise_list_popup, container);
        Bundle bundle = getArguments();
        // Without arguments modelList stays null and the addAll below throws NullPointerException,
        // so the list argument is required. Only heading has a default; a missing from, footer or
        // user id string reads as null.
        if (bundle != null) {
            from = bundle.getString(getResources().getString(R.string.from));
            footer = bundle.getString(getResources().getString(R.string.footer));
            heading = bundle.getString(getResources().getString(R.string.heading), "");
            userId = bundle.getString(getResources().getString(R.string.user_colon));
            showFooter = bundle.getBoolean(getResources().getString(R.string.showF));
            showHeader = bundle.getBoolean(getResources().getString(R.string.showH));
            modelList = (ArrayList<UserModel>) bundle.getSerializable(getResources().getString(R.string.listValues));
        }

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        newUserList = new ArrayList<>();
        newUserList.addAll(modelList);
        tvHeader = view.findViewById(R.id.tvHeading);
        tvFooter = view.findViewById(R.id.tvFooter);
        listView = view.findViewById(R.id.listView);
        headerView = view.findViewById(R.id.headerView);
        footerView = view.findViewById(R.id.footerView);
        // The current user is shown as the heading, not in the list
        Iterator<UserModel> iterator = newUserList.iterator();
        while (iterator.hasNext()) {
            UserModel model = iterator.next();
            // Every matching entry is removed; if several match, the last one's first name becomes
            // the heading. A null userId matches nothing and leaves the heading as passed in.
            if (model.getUserId().equals(userId)) {
                heading = model.getFirstName();
                iterator.remove();
            }
        }
        // ArrayAdapter with a layout id needs that layout's root to be a TextView, which getView
        // also relies on when it casts.
        ArrayAdapter<UserModel> adapter = new ArrayAdapter<UserModel>(getContext(), R.layout.item_arrayadapter_white_text, newUserList) {
            @Override
            @NonNull
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // A user with a null or empty first name keeps the text super.getView set, which
                // is the item's toString().
                if (newUserList.get(position).getFirstName() != null && newUserList.get(position).getFirstName().length() > 0) {
                    tv.setText(newUserList.get(position).getFirstName());
                }
                return tv;
            }
        };

        listView.setAdapter(adapter);
        // The heading shows only when showHeader is set and heading is non-empty, whether it came
        // from the arguments or from the matched user.
        if (showHeader) {
            tvHeader.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            if (heading.length() > 0) {
                tvHeader.setText(heading);
            } else {
                tvHeader.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
            }
        } else {
            tvHeader.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
        }
        // The footer shows whenever showFooter is set, even when its text is empty.
        if (showFooter) {
            tvFooter.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            tvFooter.setText(footer);
        } else {
            tvFooter.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index newUserList directly; this matches the adapter because the
                // header and footer are separate views, not ListView header or footer rows.
                mListener.onAlertUserListFragmentCallback(newUserList.get(position), "", from);
                getDialog().dismiss();
            }
        });
        tvFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAlertUserListFragmentCallback(null, footer, from);
                getDialog().dismiss();
            }
        });
        tvHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh model holding only userId and the heading text, not the entry
                // removed from the list.
                UserModel model = new UserModel();
                model.setUserId(userId);
                model.setFirstName(heading);
                mListener.onAlertUserListFragmentCallback(model, "", from);
                getDialog().dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Fixed square window of the _250sdp dimension, applied on each resume.
            params.width = (int) getResources().getDimension(R.dimen._250sdp);
            params.height = (int) getResources().getDimension(R.dimen._250sdp);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits with commitAllowingStateLoss so a show after the host has saved its state does
        // not throw for that reason; an IllegalStateException is logged and nothing is shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    /**
     * Row and heading taps pass a model with an empty value; the footer tap passes a null model
     * with the footer text. Every call passes the from argument read in onCreateView.
     */
    public interface AlertUserListFragmentCallback {
        void onAlertUserListFragmentCallback(UserModel model, String value, String from);
    }
}
