/*
 * Holds the columns of one organization row as Gson-mapped fields, each with a plain getter and,
 * except symbol, a setter. Contact keeps these objects in a LinkedHashSet, and since equals and
 * hashCode are not overridden, two rows with the same values are still kept as separate entries.
 */
package com.cytatec.mypa.content.contact;

import com.google.gson.annotations.Expose;

/**
 * An organization data row of a contact (company, title, department). orgType -1 means unset.
 */
public class Organization {

    @Expose
    private String company;
    public String getCompany() {
        return company;
    }
    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Gson builds this class through its no-argument constructor, so the -1 initializer survives
     * when the key is absent: a row read as {"company":"X"} keeps orgType -1.
     */
    @Expose
    private int orgType = -1;
    public int getOrgType() {
        return orgType;
    }
    public void setOrgType(int orgType) {
        this.orgType = orgType;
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
    private String title;
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    @Expose
    private String department;
    public String getDepartment() {
        return department;
    }
    public void setDepartment(String department) {
        this.department = department;
    }

    @Expose
    private String jobDescription;
    public String getJobDescription() {
        return jobDescription;
    }
    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    /**
     * symbol has a getter only, so outside this class it gets a value only through Gson or other
     * reflection.
     */
    @Expose
    private String symbol;
    public String getSymbol() {
        return symbol;
    }

    @Expose
    private String phoneticName;
    public String getPhoneticName() {
        return phoneticName;
    }
    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    @Expose
    private String officeLocation;
    public String getOfficeLocation() {
        return officeLocation;
    }
    public void setOfficeLocation(String officeLocation) {
        this.officeLocation = officeLocation;
    }

    @Expose
    private String phoneticNameStyle;
    public String getPhoneticNameStyle() {
        return phoneticNameStyle;
    }
    public void setPhoneticNameStyle(String phoneticNameStyle) {
        this.phoneticNameStyle = phoneticNameStyle;
    }
}
