/*
 * Shows a popup list of exercises passed in through the fragment arguments and reports the user's
 * choice to the hosting activity. onAttach stores the activity as the callback. onCreateView reads
 * the arguments, copies the list without the custom-exercise entry, binds it to the list view and
 * sets header and footer visibility. onResume fixes the window size. A tap on a row sends the
 * chosen model, and a tap on the footer sends null with the footer text; both pass back the
 * caller's from string and close the dialog.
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
import com.lanravio.kmeter.model.ExerciseModel;

import java.util.ArrayList;
import java.util.Iterator;

public class AlertExerciseListFragment extends DialogFragment {

    private ListView listView;
    private TextView tvHeader, tvFooter;
    private View headerView, footerView;
    private boolean showHeader, showFooter, showList;
    private String heading = "", footer = "", from = "";
    /**
     * Set in onAttach only when the host is an Activity; both click handlers call it without a
     * null check, so the dialog must be attached to an activity that implements the callback.
     */
    private AlertExerciseListFragmentCallback mListener;
    /**
     * Whatever list the arguments carried; it stays null when there are no arguments.
     */
    private ArrayList<ExerciseModel> modelList = null;

    /**
     * The list actually shown: a copy of modelList with the custom-exercise row taken out, so
     * positions from the list view index this list, not modelList.
     */
    private ArrayList<ExerciseModel> newArrayList = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback fails here at attach time with a
        // ClassCastException rather than later on a click.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (AlertExerciseListFragmentCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement ScannedDevicePopupCallback");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_alert_exercise_list_popup, container);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Keys are read from string resources, so the caller must build the bundle with the
            // same resource strings; a missing boolean key reads as false, which hides that
            // section.
            from = bundle.getString(getResources().getString(R.string.from));
            footer = bundle.getString(getResources().getString(R.string.footer));
            heading = bundle.getString(getResources().getString(R.string.heading));
            showFooter = bundle.getBoolean(getResources().getString(R.string.showF));
            showHeader = bundle.getBoolean(getResources().getString(R.string.showH));
            modelList = (ArrayList<ExerciseModel>) bundle.getSerializable(getResources().getString(R.string.listValues));
        }

        // Drops the dialog title and makes the window background transparent so only the inflated
        // layout is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tvHeader = rootView.findViewById(R.id.tvHeading);
        tvFooter = rootView.findViewById(R.id.tvFooter);
        listView = rootView.findViewById(R.id.listView);
        headerView = rootView.findViewById(R.id.headerView);
        footerView = rootView.findViewById(R.id.footerView);

        // The copy lets rows be removed without touching modelList. Arguments must be present:
        // with no bundle modelList stays null and addAll throws NullPointerException.
        newArrayList = new ArrayList<>();
        newArrayList.addAll(modelList);

        Iterator<ExerciseModel> iter = newArrayList.iterator();

        // The "add custom exercise" entry is not offered in this list
        while (iter.hasNext()) {
            // Every matching row is removed, not just the first; removing through the iterator
            // keeps the loop valid while deleting.
            ExerciseModel itemTitle = iter.next();
            if (itemTitle.getTitle().equals(getString(R.string.add_custom_exercise))) {
                iter.remove();
            }
        }

        ArrayAdapter<ExerciseModel> arrayAdapter = new ArrayAdapter<ExerciseModel>(getContext(), R.layout.item_arrayadapter_white_text, newArrayList) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // super.getView fills the row with the item's toString(); the title replaces it
                // only when non-null and non-empty, so an untitled model still shows its
                // toString() text.
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view;
                if ((newArrayList.get(position).getTitle() != null) && (newArrayList.get(position).getTitle().length() > 0)) {
                    textView.setText(newArrayList.get(position).getTitle());
                }
                return view;
            }
        };

        listView.setAdapter(arrayAdapter);

        if (showHeader) {
            tvHeader.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            tvHeader.setText(heading);
        } else {
            tvHeader.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
        }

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
                // The position indexes newArrayList, the filtered copy; the footer is sent empty
                // so the receiver can tell a row pick from a footer tap.
                mListener.onAlertExerciseListFragmentCallback(newArrayList.get(position), "", from);
                getDialog().dismiss();
            }
        });

        tvFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null model marks a footer tap; the footer text is passed so the receiver knows
                // which action was shown.
                mListener.onAlertExerciseListFragmentCallback(null, footer, from);
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
            // Applied in onResume, after the dialog window exists, to fix the popup as a square of
            // the _250sdp dimension.
            wlp.width = (int) getResources().getDimension(R.dimen._250sdp);
            wlp.height = (int) getResources().getDimension(R.dimen._250sdp);
            getDialog().getWindow().setAttributes(wlp);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits allowing state loss, so showing after the host has saved its state does not
        // throw; if the transaction still raises IllegalStateException, it is logged and the
        // dialog is not shown.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            Log.d("ABSDIALOGFRAG", "Exception", ignored);
        }
    }

    public interface AlertExerciseListFragmentCallback {
        void onAlertExerciseListFragmentCallback(ExerciseModel model, String footer, String from);
    }

}
