package com.miretix.jacarandafm.wizard;

/**
 * Implemented by any activity hosting the Wizard. It allows the WizardFragments to
 * request actions.
 */
public interface WizardActivity {
    /**
     * Navigates to the next fragment.
     */
    void goToNext();

    /**
     * Navigates to the last fragment in the wizard.
     */
    void goToEnd();
}
