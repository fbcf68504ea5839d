package com.miretix.jacarandafm.record;

import com.miretix.jacarandafm.record.event.TalkingPointEvent;

/**
 * Navigation callbacks the record fragments use to move between screens without knowing the
 * activity.
 */
public interface RecordFragmentNavigator {

    void showRecordingFragment();

    void showPlayRecordingFragment();

    void showDeleteRecordingFragment(int headingStringResourceId);

    /**
     * isClosedPressed true makes a confirmed delete close the activity instead of going back.
     */
    void showDeleteRecordingFragment(int headingStringResourceId, boolean isClosedPressed);

    void showUploadRecordingFragment();

    void moveToPreviousFragment();

    /**
     * Pops this many screens, each one fragment and one back stack entry.
     */
    void moveToPreviousFragment(int numberOfFragmentsToMoveBack);

    void closeActivity();

    TalkingPointEvent getTalkingPoint();

    int getTalkingPointTopicId();

    // Used to remove the close button during fragments that do not want the user to be able to close the activity
    void hideCloseButton();

    void showCloseButton();
}
