/*
 * Round-trips contacts through ContactDataStore on the device's contacts provider. The test
 * inserts a company and a person, links them and loads the person back field by field. It then
 * checks the link from both sides and finds the person again by lookup key, e-mail and phone.
 * Along the way it checks the duplicate rule on insert and that a note saved as null still loads.
 * Device.install prepares the provider before each run.
 */
package com.cytatec.mypa.content;

import android.content.Context;

import com.cytatec.mypa.Device;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.content.contact.Organization;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.content.contact.StructuredName;
import com.cytatec.mypa.content.contact.StructuredPostal;
import com.cytatec.mypa.content.dao.ContactDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ContactDataStoreTest {

    @Before
    public void setUp() {
        Device.install();
    }

    @Test
    public void insertedPersonLoadsBackWithItsDetailsAndCompanyLink() {
        Context ctx = RuntimeEnvironment.getApplication();
        ContactDataStore store = new ContactDataStore(ctx);

        // Contact type 2 gives an entity (isEntity) and type 1 a person (isPerson), as the checks
        // below show.
        Contact company = new Contact("Acme Ltd", null, null, null, store.getOrCreateMypaGroupId());
        company.setContactType(2);
        // insertContact returns the new local id, or null when it inserts nothing.
        Long companyId = store.insertContact(company);
        assertNotNull(companyId);
        // The same name, with no source either, is not inserted twice; a contact without a type is.
        assertNull(store.insertContact(company));
        assertNotNull(store.insertContact(new Contact("Bo Lee", null, null, null, null)));
        // A note saved empty leaves a note row without text; the contact still loads.
        store.saveNote(store.loadContactById(companyId), null);
        // Reading the first note checks that the row exists even though its text is null.
        assertNull(store.loadContactById(companyId).getNotes().get(0).getNote());

        Contact person = new Contact("Ann Smith", "+44 20 7946 0018", "ann@acme.example", "Met at the fair", null);
        person.setContactType(1);
        // The constructor already creates a structured name, which is then filled in part by part.
        StructuredName name = person.getStructuredNames().iterator().next();
        name.setGivenName("Ann");
        name.setFamilyName("Smith");
        name.setMiddleName("Jo");
        Phone mobile = new Phone();
        mobile.setNumber("07700 900123");
        // Phone type 2 and e-mail type 1 are the contacts provider's mobile and home codes; only
        // the e-mail type is checked on reload.
        mobile.setPhoneType(2);
        person.getPhones().add(mobile);
        Email home = new Email();
        home.setAddress("ann@home.example");
        home.setEmailType(1);
        person.getEmails().add(home);
        StructuredPostal address = new StructuredPostal();
        address.setFormattedAddress("1 High St, Leeds LS1 1AA");
        address.setStreet("1 High St");
        address.setCity("Leeds");
        address.setPostcode("LS1 1AA");
        person.getStructuredPostals().add(address);
        Organization org = new Organization();
        org.setCompany("Acme Ltd");
        org.setTitle("Buyer");
        person.getOrganizations().add(org);
        Long personId = store.insertContact(person);
        assertNotNull(personId);
        // The company link is stored apart from the Organization row, which records only the
        // company name and title.
        assertTrue(store.addOrganizationLink(personId, companyId));

        Contact back = store.loadContactById(personId);
        assertEquals("Ann Smith", back.getDisplayName());
        assertTrue(back.isPerson());
        StructuredName backName = back.getStructuredNames().iterator().next();
        assertEquals("Ann", backName.getGivenName());
        assertEquals("Smith", backName.getFamilyName());
        assertEquals("Jo", backName.getMiddleName());
        // Phone order is not checked, only that both numbers come back.
        List<String> numbers = new ArrayList<>();
        for (Phone p : back.getPhones()) {
            numbers.add(p.getNumber());
        }
        assertEquals(2, numbers.size());
        assertTrue(numbers.contains("+44 20 7946 0018") && numbers.contains("07700 900123"));
        assertEquals(2, back.getEmails().size());
        // E-mails come back in insert order: the constructor's address first, then the added home
        // one with type 1.
        assertEquals("ann@acme.example", back.getEmails().get(0).getAddress());
        assertEquals(Integer.valueOf(1), back.getEmails().get(1).getEmailType());
        StructuredPostal backAddress = back.getStructuredPostals().iterator().next();
        assertEquals("Leeds", backAddress.getCity());
        assertEquals("LS1 1AA", backAddress.getPostcode());
        assertEquals("Met at the fair", back.getNotes().get(0).getNote());
        assertEquals("Buyer", back.getOrganizations().iterator().next().getTitle());

        // The company link: the person names the entity, and the entity lists the person.
        assertEquals(1, back.getMypaOrganizations().size());
        Contact linked = back.getMypaOrganizations().get(0);
        assertEquals(companyId, linked.getLocalId());
        assertTrue(linked.isEntity());
        assertEquals("Acme Ltd", linked.getDisplayName());
        List<Contact> members = store.queryLinkedContacts(companyId);
        assertEquals(1, members.size());
        assertEquals(personId, members.get(0).getLocalId());

        // The same person is found again by lookup key, e-mail and phone number.
        assertEquals(personId, store.loadContactByLookup(back.getLookupKey(), personId).getLocalId());
        assertEquals(personId, store.loadFirstContactByEmail("ann@acme.example").getLocalId());
        // The national form 020 7946 0018 still finds the number stored as +44 20 7946 0018.
        assertEquals(personId, store.loadFirstContactByPhone("020 7946 0018").getLocalId());
    }
}
