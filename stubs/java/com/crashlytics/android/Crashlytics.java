/*
 * Stand-in for Crashlytics (crash reporting, not served): it reports nothing; it only lets
 * IntroActivity build and hand its kit to Fabric.
 */
package com.crashlytics.android;

public class Crashlytics {

    private final boolean disabled;

    private Crashlytics(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }
}
