package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

/**
 * An attendee of a calendar event. status keeps the provider's ATTENDEE_STATUS value.
 */
public class CalendarAttendeeEntry {

    @Expose
    private String email;
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * May be null when the calendar has no name for the attendee.
     */
    @Expose
    private String name;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    @Expose
    private String status;
    public void setStatus(String status) {
        this.status = status;
    }
}
