/*
 * Confirms and carries out deletion of the recording file whose path the host activity supplies.
 * The host must implement both TempFileActivity and RecordFragmentNavigator; it is cast to each on
 * attach, and the close button stays hidden while this fragment is attached. The arguments set the
 * heading and say whether the flow began from the close button, which decides where a confirmed
 * delete goes next.
 */
package com.miretix.jacarandafm.record;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.FileUtil;

public class DeleteRecordingFragment extends Fragment implements RecordFragment {

    public static final String TAG = "DeleteRecordingFragment";
    public static final String HEADING_STRING_RESOURCE_ID_BUNDLE_KEY = "DeleteRecordingFragment.HeadingStringResourceId";
    public static final String IS_CLOSED_PRESSED_BUNDLE_KEY = "DeleteRecordingFragment.IsClosedPressed";

    TempFileActivity tempFileActivity;
    RecordFragmentNavigator recordFragmentNavigator;
    Button btnDeleteNo;
    Button btnDeleteYes;
    TextView txtRecordHeading;

    /**
     * Stays false unless the arguments carry IS_CLOSED_PRESSED_BUNDLE_KEY; true makes a confirmed
     * delete finish the activity instead of stepping back.
     */
    private boolean isClosedPressed = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts throw ClassCastException if the host lacks either interface.
        tempFileActivity = (TempFileActivity) activity;

        // Set the record fragment navigator so that we can close the activity
        recordFragmentNavigator = (RecordFragmentNavigator) activity;
        recordFragmentNavigator.hideCloseButton();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the close button hidden in onAttach, and must run before the navigator
        // reference is cleared below.
        recordFragmentNavigator.showCloseButton();
        tempFileActivity = null;
        recordFragmentNavigator = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_recording_delete, container, false);

        btnDeleteNo = view.findViewById(R.id.btnRecordDeleteNo);
        btnDeleteYes = view.findViewById(R.id.btnRecordDeleteYes);
        txtRecordHeading = view.findViewById(R.id.txtRecordHeading);

        if (getArguments() != null) {
            if (getArguments().containsKey(HEADING_STRING_RESOURCE_ID_BUNDLE_KEY)) {
                // The value is a string resource id such as R.string.recordDeleteQuestion; without
                // the key the heading from the layout is left unchanged.
                int headingStringResourceId = getArguments().getInt(HEADING_STRING_RESOURCE_ID_BUNDLE_KEY);
                txtRecordHeading.setText(getActivity().getString(headingStringResourceId));
            }

            if (getArguments().containsKey(IS_CLOSED_PRESSED_BUNDLE_KEY)) {
                isClosedPressed = getArguments().getBoolean(IS_CLOSED_PRESSED_BUNDLE_KEY);
            }
        }

        setupOnClickListeners();

        return view;
    }

    private void setupOnClickListeners() {
        setupDeleteNoOnClickListener();
        setupDeleteYesOnClickListener();
    }

    private void setupDeleteNoOnClickListener() {
        btnDeleteNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Steps back once, to the screen that opened this confirmation.
                recordFragmentNavigator.moveToPreviousFragment();
            }
        });
    }

    private void setupDeleteYesOnClickListener() {
        btnDeleteYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AnalyticsUtil.localyticsEvent("Deleted Recording");

                // The file is deleted before navigating on either branch.
                FileUtil.deleteFile(tempFileActivity.getTempFilePath());

                if (isClosedPressed) {
                    recordFragmentNavigator.closeActivity();
                } else {
                    // Pops this confirmation and the playback screen beneath it: from playback the
                    // stack holds two entries, so two steps back land on the recording screen.
                    recordFragmentNavigator.moveToPreviousFragment(2);
                }
            }
        });
    }

    @Override
    public boolean onClosePressed() {
        // Allow the activity to process the close, which finishes it
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Allow the activity to process the back button
        return false;
    }

}
