package com.cytatec.mypa.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The user's own e-mail addresses: the names of the device's accounts that are e-mail addresses.
 * Callers add the configured IMAP address (preference EmailAccountAddress) themselves.
 */
public class AccountEmails {

    private static AccountEmails instance;

    private final Context context;

    private AccountEmails(Context context) {
        this.context = context;
    }

    public static synchronized AccountEmails getInstance(Context context) {
        if (instance == null)
            instance = new AccountEmails(context.getApplicationContext());
        return instance;
    }

    /**
     * A new, modifiable set on every call, read from the AccountManager in account order.
     */
    public Set<String> getEmails() {
        Set<String> emails = new LinkedHashSet<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (AppUtils.isValidEmail(account.name))
                emails.add(account.name);
        }
        return emails;
    }

    public Set<String> getAccountEmails() {
        return getEmails();
    }

    /**
     * The address of the first Google account, else the first e-mail account, else "".
     */
    public String getPrimaryEmail() {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (AppUtils.isValidEmail(account.name))
                return account.name;
        }
        Set<String> emails = getEmails();
        return emails.isEmpty() ? "" : emails.iterator().next();
    }
}
