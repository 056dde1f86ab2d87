package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

/**
 * A proposed meeting time, in milliseconds since the epoch, as the server parses it from the
 * availability text.
 */
public class CalendarSlot {

    @Expose
    private long dtstart;
    public long getDtstart() {
        return dtstart;
    }

    @Expose
    private long dtend;
    public long getDtend() {
        return dtend;
    }
}
