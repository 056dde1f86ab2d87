/*
 * Holds one postal address row as Gson-mapped fields with getters and setters, plus getNameType,
 * which turns addressType and label into display text. Contact keeps these in a LinkedHashSet with
 * identity equality, since equals and hashCode are not overridden.
 */
package com.cytatec.mypa.content.contact;

import android.content.Context;
import android.provider.ContactsContract;

import com.google.gson.annotations.Expose;

/**
 * A postal address data row of a contact. addressType -1 means unset.
 */
public class StructuredPostal {

    /**
     * Contact.getAllAddress reads only this field, so a row with a null or empty formattedAddress
     * is left out there even when street, city or postcode are set.
     */
    @Expose
    private String formattedAddress;
    public String getFormattedAddress() {
        return formattedAddress;
    }
    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    /**
     * The -1 initializer stays when Gson reads JSON without this key, because the class is built
     * through its no-argument constructor.
     */
    @Expose
    private int addressType = -1;
    public int getAddressType() {
        return addressType;
    }
    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    @Expose
    private String label;
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    @Expose
    private String street;
    public String getStreet() {
        return street;
    }
    public void setStreet(String street) {
        this.street = street;
    }

    @Expose
    private String pobox;
    public String getPobox() {
        return pobox;
    }
    public void setPobox(String pobox) {
        this.pobox = pobox;
    }

    @Expose
    private String neighborhood;
    public String getNeighborhood() {
        return neighborhood;
    }
    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    @Expose
    private String city;
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }

    @Expose
    private String region;
    public String getRegion() {
        return region;
    }
    public void setRegion(String region) {
        this.region = region;
    }

    @Expose
    private String postcode;
    public String getPostcode() {
        return postcode;
    }
    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    @Expose
    private String country;
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The localized name of the type, such as "Home", or the label for a custom type.
     */
    public String getNameType(Context context) {
        // Unset -1 maps to TYPE_OTHER, so getTypeLabel returns the localized Other text and
        // ignores label; label is used only when the type is TYPE_CUSTOM and the label is not
        // empty, and a custom type with an empty label yields the generic Custom text.
        int type = addressType != -1 ? addressType : ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        return ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, label).toString();
    }
}
