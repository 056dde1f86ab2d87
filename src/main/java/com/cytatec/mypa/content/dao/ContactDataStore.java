/*
 * Reads and writes contacts in the Android contacts provider through a ContentResolver, turning
 * rows into Contact objects and Contact objects back into batched inserts. Every loading path ends
 * in queryContacts, which builds a Contact from each aggregated-contact row and marks it as type 2
 * when it belongs to the group titled groupTitle. While loadDetails is true, queryContacts also
 * fills names, phones, emails, addresses, notes, organizations and linked entities from that
 * contact's data rows. Entities are tied to contacts by custom "mypa_organization" data rows that
 * hold the entity's lookup key in DATA1 and its local id in DATA2; addOrganizationLink writes
 * these rows, queryLinkedContacts searches them, and resolveMypaOrganization repairs or deletes
 * stale ones while loading. The loadDetails flag is instance state that some methods switch off
 * for a nested query and then restore.
 */
package com.cytatec.mypa.content.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.content.contact.GroupMembership;
import com.cytatec.mypa.content.contact.Member;
import com.cytatec.mypa.content.contact.Note;
import com.cytatec.mypa.content.contact.Organization;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.content.contact.StructuredName;
import com.cytatec.mypa.content.contact.StructuredPostal;
import com.cytatec.mypa.util.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class to load/save Contact objects into Contacts database.
 */
public final class ContactDataStore {

    /**
     * Columns read from each aggregated-contact row in queryContacts: the id used for all later
     * per-contact queries, the lookup key and the display name.
     */
    private static String[] projection = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME
    };

    /**
     * Keeps contacts that are in a visible group or have a phone number, provided the display name
     * is neither null nor empty. loadAllContacts and queryAllContacts apply it; the id, lookup and
     * link loaders do not, so they can return contacts this filter would hide.
     */
    public static String visibleFilter = " " +
            "(" + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1 OR " +
                  ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 )" + " " +
            "AND " +
            ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL" +
            " " +
            "AND " +
            ContactsContract.Contacts.DISPLAY_NAME + " <> ''" +
            " ";

    /**
     * Title of the contacts group whose members are treated as entities. getOrCreateMypaGroupId
     * finds the group by this exact title, or creates it.
     */
    public static String groupTitle = "MYPA Entities";

    /**
     * Every query, insert, update, delete and batch in this class goes through this resolver.
     */
    private ContentResolver resolver;

    /**
     * When false, queryContacts fills only the basic fields and group memberships and skips the
     * per-contact data query. resolveMypaOrganization and insertContactWithPhoto switch it off for
     * their nested lookups and put the saved value back before returning.
     */
    private boolean loadDetails = true;

    /**
     * Uses the given resolver directly; loadDetails decides whether loaded contacts carry their
     * detail collections.
     */
    public ContactDataStore(ContentResolver resolver, boolean loadDetails) {
        this.resolver = resolver;
        this.loadDetails = loadDetails;
    }

    /**
     * Same as the resolver constructor, taking the resolver from the context.
     */
    public ContactDataStore(Context context, boolean loadDetails) {
        this.resolver = context.getContentResolver();
        this.loadDetails = loadDetails;
    }

    /**
     * Loads full details by default.
     */
    public ContactDataStore(Context context) {
        this(context, true);
    }

    /* Basics */

    public List<Contact> loadAllContacts() {
        // Each returned Contact has already had its group and detail queries run, so the cost
        // grows with the number of visible contacts.
        return queryContacts(
                ContactsContract.Contacts.CONTENT_URI,
                visibleFilter,
                null
        );
    }

    /**
     * Returns the provider cursor with every column, filtered by visibleFilter and in provider
     * order; the caller owns the cursor and must close it.
     */
    public Cursor queryAllContacts() {
        return resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                visibleFilter,
                null,
                null
        );
    }

    /**
     * Appending the id to the Contacts URI selects that one contact, so at most one row comes
     * back. An unknown id gives an empty list and therefore null.
     */
    public Contact loadContactById(long id) {
        List<Contact> contacts = queryContacts(
                Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        Long.toString(id)
                ),
                null,
                null
        );
        return !contacts.isEmpty() ? contacts.get(0) : null;
    }

    public List<Contact> loadContactsByIds(List<Long> ids) {
        // An empty id list returns an immutable empty list without querying. Otherwise the ids are
        // joined into the selection, e.g. [3, 7] gives "_id IN (3,7) ".
        return ids.isEmpty()
                ? Collections.<Contact>emptyList()
                : queryContacts(
                        ContactsContract.Contacts.CONTENT_URI,
                        ContactsContract.Contacts._ID + " IN (" + TextUtils.join(",", ids) + ") ",
                        null
                 );
    }

    /**
     * Tries the lookup key first. Only when that yields nothing and the name string is non-empty
     * does it search email rows for that string and take the first match.
     */
    public Contact findContactByLookupOrName(String lookupKey, Long localId, String name) {
        Contact contact = loadContactByLookup(lookupKey, localId);
        if (contact == null && !TextUtils.isEmpty(name)) {
            List<Contact> contacts = loadContactsByEmail(name);
            if (!contacts.isEmpty()) {
                contact = contacts.get(0);
            }
        }
        return contact;
    }

    /**
     * A null key returns null at once. With a positive localId the path becomes key plus "/" plus
     * id, e.g. key "abc" and id 42 give "abc/42"; a null or zero id leaves just "abc". With the id
     * appended, the provider can use it alongside the key to find the contact.
     */
    public Contact loadContactByLookup(String lookupKey, Long localId) {
        if (lookupKey == null) {
            return null;
        }
        String lookupPath = lookupKey;
        if (localId != null && localId > 0) {
            lookupPath += "/" + localId;
        }
        List<Contact> contacts = null;
        try {
            contacts = queryContacts(
                    Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            lookupPath
                    ),
                    null,
                    null
            );
        } catch (IllegalArgumentException e) {
            // A malformed lookup key makes the provider throw IllegalArgumentException. It is
            // logged here, contacts stays null, and the method returns null instead of propagating
            // the error.
            com.crashlytics.android.Crashlytics.logException(e);
            Log.e(ContactDataStore.class.getSimpleName(), "Invalid lookup key: " + lookupKey);
        }
        return contacts != null && contacts.size() > 0 ? contacts.get(0) : null;
    }

    public List<Contact> loadLinkedContacts(Contact entity) {
        // Finds the contacts that hold a link row pointing at this entity's local id.
        return queryLinkedContacts(entity.getLocalId());
    }

    public List<Contact> queryLinkedContacts(long entityId) {
        // Matches link rows by their DATA2 value, which addOrganizationLink sets to the entity's
        // local id. Only CONTACT_ID is projected, because each hit is reloaded in full below.
        Cursor cursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID },
                ContactsContract.Data.MIMETYPE + " = ? " +
                " AND " +
                ContactsContract.Data.DATA2 + " = ? ",
                new String[] { "mypa_organization" ,Long.toString(entityId) },
                null
        );
        List<Contact> contacts = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A contact with several matching link rows, e.g. one on each raw contact, is
                // loaded and added once per row, so the list can hold repeats. Ids that no longer
                // load are skipped.
                Contact contact = loadContactById(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                if (contact != null) {
                    contacts.add(contact);
                }
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * Returns the ids of contacts with a membership row in the groupTitle group. This calls
     * getOrCreateMypaGroupId, so it may create the group; if the group can't be found or created,
     * the set is empty.
     */
    public Set<Long> loadGroupMemberIds() {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        Set<Long> memberIds = new HashSet<>();
        Long groupId = getOrCreateMypaGroupId();
        if (groupId != null) {
            String[] mProjection = new String[] {ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID};

            // Matching on MIMETYPE as well as the group row id keeps other data kinds, whose data
            // columns may hold the same number, out of the result.
            String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ? AND "
                    + ContactsContract.Contacts.Data.MIMETYPE + " = ? ";
            String[] selectionArgs = new String[] {groupId.toString(), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};

            Cursor c = resolver.query(uri, mProjection, selection, selectionArgs, null);

            if (c != null) {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));
                    memberIds.add(id);
                }

                c.close();
            }
        }
        return memberIds;
    }

    /* Convenience queries */

    public List<Contact> loadContactsByEmail(String email) {
        // Goes through the id search and then the batch loader, so details are loaded according to
        // loadDetails.
        return loadContactsByIds(findContactIdsByEmail(email));
    }

    public List<Long> findContactIdsByEmail(String email) {
        return findContactIdsByEmails(Collections.singletonList(email));
    }

    /**
     * Builds one LIKE clause per address, joined with OR, and keeps only rows in visible groups.
     * For two addresses the selection is "( data1 LIKE ?  OR data1 LIKE ?  ) AND in_visible_group
     * = 1 ". Because LIKE is used, % and _ in an address act as wildcards. A contact with several
     * matching email rows appears once per row, since the ids are collected into a list rather
     * than a set.
     */
    public List<Long> findContactIdsByEmails(List<String> emails) {
        List<Long> contactIds = new ArrayList<>();

        if (!emails.isEmpty()) {
            List<String> where = new ArrayList<>();
            List<String> whereValues = new ArrayList<>();

            for (String email : emails) {
                where.add(ContactsContract.CommonDataKinds.Email.DATA1 + " LIKE ? ");
                whereValues.add(email);
            }

            Cursor c = resolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                    " ( " + TextUtils.join(" OR ", where) + " ) AND " + ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP + " = 1 ",
                    whereValues.toArray(new String[whereValues.size()]),
                    null
            );

            if (c != null) {
                while (c.moveToNext()) {
                    long contactId = c.getLong(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                    contactIds.add(contactId);
                }
                c.close();
            }
        }

        return contactIds;
    }

    /**
     * Returns null for a null or empty address or when nothing matches; otherwise it fully loads
     * the first matching id in provider order.
     */
    public Contact loadFirstContactByEmail(String email) {
        Contact result = null;
        if (!TextUtils.isEmpty(email)) {
            List<Long> contactIds = findContactIdsByEmail(email);
            if (!contactIds.isEmpty()) {
                result = loadContactById(contactIds.get(0));
            }
        }
        return result;
    }

    /**
     * An empty or null number gives an empty id list, so the result is null without a contact
     * query.
     */
    public Contact loadFirstContactByPhone(String number) {
        List<Long> contacts = findContactIdsByPhone(number);
        return contacts.isEmpty() ? null : loadContactById(contacts.get(0));
    }

    public List<Contact> loadContactsByPhone(String number) {
        return loadContactsByIds(findContactIdsByPhone(number));
    }

    /**
     * PhoneLookup's filter URI matches the encoded number against stored numbers and returns one
     * row per contact, with PhoneLookup._ID as the contact id. The set removes repeats, so the
     * returned list follows HashSet order, not provider order.
     */
    public List<Long> findContactIdsByPhone(String number) {
        Set<Long> contacts = new HashSet<>();

        if (!TextUtils.isEmpty(number)) {
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)
            );
            Cursor cursor = resolver.query(
                    uri,
                    new String[] { ContactsContract.PhoneLookup._ID },
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contacts.add(cursor.getLong(
                            cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)
                    ));
                }
                cursor.close();
            }
        }
        return new ArrayList<>(contacts);
    }

    /**
     * Copies the StructuredName DATA1–DATA9 columns into the name fields and DATA15 into source.
     * insertContactWithPhoto writes source back to DATA15 and tests it in its duplicate check.
     */
    private StructuredName readStructuredName(Cursor cursor) {
        StructuredName name = new StructuredName();
        name.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
        name.setGivenName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
        name.setFamilyName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)));
        name.setPrefix(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4)));
        name.setMiddleName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5)));
        name.setSuffix(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6)));
        name.setPhoneticGivenName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7)));
        name.setPhoneticMiddleName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8)));
        name.setPhoneticFamilyName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9)));
        name.setSource(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA15)));
        return name;
    }

    private Phone readPhone(Cursor cursor) {
        Phone phone = new Phone();
        phone.setNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
        phone.setPhoneType(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
        phone.setLabel(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)));
        // The normalized form is computed from the same DATA1 number, so the two fields always
        // describe the same stored value.
        phone.setNormalizedNumber(FormatUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1))));
        return phone;
    }

    private Email readEmail(Cursor cursor) {
        Email email = new Email();
        // The data row id is kept so the email row can be addressed individually later.
        email.setLocalId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID)));
        email.setAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
        email.setEmailType(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
        return email;
    }

    private StructuredPostal readPostalAddress(Cursor cursor) {
        StructuredPostal address = new StructuredPostal();
        // Maps StructuredPostal DATA1–DATA10 in provider order: formatted address, type, label,
        // street, PO box, neighborhood, city, region, postcode, country.
        address.setFormattedAddress(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
        address.setAddressType(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
        address.setLabel(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)));
        address.setStreet(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4)));
        address.setPobox(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5)));
        address.setNeighborhood(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6)));
        address.setCity(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA7)));
        address.setRegion(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8)));
        address.setPostcode(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9)));
        address.setCountry(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA10)));
        return address;
    }

    private Note readNote(Cursor cursor) {
        Note note = new Note();
        // saveNote updates the row by this data id when the contact already has a note.
        note.setLocalId(cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID)));
        note.setNote(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
        return note;
    }

    private Organization readOrganization(Cursor cursor) {
        Organization org = new Organization();
        org.setCompany(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1)));
        org.setOrgType(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2)));
        org.setLabel(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3)));
        org.setTitle(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4)));
        org.setDepartment(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA5)));
        org.setJobDescription(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA6)));
        org.setPhoneticName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA8)));
        org.setOfficeLocation(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA9)));
        org.setPhoneticNameStyle(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE)));
        return org;
    }

    /**
     * Takes a "mypa_organization" row of the contact being loaded, where DATA1 holds the entity's
     * lookup key and DATA2 its local id. It loads the entity the row points at, deletes the row if
     * it is dead, rewrites it if the key or id has drifted, and returns the entity or null.
     */
    private Contact resolveMypaOrganization(Cursor cursor, List<Contact> existing) {
        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
        long dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
        long entityId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.DATA2));
        String entityKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
        // Turning off loadDetails stops the entity load from running its own data query and
        // following the entity's link rows; the saved value is restored on both return paths.
        boolean mustLoadDetails = loadDetails;
        loadDetails = false;

        Contact contact = loadContactByLookup(entityKey, entityId);
        // The row is deleted when the target can't be found, is already in the list (by
        // Contact.equals, so duplicate links go away), is the contact itself, or is not an entity.
        if (contact == null || existing.contains(contact) || contactId == contact.getLocalId() || !contact.isEntity()) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data._ID + " = ?", new String[] {Long.toString(dataId)})
                    .build());
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException e) {
                // If the delete fails it is only logged, and the row is still left out of the
                // result.
                com.crashlytics.android.Crashlytics.logException(e);
                e.printStackTrace();
            }
            loadDetails = mustLoadDetails;
            return null;
        } else {
            // The lookup can find the entity even after its key or id has changed, e.g. after the
            // provider re-aggregates contacts. The row is then rewritten with the current key and
            // id so later lookups and DATA2 searches match.
            if (!contact.getLookupKey().equals(entityKey) || contact.getLocalId() != entityId) {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data._ID + " = ?", new String[] {Long.toString(dataId)})
                        .withValue(ContactsContract.Data.DATA1, contact.getLookupKey())
                        .withValue(ContactsContract.Data.DATA2, contact.getLocalId())
                        .build());
                try {
                    resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (RemoteException | OperationApplicationException e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            loadDetails = mustLoadDetails;
            return contact;
        }
    }

    /**
     * The row id is the one compared against the groupTitle group id in queryContacts.
     */
    private GroupMembership readGroupMembership(Cursor cursor) {
        GroupMembership groupMembership = new GroupMembership();
        groupMembership.setGroupRowId(cursor.getLong(
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)
        ));
        groupMembership.setGroupSourceId(cursor.getString(
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID)
        ));
        return groupMembership;
    }

    /**
     * Runs one query for the contact rows and, for each row, a group-membership query plus, while
     * loadDetails is on, a detail query. A null cursor gives an empty list.
     */
    private List<Contact> queryContacts(Uri uri, String where, String[] whereValues) {
        List<Contact> items = new ArrayList<>();

        Cursor cursor = resolver.query(
                uri,
                projection,
                where,
                whereValues,
                null
        );

        if (cursor != null) {
            while (cursor.moveToNext()) {

                /* Common data */

                Contact contact = new Contact();
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                contact.setLocalId(contactId);
                contact.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                contact.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                // Type 1 is the starting value; the group pass below raises it to 2 for members of
                // the groupTitle group.
                contact.setContactType(1);

                /* Group memberships */

                Cursor groupCursor = resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[] {
                                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                                ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
                        },
                        ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?",
                        new String[] { Long.toString(contactId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE },
                        null
                );

                if (groupCursor != null) {
                    Set<GroupMembership> groupMemberships = contact.getGroupMemberships();

                    while (groupCursor.moveToNext()) {
                        GroupMembership gm = readGroupMembership(groupCursor);
                        groupMemberships.add(gm);

                        // Called for each membership row, so every iteration queries the groups
                        // table and may create the group if it is missing.
                        Long mypaGroup =  getOrCreateMypaGroupId();
                        if (mypaGroup != null && gm.getGroupRowId() == mypaGroup) {
                            // Members of the MYPA group are entities
                            contact.setContactType(2);
                        }
                    }

                    groupCursor.close();
                }

                /* Separate data types */

                if (loadDetails) {
                    // One query per contact fetches every wanted data kind, and the loop below
                    // sorts the rows by MIMETYPE. The eight placeholders pair one-to-one with the
                    // eight type strings after the contact id.
                    Cursor c = resolver.query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                    ContactsContract.Data.MIMETYPE + " IN (?, ?, ?, ?, ?, ?, ?, ?)",
                            new String[]{
                                    Long.toString(contactId),
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                                    "mypa_organization"
                            },
                            null
                    );

                    if (c != null) {
                        Set<StructuredName> nameCollection = contact.getStructuredNames();
                        Set<Phone> phoneCollection = contact.getPhones();
                        List<Email> emailCollection = contact.getEmails();
                        Set<StructuredPostal> postalCollection = contact.getStructuredPostals();
                        List<Note> noteCollection = contact.getNotes();
                        Set<Organization> orgCollection = contact.getOrganizations();
                        List<Contact> entityCollection = contact.getMypaOrganizations();

                        while (c.moveToNext()) {
                            // Rows of a kind with no branch below, such as group membership rows,
                            // pass through without effect.
                            String mimetype = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
                            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                nameCollection.add(readStructuredName(c));
                            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                phoneCollection.add(readPhone(c));
                            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                emailCollection.add(readEmail(c));
                            } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                postalCollection.add(readPostalAddress(c));
                            } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                // Notes whose text contains "<HTCData>" are left out, so saveNote
                                // can see an empty note list for a contact that does have note
                                // rows.
                                if (isUserNote(c)) {
                                    noteCollection.add(readNote(c));
                                }
                            } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                                orgCollection.add(readOrganization(c));
                            } else if (contact.isPerson() && "mypa_organization".equals(mimetype)) {
                                // Passing the list collected so far lets a second link row to the
                                // same entity be found and deleted.
                                Contact entity = resolveMypaOrganization(c, entityCollection);
                                if (entity != null) {
                                    entityCollection.add(entity);
                                }
                            }
                        }
                        c.close();
                    }
                }
                items.add(contact);
            }
            cursor.close();
        }

        return items;
    }

    /**
     * A note counts as the user's unless its text contains "<HTCData>". A note row without text
     * counts as the user's.
     */
    private boolean isUserNote(Cursor cursor) {
        // Reads the Note column of the current data row.
        String note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
        return note == null || !note.contains("<HTCData>");
    }

    public Long insertContact(Contact contact) {
        // Same as inserting with a photo, without the photo row.
        return insertContactWithPhoto(contact, null);
    }

    /**
     * Returns the aggregated contact id of the new contact, or null. Null is returned when the
     * first name has an empty display name, when a contact with the same display name and source
     * (DATA15, where no source matches no source) exists, when the batch fails, or when the new raw contact cannot be read back.
     */
    public Long insertContactWithPhoto(Contact contact, Bitmap photo) {
        // Only the first name in iteration order is checked here. Later names with empty display
        // names are skipped by the name loop further down.
        if (contact.getStructuredNames().isEmpty() || contact.getStructuredNames().iterator().next().getDisplayName().isEmpty()) {
            return null;
        }

        boolean mustLoadDetails = loadDetails;
        loadDetails = false;

        // Skip the insert if a contact with the same name and source already exists
        for (StructuredName name : contact.getStructuredNames()) {
            if (!TextUtils.isEmpty(name.getDisplayName())) {
                // queryContacts runs against the Data table here, with loadDetails off, so only
                // the count of matches matters. IFNULL makes a null DATA15 compare as empty, e.g.
                // display name "Ann" with no source uses the arguments "Ann" and "" and matches
                // stored rows whose source is null or empty.
                List<Contact> duplicateContacts = queryContacts(ContactsContract.Data.CONTENT_URI,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?" +
                                "AND IFNULL(" +
                                ContactsContract.Data.DATA15 + ", '') = ?",
                        new String[]{
                                name.getDisplayName() == null ? "" : name.getDisplayName(),
                                name.getSource() == null ? "" : name.getSource()
                        }
                );
                if (duplicateContacts.size() > 0) {
                    loadDetails = mustLoadDetails;
                    return null;
                }
            }
        }

        loadDetails = mustLoadDetails;

        // The raw contact insert must stay at index 0, because every data row below takes its
        // RAW_CONTACT_ID by back-reference to the result at that index.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Disabled aggregation keeps the new raw contact from being merged into an existing
        // contact. Null account type and name store it without an account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Email type falls back to TYPE_WORK when none is set; empty addresses are skipped.
        for (Email email : contact.getEmails()) {
            if (!email.getAddress().isEmpty()) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.DATA1, email.getAddress())
                        .withValue(ContactsContract.Data.DATA2, email.getEmailType() != null ? email.getEmailType() : ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .withValue(ContactsContract.Data.DATA3, email.getLabel())
                        .build());
            }
        }

        // For an entity, its group memberships are replaced by one membership in the groupTitle
        // group. This is what makes queryContacts report it as type 2 after reload;
        // getOrCreateMypaGroupId may create the group here.
        Long mypaGroupId = getOrCreateMypaGroupId();
        if (mypaGroupId != null && contact.isEntity()) {
            GroupMembership membership = new GroupMembership();
            membership.setGroupRowId(mypaGroupId);

            Set<GroupMembership> memberships = new HashSet<>();
            memberships.add(membership);

            contact.setGroupMemberships(memberships);
        }

        for (GroupMembership groupMembership : contact.getGroupMemberships()) {
            // Row ids below 1 are skipped, so memberships without a real group row id add no data
            // row.
            if (groupMembership.getGroupRowId() >= 1) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupMembership.getGroupRowId())
                        .build());
            }
        }

        for (Note note : contact.getNotes()) {
            if (!note.getNote().isEmpty()) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Note.NOTE, note.getNote())
                        .build());
            }
        }

        for (Organization org : contact.getOrganizations()) {
            // Organizations with an empty company name are skipped. A type of -1 means unset and
            // becomes TYPE_WORK; the same rule applies to phones and postal addresses below.
            if (org.getCompany().length() >= 1) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, org.getCompany())
                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, org.getOrgType() != -1 ? org.getOrgType() : ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                        .withValue(ContactsContract.CommonDataKinds.Organization.LABEL, org.getLabel())
                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, org.getTitle())
                        .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, org.getDepartment())
                        .withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, org.getJobDescription())
                        .withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL, org.getSymbol())
                        .withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, org.getPhoneticName())
                        .withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, org.getOfficeLocation())
                        .withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME_STYLE, org.getPhoneticNameStyle())
                        .build());
            }
        }

        for (Phone phone : contact.getPhones()) {
            if (phone.getNumber().length() >= 1) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone.getPhoneType() != -1 ? phone.getPhoneType() : ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getLabel())
                        .build());
            }
        }

        for (StructuredName name : contact.getStructuredNames()) {
            // Names with empty display names add no row; DATA15 carries the source that the
            // duplicate check compares.
            if (name.getDisplayName().length() >= 1) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name.getDisplayName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name.getGivenName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, name.getFamilyName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, name.getPrefix())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, name.getMiddleName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, name.getSuffix())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, name.getPhoneticGivenName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, name.getPhoneticMiddleName())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, name.getPhoneticFamilyName())
                        .withValue(ContactsContract.Data.DATA15, name.getSource())
                        .build());
            }
        }

        // Postal addresses are inserted with no emptiness check, one data row each.
        for (StructuredPostal address : contact.getStructuredPostals()) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.getFormattedAddress())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, address.getAddressType() != -1 ? address.getAddressType() : ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, address.getLabel())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address.getStreet())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, address.getPobox())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, address.getNeighborhood())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, address.getCity())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, address.getRegion())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, address.getPostcode())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry())
                    .build());
        }

        if (photo != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // The photo is encoded as WEBP at quality 100 and stored in DATA15 of a Photo data
            // row.
            photo.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.Data.DATA15, outputStream.toByteArray())
                    .build());
        }

        ContentProviderResult[] results;
        try {
            // Any failure rolls the whole batch back as one unit and makes the method return null,
            // so no partial contact is left behind.
            results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }
        if (results.length > 0) {
            // results[0] is the raw contact insert. Querying its URI gives the aggregated
            // CONTACT_ID, which is the id the loaders use.
            Cursor cursor = resolver.query(
                    results[0].uri,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                    cursor.close();

                    if (contact.isEntity()) {
                        // Member links are written only after the entity exists, because
                        // addOrganizationLink loads the entity by this new contact id.
                        for (Member member : contact.getMembers()) {
                            addOrganizationLink(member.getContactLocalId(), contactId);
                        }
                    }
                    return contactId;
                } else {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * Returns the id of the visible, non-deleted group titled groupTitle, creating it when absent.
     * If creation fails the error is logged and the second lookup returns null, so callers must
     * handle a null id.
     */
    public Long getOrCreateMypaGroupId() {
        Long id = findGroupId(groupTitle);
        if (id == null) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
                            .withValue(ContactsContract.Groups.TITLE, groupTitle)
                            .withValue(ContactsContract.Groups.GROUP_VISIBLE, true)
                            .build()
            );

            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.logException(e);
                e.printStackTrace();
            }

            id = findGroupId(groupTitle);
        }

        return id;
    }

    /**
     * Only visible, non-deleted groups count, so a hidden group with the same title is ignored and
     * getOrCreateMypaGroupId would create another. With several matches, the first row in provider
     * order wins.
     */
    public Long findGroupId(String title) {
        Long id = null;
        Cursor cursor = resolver.query(
                ContactsContract.Groups.CONTENT_URI,
                new String[] { ContactsContract.Groups._ID },
                ContactsContract.Groups.DELETED  + " = 0 AND " +
                ContactsContract.Groups.GROUP_VISIBLE + " = 1 AND " +
                ContactsContract.Groups.TITLE + " = ? ",
                new String[] { title },
                null
        );

        if (cursor != null) {
            cursor.moveToFirst();

            // moveToFirst on an empty cursor just returns false; the count check is what keeps
            // getLong from reading a missing row.
            if (cursor.getCount() > 0) {
                id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
            }
            cursor.close();
        }

        return id;
    }

    /**
     * Returns a cursor over group membership data rows of the groupTitle group whose contact id is
     * not among the given contacts, sorted by display name. Each id is joined into a NOT IN list,
     * e.g. contacts 4 and 9 give "NOT IN (4,9)". The caller closes the cursor.
     */
    public Cursor queryContactsNotIn(List<Contact> memberList) {
        List<String> list = new ArrayList<>();
        String where = "";

        for (Contact member : memberList) {
            list.add(Long.toString(member.getLocalId()));
        }

        where += ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ? " + " AND " +
                ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + " NOT IN (" + TextUtils.join(",", list) + ")";

        // getOrCreateMypaGroupId runs twice here, and each call queries the groups table; the
        // first may create the group.
        String[] whereValues = {
                (getOrCreateMypaGroupId() != null) ? getOrCreateMypaGroupId().toString() : "",
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
        };

        return resolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                where,
                whereValues,
                ContactsContract.Data.DISPLAY_NAME
        );
    }

    /**
     * Stores a link row on the contact's first raw contact that points at the entity. DATA1 holds
     * the lookup key and DATA2 the local id, the layout that resolveMypaOrganization reads and
     * queryLinkedContacts matches. Returns false when the entity doesn't load, the contact has no
     * raw contact, or the insert returns no URI.
     */
    public boolean addOrganizationLink(long contactId, long entityId) {
        Contact entity = loadContactById(entityId);
        if (entity == null) {
            Log.e(ContactDataStore.class.getSimpleName(), "entityId don't found");
            return false;
        }

        Long contactRawId = getFirstRawContactId(contactId);
        if (contactRawId == null) {
            return false;
        }

        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.MIMETYPE, "mypa_organization");
        data.put(ContactsContract.Data.RAW_CONTACT_ID, contactRawId);
        data.put(ContactsContract.Data.DATA2, entity.getLocalId());
        data.put(ContactsContract.Data.DATA1, entity.getLookupKey());

        Uri u = resolver.insert(ContactsContract.Data.CONTENT_URI, data);
        return u != null;
    }

    /**
     * Deletes the contact's link rows to this entity on every raw contact, matched by the entity's
     * local id in DATA2. Raw ids 5 and 9 give "raw_contact_id IN (5,9)". Nothing happens if the
     * entity no longer loads.
     */
    public void removeOrganizationLink(long contactId, long entityId) {
        Contact entity = loadContactById(entityId);
        if (entity != null) {
            List<Long> rawIds = getRawContactIds(contactId);
            String where = ContactsContract.Data.MIMETYPE + " = 'mypa_organization' AND " +
                    ContactsContract.Data.RAW_CONTACT_ID + " IN (" + TextUtils.join(",", rawIds) + ") AND " +
                    ContactsContract.Data.DATA2 + " = " + entity.getLocalId();
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, null);
        }
    }

    /**
     * "First" is the first row the provider returns, since the query sets no sort order; null when
     * the contact has no raw contacts.
     */
    public Long getFirstRawContactId(long contactId) {
        List<Long> ids = getRawContactIds(contactId);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Lists the raw contact ids that are aggregated into the given contact, in provider order; an
     * unknown id gives an empty list.
     */
    public List<Long> getRawContactIds(long contactId) {
        Cursor cursor = resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            new String[] {ContactsContract.RawContacts._ID},
            ContactsContract.RawContacts.CONTACT_ID + " = ? ",
            new String[] {String.valueOf(contactId)},
            null
        );

        List<Long> ids = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
            }
            cursor.close();
        }

        return ids;
    }

    /**
     * Which path runs depends on the note list already loaded on the contact, so that list must
     * come from a load with details on. An empty list inserts a new note row on the first raw
     * contact; otherwise the text of the first loaded note is overwritten by its data row id.
     */
    public void saveNote(Contact contact, String note) {
        if (contact.getNotes().isEmpty()) {
            Long rawContactId = getFirstRawContactId(contact.getLocalId());
            if (rawContactId == null) {
                // Without a raw contact there is nothing to attach the note to, so the note is
                // dropped and only an exception report is logged.
                com.crashlytics.android.Crashlytics.logException(new Exception("problem getting rawid. changenote not saved!"));
                return;
            }

            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            data.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            data.put(ContactsContract.CommonDataKinds.Note.NOTE, note);

            resolver.insert(ContactsContract.Data.CONTENT_URI, data);
        } else {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.CommonDataKinds.Note.NOTE, note);

            String where = ContactsContract.Data._ID + " = ?";
            // Only the first note in the list is updated; any other notes keep their text.
            String[] whereValues = { Long.toString(contact.getNotes().get(0).getLocalId()) };

            resolver.update(ContactsContract.Data.CONTENT_URI, data, where, whereValues);
        }
    }
}
