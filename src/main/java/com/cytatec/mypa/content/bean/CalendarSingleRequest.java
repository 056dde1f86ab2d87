/*
 * Plain data object for one calendar single request, with a getter and setter per field. Unlike
 * CalendarMultiRequest, it stores a start and end pair instead of a duration and slot list, and it
 * has no serverId. Each field has @Expose, so a Gson instance configured to honour that annotation
 * includes them all.
 */
package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

public class CalendarSingleRequest {

    /**
     * Same codes and names as the constants in CalendarMultiRequest.
     */
    public static final int CALENDAR_EVENT_VIRTUAL = 1;
    public static final int CALENDAR_EVENT_PHYSICAL = 2;

    @Expose
    private Long id;

    public Long getId() { return id; }

    public void setId(Long id) {
        this.id = id;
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

    /**
     * dtstart and dtend are independent Long fields. Nothing in this class checks that dtend comes
     * after dtstart, and either may be null.
     */
    @Expose
    private Long dtstart;

    public Long getDtstart() {
        return dtstart;
    }

    public void setDtstart(Long dtstart) {
        this.dtstart = dtstart;
    }

    @Expose
    private Long dtend;

    public Long getDtend() {
        return dtend;
    }

    public void setDtend(Long dtend) {
        this.dtend = dtend;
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

    /**
     * Free-text availability only; this class has no structured slot list.
     */
    @Expose
    private String eventAvailabilityPlainText;

    public String getEventAvailabilityPlainText() {
        return eventAvailabilityPlainText;
    }

    public void setEventAvailabilityPlainText(String eventAvailabilityPlainText) {
        this.eventAvailabilityPlainText = eventAvailabilityPlainText;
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

    @Expose
    private Long createdAt;

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

}
