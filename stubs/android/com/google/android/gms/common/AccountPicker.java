/*
 * Stand-in for Google Play services' com.google.android.gms.common.AccountPicker: the account
 * chooser intent GoogleAccountCredential.newChooseAccountIntent() asks for. It hands the request to
 * the platform's own account chooser, which answers with the same result extras
 * (AccountManager.KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE).
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Builds the intent of the account chooser.
 */
public final class AccountPicker {

    private AccountPicker() {
    }

    /**
     * The chooser intent for accounts of the given types; the chosen account comes back as the
     * activity result. alwaysPromptForAccount is implied: the platform chooser always asks.
     */
    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
    }
}
