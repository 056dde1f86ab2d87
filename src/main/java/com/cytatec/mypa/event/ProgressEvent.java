/*
 * Immutable message pairing a kind of background work with a progress state; both fields are final
 * and set only by the constructor.
 */
package com.cytatec.mypa.event;

public class ProgressEvent {

    public final ProgressType type;

    public final ProgressState state;

    public ProgressEvent(ProgressType type, ProgressState state) {
        this.type = type;
        this.state = state;
    }

    public enum ProgressType {
        READ_EMAILS,
        DUPLICATES,
        FIND_ENTITIES,
        INVALID_EMAILS,
    }

    public enum ProgressState {
        STARTED,
        ENDED,
        ITEM_PROCESSED
    }
}
