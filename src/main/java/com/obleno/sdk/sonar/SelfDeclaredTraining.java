package com.obleno.sdk.sonar;

import java.net.URLEncoder;

/**
 * Tells the sonar service which stream the listener chose, so it learns the listener's declared
 * interests.
 */
public final class SelfDeclaredTraining implements Runnable {
    final SonarManager manager;
    final String decoratedUrl;

    public SelfDeclaredTraining(SonarManager manager, String decoratedUrl) {
        this.manager = manager;
        this.decoratedUrl = decoratedUrl;
    }

    @Override
    public void run() {
        try {
            SonarClient.get("/train?url=" + URLEncoder.encode(decoratedUrl, "UTF-8"));
        } catch (Exception e) {
            // Clearing the flag lets training be started again. A null response from
            // SonarClient.get throws nothing and leaves the flag alone.
            manager.trainingStarted = false;
        }
    }
}
