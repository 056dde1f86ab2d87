/*
 * Holds one event of the platform calendar as a plain bean that Gson serializes. Every field
 * carries @Expose, so all of them are written even when the Gson is built to skip unexposed
 * fields. Most fields are write-only and are read only by serialization. Getters exist just for
 * the id, title, description, location, start and end times, colour and attendees.
 */
package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of the platform calendar, with its attendees. Status, recurrence and timezone columns
 * keep the provider's raw text.
 */
public class CalendarEventEntry {

    @Expose
    private long id;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    /**
     * The calendar id is kept as text, unlike id, which is a long.
     */
    @Expose
    private String calendarId;
    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    @Expose
    private String organizerEmail;
    public void setOrganizerEmail(String organizerEmail) {
        this.organizerEmail = organizerEmail;
    }

    /**
     * status and selfAttendeeStatus stay the provider's raw text; nothing here maps them to names.
     */
    @Expose
    private String status;
    public void setStatus(String status) {
        this.status = status;
    }

    @Expose
    private String selfAttendeeStatus;
    public void setSelfAttendeeStatus(String selfAttendeeStatus) {
        this.selfAttendeeStatus = selfAttendeeStatus;
    }

    @Expose
    private String title;
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    @Expose
    private String description;
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    @Expose
    private String eventLocation;
    public String getEventLocation() {
        return eventLocation;
    }
    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    /**
     * A primitive, so false when never set, unlike the boxed time and colour fields.
     */
    @Expose
    private boolean allDay;
    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    /**
     * Milliseconds since the epoch.
     */
    @Expose
    private Long dtstart;
    /**
     * Boxed, so a value never set reads back as null, though the setter only accepts a primitive.
     */
    public Long getDtstart() {
        return dtstart;
    }
    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;
    }

    @Expose
    private Long dtend;
    /**
     * Null when never set or set to null; callers that unbox it must check first.
     */
    public Long getDtend() {
        return dtend;
    }
    public void setDtend(Long dtend) {
        this.dtend = dtend;
    }

    @Expose
    private String duration;
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * eventTimezone and eventEndTimezone are stored as given; no conversion of dtstart or dtend
     * happens here.
     */
    @Expose
    private String eventTimezone;
    public void setEventTimezone(String eventTimezone) {
        this.eventTimezone = eventTimezone;
    }

    @Expose
    private String eventEndTimezone;
    public void setEventEndTimezone(String eventEndTimezone) {
        this.eventEndTimezone = eventEndTimezone;
    }

    @Expose
    private String exdate;
    public void setExdate(String exdate) {
        this.exdate = exdate;
    }

    @Expose
    private String exrule;
    public void setExrule(String exrule) {
        this.exrule = exrule;
    }

    @Expose
    private String rdate;
    public void setRdate(String rdate) {
        this.rdate = rdate;
    }

    @Expose
    private String rrule;
    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    /**
     * The display colour (ARGB).
     */
    @Expose
    private Integer color;
    /**
     * Null until setColor is called, so unboxing it directly would throw.
     */
    public Integer getColor() {
        return color;
    }
    public void setColor(int color) {
        this.color = color;
    }

    @Expose
    private String availability;
    public void setAvailability(String availability) {
        this.availability = availability;
    }

    /**
     * Empty, not null, when the event has no attendee data.
     */
    @Expose
    private List<CalendarAttendeeEntry> calendarAttendeeEntries = new ArrayList<>();
    /**
     * Returns the list itself, so a caller's changes show in this entry; a setter call with null
     * replaces the empty default.
     */
    public List<CalendarAttendeeEntry> getCalendarAttendeeEntries() {
        return calendarAttendeeEntries;
    }
    public void setCalendarAttendeeEntries(List<CalendarAttendeeEntry> calendarAttendeeEntries) {
        this.calendarAttendeeEntries = calendarAttendeeEntries;
    }
}
