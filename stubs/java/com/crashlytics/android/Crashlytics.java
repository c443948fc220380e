/*
 * Stand-in for Crashlytics (crash reporting, not served): it reports nothing; it only lets
 * IntroActivity build its kit and hand it to Fabric.
 */
package com.crashlytics.android;

public class Crashlytics {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
