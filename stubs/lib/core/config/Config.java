// Stands in for lib.core.config.Config (an event-bus configuration of an unserved library):
// build one with Config.builder().setVerbose(b).build(); post(event) hands the event on to
// EventBus's default bus, so every subscriber registered there receives it.
package lib.core.config;

import android.util.Log;

import de.greenrobot.event.EventBus;

public class Config {

    private static final String TAG = "Config";

    private final boolean verbose;

    private Config(boolean verbose) {
        this.verbose = verbose;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Posts the event on the default EventBus; a verbose config also logs it. */
    public void post(Object event) {
        if (verbose)
            Log.d(TAG, "post " + event);
        EventBus.getDefault().post(event);
    }

    public static class Builder {

        private boolean verbose;

        public Builder setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public Config build() {
            return new Config(verbose);
        }
    }
}
