package com.lanravio.kmeter.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.adapters.BLEListAdapter;
import com.lanravio.kmeter.model.BLEDeviceScanListModel;

import java.util.ArrayList;

/**
 * Dialog for the BLE sensor. After a scan it lists the devices found, to connect one or to scan
 * again; for a connected sensor it shows its name and offers to disconnect. The host makes it
 * non-cancelable, so it always has its own close control.
 */
public class ScannedDevicePopup extends DialogFragment implements View.OnClickListener {
    private ScannedDevicePopupCallback mListener;
    private TextView textRefresh;
    private TextView textDisconnect;
    private ArrayList<BLEDeviceScanListModel> modelList = new ArrayList<>();
    private String heading = "";
    private String from = "";
    private boolean isScanned;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (ScannedDevicePopupCallback) activity;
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
        View rootView = inflater.inflate(R.layout.view_scanned_device_popup, container);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Keys are string resources, as BaseActivity.showScannedDevicePopup writes them.
            heading = bundle.getString(getString(R.string.title), "");
            from = bundle.getString(getString(R.string.from), "");
            isScanned = bundle.getBoolean(getString(R.string.show));
            ArrayList<BLEDeviceScanListModel> list = (ArrayList<BLEDeviceScanListModel>) bundle.getSerializable(getString(R.string.list));
            // The host keeps adding to its list while scanning, so the rows come from a copy.
            if (list != null) {
                modelList = new ArrayList<>(list);
            }
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvHeading = rootView.findViewById(R.id.tvHeading);
        ListView listView = rootView.findViewById(R.id.listView);
        textRefresh = rootView.findViewById(R.id.textRefresh);
        textDisconnect = rootView.findViewById(R.id.textDisconnect);
        TextView textClose = rootView.findViewById(R.id.textClose);
        textRefresh.setOnClickListener(this);
        textDisconnect.setOnClickListener(this);
        textClose.setOnClickListener(this);
        tvHeading.setText(heading);

        // A scan result offers the list and a rescan; a connected sensor offers a disconnect.
        if (isScanned) {
            listView.setAdapter(new BLEListAdapter(getContext(), modelList));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mListener.onScannedDevicePopupCallback(modelList.get(position), from, "");
                    dismiss();
                }
            });
            textDisconnect.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            textRefresh.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(textRefresh)) {
            // The host empties the list and scans again, showing a new popup for the next find.
            mListener.onScannedDevicePopupCallback(null, getString(R.string.refresh), "");
        } else if (v.equals(textDisconnect)) {
            mListener.onScannedDevicePopupCallback(null, "", getString(R.string.disconnect));
        }
        dismiss();
    }

    /**
     * Width is fixed to _250sdp; the list form is as high as it is wide, the disconnect form
     * wraps its content. Applied on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) getResources().getDimension(R.dimen._250sdp);
            params.height = isScanned ? (int) getResources().getDimension(R.dimen._250sdp) : WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added after the host has saved its state. An
     * IllegalStateException is only logged.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
        }
    }

    public interface ScannedDevicePopupCallback {
        void onScannedDevicePopupCallback(BLEDeviceScanListModel model, String from, String listValues);
    }
}
