/*
 * Holds one calendar multi request as a plain data object with a getter and setter per field.
 * Every field carries Gson's @Expose, so a Gson instance set to exclude unannotated fields still
 * reads and writes all of them. The boxed types leave each value null until it is set, except the
 * availability list, which starts empty.
 */
package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class CalendarMultiRequest {

    /**
     * Integer codes 1 and 2, named for virtual and physical events. CalendarSingleRequest defines
     * the same values under the same names.
     */
    public static final int CALENDAR_EVENT_VIRTUAL  = 1;
    public static final int CALENDAR_EVENT_PHYSICAL = 2;

    /**
     * No-argument constructor that leaves every field at its default: null for boxed values and an
     * empty availability list.
     */
    public CalendarMultiRequest(){

    }

    /**
     * A boxed Long, so null is a possible value distinct from 0.
     */
    @Expose
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Expose
    private String serverId;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Expose
    private Long contactLocalId;

    public Long getContactLocalId() {
        return contactLocalId;
    }

    public void setContactLocalId(Long contactLocalId) {
        this.contactLocalId = contactLocalId;
    }

    @Expose
    private String contactLookupKey;

    public String getContactLookupKey() {
        return contactLookupKey;
    }

    public void setContactLookupKey(String contactLookupKey) {
        this.contactLookupKey = contactLookupKey;
    }

    @Expose
    private String contactDisplayName;

    public String getContactDisplayName() {
        return contactDisplayName;
    }

    public void setContactDisplayName(String contactDisplayName) {
        this.contactDisplayName = contactDisplayName;
    }

    @Expose
    private String contactEmail;

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    @Expose
    private String emailId;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    @Expose
    private String mailbox;

    public String getMailbox() {
        return mailbox;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    /**
     * Stored as an Integer, so null is allowed in addition to any code value.
     */
    @Expose
    private Integer eventType;
    public Integer getEventType() {
        return eventType;
    }

    public void setEventType(Integer eventType) {
        this.eventType = eventType;
    }

    @Expose
    private String eventLocation;

    public String getEventLocation() {
        return eventLocation;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    @Expose
    private String eventTitle;

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    @Expose
    private String eventDescription;

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    @Expose
    private Long eventDuration;

    public Long getEventDuration() {
        return eventDuration;
    }

    public void setEventDuration(Long eventDuration) {
        this.eventDuration = eventDuration;
    }

    @Expose
    private Long createdAt;

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    @Expose
    private String eventAvailabilityPlainText;

    public String getEventAvailabilityPlainText() {
        return eventAvailabilityPlainText;
    }

    public void setEventAvailabilityPlainText(String eventAvailabilityPlainText) {
        this.eventAvailabilityPlainText = eventAvailabilityPlainText;
    }

    /**
     * Starts as an empty list, so getEventAvailability returns a non-null list until
     * setEventAvailability replaces it. The setter keeps the list passed in and the getter returns
     * that same list, so a caller's changes to it show up here.
     */
    @Expose
    private List<CalendarSlot> eventAvailability = new ArrayList<>(0);

    public List<CalendarSlot> getEventAvailability() {
        return eventAvailability;
    }

    public void setEventAvailability(List<CalendarSlot> eventAvailability) {
        this.eventAvailability = eventAvailability;
    }

}
