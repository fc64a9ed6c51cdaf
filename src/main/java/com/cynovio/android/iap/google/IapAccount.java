package com.cynovio.android.iap.google;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.security.HashAlgorithm;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account information.
 */
public class IapAccount {

    private final String accountId;
    /**
     * Always the MD5 of accountId, because fromAccountId is the only way to build an instance.
     */
    private final String obfuscatedAccountId;

    private IapAccount(String accountId, String obfuscatedAccountId) {
        this.accountId = accountId;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    /**
     * Returns an account ID of the user.
     *
     * @return An account ID of the user.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * Returns a configured obfuscated account ID.
     *
     * @return An obfuscated account ID.
     */
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    /**
     * Returns a pretty print, formatted JSON string for the account information.
     *
     * @return A pretty formatted JSON string object.
     */
    public String toJsonString() {
        try {
            // Uses an indent of 2. On a JSONException this returns null, so toString() may print
            // "IapAccount: null".
            return toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "IapAccount: " + toJsonString();
    }

    /**
     * Whether the given account ID is matched with this object.
     *
     * @param accountId An account ID to match.
     * @return True if it matched, false otherwise.
     */
    public boolean matchesAccountId(String accountId) {
        // A null argument yields false, because String.equals(null) is false.
        return this.accountId.equals(accountId);
    }

    /**
     * Whether the given obfuscated account ID is matched with this object.
     *
     * @param obfuscatedAccountId An obfuscated account ID to match.
     * @return True if it matched, false otherwise.
     */
    public boolean matchesObfuscatedAccountId(String obfuscatedAccountId) {
        return this.obfuscatedAccountId.equals(obfuscatedAccountId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Exact class match, so a subclass instance never equals an IapAccount.
        if (getClass() != obj.getClass()) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        final IapAccount that = (IapAccount) obj;

        return this.accountId.equals(that.accountId) &&
                this.obfuscatedAccountId.equals(that.obfuscatedAccountId);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Uses the same two fields as equals(), so equal accounts always have equal hash codes.
        result = 31 * result + accountId.hashCode();
        result = 31 * result + obfuscatedAccountId.hashCode();
        return result;
    }

    private JSONObject toJsonObject() throws JSONException {
        // putOpt skips null values, so a null field is left out of the JSON instead of written as
        // null.
        return new JSONObject()
                .putOpt("accountId", accountId)
                .putOpt("obfuscatedAccountId", obfuscatedAccountId);
    }

    /**
     * Wraps the checked NoSuchAlgorithmException in an IapException, so callers handle only one
     * failure type.
     */
    private static String md5(String input) throws IapException {
        try {
            return HashAlgorithm.md5().hash(input).toString();
        } catch (NoSuchAlgorithmException e) {
            throw IapExceptions.newNoSuchAlgorithmException(e);
        }
    }

    /**
     * Returns an IapAccount instance with the given parameters.
     *
     * @param accountId An account ID of the user.
     * @return An IapAccount instance.
     * @throws IapException If an error occurred while generating obfuscated account ID.
     */
    public static IapAccount fromAccountId(String accountId) throws IapException {
        // The hash is computed eagerly, so a hashing failure surfaces here and never from the
        // getters.
        final String obfuscatedAccountId = md5(accountId);
        return new IapAccount(accountId, obfuscatedAccountId);
    }
}
