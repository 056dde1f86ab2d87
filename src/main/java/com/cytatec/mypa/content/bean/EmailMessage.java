package com.cytatec.mypa.content.bean;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An email of the user's mailbox, as the server pushes it and as the email_message table stores
 * it. uid and mailbox together identify it on the server. The bodies are only fetched on open and
 * are not stored.
 */
public class EmailMessage {

    /**
     * The local row id. Null for a message that came from the server and is not stored.
     */
    @Expose
    private Long id;
    public Long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    @Expose
    private String uid;
    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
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
     * Stored in the disabled column. A disabled message was deleted from the mailbox.
     */
    @Expose
    private boolean disable;
    public boolean getDisable() {
        return disable;
    }
    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Expose
    private List<EmailAddress> from;
    public List<EmailAddress> getFrom() {
        return from;
    }
    public void setFrom(List<EmailAddress> from) {
        this.from = from;
    }

    @Expose
    private List<EmailAddress> to;
    public List<EmailAddress> getTo() {
        return to;
    }
    public void setTo(List<EmailAddress> to) {
        this.to = to;
    }

    @Expose
    private List<EmailAddress> cc;
    public List<EmailAddress> getCc() {
        return cc;
    }
    public void setCc(List<EmailAddress> cc) {
        this.cc = cc;
    }

    @Expose
    private List<EmailAddress> bcc;
    public List<EmailAddress> getBcc() {
        return bcc;
    }
    public void setBcc(List<EmailAddress> bcc) {
        this.bcc = bcc;
    }

    @Expose
    private List<EmailAddress> replyTo;
    public List<EmailAddress> getReplyTo() {
        return replyTo;
    }
    public void setReplyTo(List<EmailAddress> replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * Every address of from, to, cc, bcc and reply-to, in that order. Lists that are null are
     * skipped, and an address in several lists appears once per list.
     */
    public List<EmailAddress> getAllEmailAddress() {
        List<EmailAddress> all = new ArrayList<>();
        for (List<EmailAddress> list : Arrays.asList(from, to, cc, bcc, replyTo)) {
            if (list != null) {
                all.addAll(list);
            }
        }
        return all;
    }

    /**
     * True unless one of the senders is the user's own email account, whose address the email
     * setting stores as "EmailAccountAddress".
     */
    public boolean isIncoming(Context context) {
        String account = PreferenceManager.getDefaultSharedPreferences(context).getString("EmailAccountAddress", "");
        if (from != null) {
            for (EmailAddress sender : from) {
                if (sender.getAddress() != null && sender.getAddress().equalsIgnoreCase(account)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Expose
    private String subject;
    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Milliseconds since the epoch.
     */
    @Expose
    private long date;
    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }

    @Expose
    private long createdAt;
    public long getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Expose
    private boolean isRead;
    public boolean getIsRead() {
        return isRead;
    }
    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    @Expose
    private boolean isPriority;
    public boolean getIsPriority() {
        return isPriority;
    }
    public void setIsPriority(boolean isPriority) {
        this.isPriority = isPriority;
    }

    @Expose
    private boolean needReply;
    public boolean getNeedReply() {
        return needReply;
    }
    public void setNeedReply(boolean needReply) {
        this.needReply = needReply;
    }

    /**
     * The server's follow-up id. Null or 0 means no follow-up.
     */
    @Expose
    private Integer followUp;
    public Integer getFollowUp() {
        return followUp;
    }
    public void setFollowUp(Integer followUp) {
        this.followUp = followUp;
    }

    @Expose
    private String bodyShort;
    public String getBodyShort() {
        return bodyShort;
    }
    public void setBodyShort(String bodyShort) {
        this.bodyShort = bodyShort;
    }

    @Expose
    private String bodyPlain;
    public String getBodyPlain() {
        return bodyPlain;
    }
    public void setBodyPlain(String bodyPlain) {
        this.bodyPlain = bodyPlain;
    }

    @Expose
    private String bodyHtml;
    public String getBodyHtml() {
        return bodyHtml;
    }
    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    @Override
    public String toString() {
        return "EmailMessage{id=" + id + ", uid=" + uid + ", mailbox=" + mailbox + ", subject=" + subject
                + ", date=" + date + "}";
    }
}
