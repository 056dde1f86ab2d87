/*
 * Reads and writes email message rows through the app's content provider, mapping them to and from
 * EmailMessage beans. Address lists are stored as JSON arrays of EmailAddress. messageToValues
 * writes them and readMessage parses them, both with one shared Gson, and the contact queries find
 * messages by searching those JSON strings with LIKE. Before a message is saved, resolveContacts
 * looks up each of its addresses in the contact store and caches contact details on it. A
 * condition built from four flags splits messages into pending and historic, and disable and
 * markAsRead clear those flags so a message leaves the pending set.
 */
package com.cytatec.mypa.content.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cytatec.mypa.content.Contract;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmailMessageDao extends ContentDao {

    /**
     * The historic and pending projections list the same stored columns and differ only in their
     * last two entries. These are SQL expressions rather than stored columns: a null column whose
     * name tells which projection produced the row, and a constant weight of -1 or 1.
     */
    private static String[] projectionHistoric;
    private static String[] projectionPending;

    static {
        projectionHistoric = new String[]{
                "_id",
                "uid",
                "mailbox",
                "from_address",
                "to_address",
                "cc_address",
                "bcc_address",
                "reply_to_address",
                "subject",
                "body_short",
                "disabled",
                "follow_up",
                "is_priority",
                "is_read",
                "need_reply",
                "date",
                "created_at",
                "null AS email_historic",
                "-1 AS weight",
        };

        projectionPending = new String[]{
                "_id",
                "uid",
                "mailbox",
                "from_address",
                "to_address",
                "cc_address",
                "bcc_address",
                "reply_to_address",
                "subject",
                "body_short",
                "disabled",
                "follow_up",
                "is_priority",
                "is_read",
                "need_reply",
                "date",
                "created_at",
                "null AS email_pending",
                "1 AS weight",
        };
    }

    /* messages that still need the user's attention */
    private final String needsAttentionSelection =
            "(need_reply = 1  OR (follow_up IS NOT NULL AND follow_up != 0)  OR is_priority = 1  OR is_read = 0  ) ";

    /**
     * Created once per DAO. The same instance writes the address JSON and reads it back, so both
     * directions share one field naming.
     */
    private Gson gson;

    public EmailMessageDao(ContentResolver resolver) {
        super(resolver);
        gson = FormatUtils.createSnakeCaseGson();
    }

    public EmailMessageDao(Context context) {
        this(context.getContentResolver());
    }

    /**
     * Writes disabled = 1 together with values that fail every branch of needsAttentionSelection
     * (read, not priority, no reply needed, follow_up 0), so the message drops out of the pending
     * queries. The row is addressed by appending the id to the URI with no selection, and the
     * method returns true in every case.
     */
    public boolean disable(Long idEmailMessage) {

        ContentValues values = new ContentValues();
        values.put("disabled", 1);
        values.put("is_read", 1);
        values.put("is_priority", 0);
        values.put("need_reply", 0);
        values.put("follow_up", 0);

        resolver.update(Uri.withAppendedPath(Contract.EmailMessage.URI, Long.toString(idEmailMessage)), values, null, null);

        return true;
    }

    /**
     * Clears the same attention flags as disable, but on the bean and with follow-up set to null
     * instead of 0; both values fail the follow_up test in needsAttentionSelection. The bean is
     * changed in place before being written through updateById with its own id.
     */
    public void markAsRead(EmailMessage entry) {

        entry.setFollowUp(null);
        entry.setIsPriority(false);
        entry.setNeedReply(false);
        entry.setIsRead(true);

        updateById(entry, entry.getId());
    }

    /**
     * A message is identified by its uid together with its mailbox. When several rows match, the
     * first one the provider returns is used, and null means there is no match.
     */
    public EmailMessage findByUid(String uid, String mailbox) {

        List<EmailMessage> list = queryList(Contract.EmailMessage.URI,
                "uid = ? AND mailbox = ? ",
                new String[]{uid, mailbox}, null);

        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Matches follow_up exactly against the given number, so passing 0 finds rows that disable has
     * cleared rather than a real follow-up.
     */
    public EmailMessage findByFollowUp(int followUp) {

        List<EmailMessage> list = queryList(Contract.EmailMessage.URI,
                                            "follow_up = ?",
                                            new String[]{Integer.toString(followUp)},
                                            null);

        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Passes null as the attention filter, so no pending/historic split is applied. The cursor
     * holds every message that mentions any of the addresses, pending ones included, read with the
     * historic projection.
     */
    public Cursor queryHistoricByContact(final Contact contact) {

        List<Email> emails = new ArrayList<>();
        emails.addAll(contact.getEmails());

        // For an entity contact, the addresses of its linked contacts are searched as well.
        // Duplicate addresses only add repeated OR clauses.
        if (contact.isEntity()) {

            /* append the related contacts mails */

            ContactDataStore ds = new ContactDataStore(resolver, true);
            for (Contact related : ds.loadLinkedContacts(contact))
                emails.addAll(related.getEmails());
        }

        return queryByEmails(emails, null);
    }

    /**
     * Collects the same addresses as queryHistoricByContact, but true limits the results to
     * messages meeting needsAttentionSelection and selects the pending projection.
     */
    public Cursor queryPendingByContact(final Contact contact) {

        List<Email> emails = new ArrayList<>();
        emails.addAll(contact.getEmails());

        if (contact.isEntity()) {

            /* append the related contacts mails */

            ContactDataStore ds = new ContactDataStore(resolver, true);
            for (Contact related : ds.loadLinkedContacts(contact))
                emails.addAll(related.getEmails());
        }

        return queryByEmails(emails, true);
    }

    /**
     * Three-way flag: null adds no attention condition, true appends AND needsAttentionSelection,
     * and false appends AND NOT it. Only true picks projectionPending, and results are always
     * sorted newest first.
     */
    private Cursor queryByEmails(List<Email> emails, Boolean includeNeedsAttention) {

        List<String> clauses = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();

        for (Email email : emails) {

            // Invalid addresses are skipped entirely. Each valid one adds five clauses, one per
            // address column, and exactly five arguments, which keeps clauses and placeholders in
            // step.
            if (AppUtils.isValidEmail(email.getAddress())) {
                clauses.add("from_address LIKE ? ");
                clauses.add("to_address LIKE ? ");
                clauses.add("cc_address LIKE ? ");
                clauses.add("bcc_address LIKE ? ");
                clauses.add("reply_to_address LIKE ? ");

                for (int i = 0; i < 5; i++)
                    selectionArgs.add("%\"" + email.getAddress() + "\"%");
            }
        }

        // With no valid addresses the selection becomes (1 = 0) with an empty argument array. The
        // query still runs and returns an empty cursor instead of every row.
        if (clauses.isEmpty()) {
            /* ensure nothing is returned */
            clauses.add("1 = 0");
        }


        // Example with two valid addresses: ten clauses are joined into (from_address LIKE ? OR
        // ... OR reply_to_address LIKE ?) and bound to ten arguments. The parentheses keep the OR
        // group apart from the AND that may follow.
        String selection = "(" + TextUtils.join(" OR ", clauses) + ")";

        if (includeNeedsAttention != null) {
            selection += (includeNeedsAttention ? " AND " : " AND NOT ") + needsAttentionSelection;
        }

        return queryWithProjection(
                includeNeedsAttention != null && includeNeedsAttention ? projectionPending : projectionHistoric,
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                "date DESC");
    }

    /**
     * Uses the same condition as the pending contact query, but over all messages and with no sort
     * order.
     */
    public Cursor queryPending() {
        return queryWithProjection(projectionPending, needsAttentionSelection, null, null);
    }

    public Cursor queryUnread() {
        return queryWithProjection(projectionPending, "is_read = 0 ", null, "date DESC");
    }

    /**
     * queryNeedReply, queryPriority and queryFollowUp each test one branch of
     * needsAttentionSelection, and through queryWhere they use the historic projection.
     */
    public Cursor queryNeedReply() {
        return queryWhere("need_reply = 1 ", null, "date DESC");
    }

    public Cursor queryPriority() {
        return queryWhere("is_priority = 1 ", null, "date DESC");
    }

    public Cursor queryFollowUp() {
        return queryWhere("follow_up IS NOT NULL AND follow_up != 0", null, "date DESC");
    }

    private Cursor queryWhere(String selection, String[] selectionArgs, String orderBy) {
        return queryWithProjection(null, selection, selectionArgs, orderBy);
    }

    private Cursor queryWithProjection(String[] projection, String selection, String[] selectionArgs, String orderBy) {

        // A null projection falls back to projectionHistoric, so every row carries the weight
        // column.
        projection = projection == null ? projectionHistoric : projection;

        return resolver.query(contentUri(), projection, selection, selectionArgs, orderBy);
    }


    @Override
    protected Uri contentUri() {
        return Contract.EmailMessage.URI;
    }

    @Override
    protected ContentValues toValues(Object o) {
        return messageToValues((EmailMessage) o);
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readMessage(cursor);
    }

    /**
     * Columns are looked up by name, so the cursor must include every stored column read here, as
     * both projections of this class do. The weight and marker columns are ignored.
     */
    public EmailMessage readMessage(Cursor cursor) {

        EmailMessage message = new EmailMessage();
        message.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setUid(cursor.getString(cursor.getColumnIndex("uid")));
        message.setMailbox(cursor.getString(cursor.getColumnIndex("mailbox")));
        // Booleans are stored as integers, and only 1 counts as true.
        message.setDisable(cursor.getInt(cursor.getColumnIndex("disabled")) == 1);
        // from and to are parsed with no null check, unlike cc, bcc and reply-to. messageToValues
        // always writes both, so rows saved through this DAO have them.
        message.setFrom(Arrays.asList(gson.fromJson(cursor.getString(cursor.getColumnIndex("from_address")), EmailAddress[].class)));
        message.setTo(Arrays.asList(gson.fromJson(cursor.getString(cursor.getColumnIndex("to_address")), EmailAddress[].class)));
        message.setCc(readAddresses(cursor, "cc_address"));
        message.setBcc(readAddresses(cursor, "bcc_address"));
        message.setReplyTo(readAddresses(cursor, "reply_to_address"));
        message.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        message.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        message.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
        message.setIsRead(cursor.getInt(cursor.getColumnIndex("is_read")) == 1);
        message.setIsPriority(cursor.getInt(cursor.getColumnIndex("is_priority")) == 1);
        message.setNeedReply(cursor.getInt(cursor.getColumnIndex("need_reply")) == 1);
        // follow_up is nullable on the bean (markAsRead sets it to null), so it is read with
        // readInteger instead of getInt.
        message.setFollowUp(readInteger(cursor, "follow_up"));
        message.setBodyShort(cursor.getString(cursor.getColumnIndex("body_short")));

        return message;
    }

    /**
     * cc, bcc and reply-to are stored as NULL when the message has none, and read back as null.
     */
    private List<EmailAddress> readAddresses(Cursor cursor, String column) {
        EmailAddress[] addresses = gson.fromJson(cursor.getString(cursor.getColumnIndex(column)), EmailAddress[].class);
        return addresses != null ? Arrays.asList(addresses) : null;
    }

    /**
     * Resolving contacts first writes cached contact details into the caller's own address beans.
     * created_at keeps the bean's value, and is set to now only when the bean has none (0).
     */
    protected ContentValues messageToValues(final EmailMessage original) {

        // resolveContacts returns the object it was given, so entry and original are the same
        // bean.
        EmailMessage entry = resolveContacts(original);

        ContentValues values = new ContentValues();
        values.put("uid", entry.getUid());
        values.put("mailbox", entry.getMailbox());
        values.put("disabled", entry.getDisable());
        // Lists are turned into arrays and serialized as EmailAddress[], the same type that
        // readMessage parses back.
        values.put("from_address", gson.toJson(entry.getFrom().toArray(), EmailAddress[].class));
        values.put("to_address", gson.toJson(entry.getTo().toArray(), EmailAddress[].class));
        // A null list leaves its key out of the values. On an update this keeps the column's
        // previous content instead of clearing it.
        if (entry.getCc() != null) values.put("cc_address", gson.toJson(entry.getCc().toArray(), EmailAddress[].class));
        if (entry.getBcc() != null) values.put("bcc_address", gson.toJson(entry.getBcc().toArray(), EmailAddress[].class));
        if (entry.getReplyTo() != null) values.put("reply_to_address", gson.toJson(entry.getReplyTo().toArray(), EmailAddress[].class));
        values.put("subject", entry.getSubject());
        values.put("date", entry.getDate());
        values.put("created_at", entry.getCreatedAt() != 0 ? entry.getCreatedAt() : System.currentTimeMillis());
        values.put("is_read", entry.getIsRead());
        values.put("is_priority", entry.getIsPriority());
        values.put("need_reply", entry.getNeedReply());
        values.put("follow_up", entry.getFollowUp());
        values.put("body_short", entry.getBodyShort());
        return values;
    }

    /**
     * find the first match of contact for each email address and cache it on the address.
     *
     * @param entry email to scan for contact
     * @return the same email entry with contacts resolved
     */
    private EmailMessage resolveContacts(final EmailMessage entry) {

        // Each address costs one contact lookup. When no contact is found, the address keeps
        // whatever cached values it already had.
        ContactDataStore ds = new ContactDataStore(resolver, true);

        for (EmailAddress address : entry.getAllEmailAddress()) {

            Contact contact = ds.loadFirstContactByEmail(address.getAddress());

            if (contact != null) {

                address.setCachedContactId(contact.getLocalId());
                address.setCachedContactLookupKey(contact.getLookupKey());
                address.setCachedDisplayName(contact.getDisplayName());
                address.setCachedEntities(EntityLinkDialogs.getOrganizationNames(contact));
            }
        }

        return entry;
    }

    // Deletes every message, only when the confirmation word matches
    public int deleteAll(String testPassword) {
        // Returns the number of rows the provider deleted. When the word differs it returns 0
        // without touching storage, and a null argument throws.
        return testPassword.equals("ofcourse") ? resolver.delete(contentUri(), null, null) : 0;
    }
}
