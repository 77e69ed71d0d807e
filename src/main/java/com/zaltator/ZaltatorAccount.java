package com.zaltator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google account wanting to use Zaltator.
 */
final class ZaltatorAccount
{
    private static final String TOKEN_SEPARATOR = ".";
    private String accountName = null;
    private Context context = null;
    private String token = null;
    private JSONObject claims = null;
    private String scope = null;
    private int accountCount = 0;

    private static ZaltatorAccount instance = null;
    private static AccountHelper lock = new AccountHelper();

    /**
     * Always uses the first Google account on the device. It throws if there are no accounts or
     * the first has no name, and accountCount records how many accounts exist.
     */
    private ZaltatorAccount(Context context, String clientId) throws AccountsNotFound
    {
        // Holds the application context so that this long-lived singleton never keeps an Activity
        // alive.
        this.context = context.getApplicationContext();
        AccountManager am = AccountManager.get(this.context);
        Account[] accounts = am.getAccountsByType("com.google");

        if (accounts.length <= 0)
        {
            throw new AccountsNotFound("no Google accounts. length: " + accounts.length);
        }
        else if (accounts[0].name == null)
        {
            throw new AccountsNotFound("accounts[0].name is null. length: " + accounts.length);
        }
        else
        {
            accountCount = accounts.length;
            accountName = accounts[0].name;
        }

        // This scope asks Google for an ID token whose audience is the configured client id.
        scope = "audience:server:client_id:" + clientId;
    }

    /**
     * Get ZaltatorAccount object, creating it from the already initialized ZaltatorManager if
     * needed.
     * @return ZaltatorAccount instance.
     * @throws ZaltatorAccount.AccountsNotFound If no google accounts were found.
     */
    public static ZaltatorAccount getInstance() throws AccountsNotFound
    {
        return ZaltatorAccount.getInstance(null);
    }

    /**
     * Get a ZaltatorAccount object if it was already created, or create it using the ZaltatorManager
     * obtained with the given context.
     * @param context Context used in ZaltatorAccount initialization.
     * @return ZaltatorAccount instance.
     * @throws ZaltatorAccount.AccountsNotFound If no google accounts were found.
     */
    public static synchronized ZaltatorAccount getInstance(Context context) throws AccountsNotFound
    {
        // The instance is created once, from ZaltatorManager. With a null context, ZaltatorManager
        // must already exist, otherwise IllegalStateException propagates.
        if (instance == null)
        {
            MyLog.debug("ZaltatorAccount: initialize new ZaltatorAccount");
            ZaltatorManager manager = ZaltatorManager.getInstance(context);
            instance = new ZaltatorAccount(manager.getAppContext(), manager.getClientId());
        }

        return instance;
    }

    /**
     * Returns The "exp" part of the token, or 0 if there is no token.
     * @return The "exp" part of the token.
     */
    private synchronized long getTokenExpiry()
    {
        // With no claims the expiry is 0, so any check treats the token as expired. Claims without
        // "exp" keep Long.MAX_VALUE, so such a token never expires.
        long exp = Long.MAX_VALUE;

        if (claims == null)
        {
            exp = 0;
        }
        else
        {
            exp = claims.optLong("exp", exp);
        }

        return exp;
    }

    /**
     * Returns true if the stored token is expired or expires within 30 seconds.
     * @return True if the stored token is expired.
     */
    private boolean isTokenExpired()
    {
        boolean isTokenExpired = false;
        final long expirationInterval = 30;
        long nowTime = System.currentTimeMillis() / 1000; // seconds
        long expTime = this.getTokenExpiry();

        // Treats a token as expired 30 seconds early. For example, with exp 1000 and now 971, 971
        // > 970, so it is expired.
        if (nowTime > expTime - expirationInterval)
        {
            isTokenExpired = true;
            MyLog.debug("ZaltatorAccount: token expired. now: " + nowTime + ". exp: " + expTime);
        }
        else
        {
            MyLog.debug("ZaltatorAccount: token is valid. remaining seconds: " +
                (expTime - nowTime));
        }

        return isTokenExpired;
    }

    private void parseClaims() throws UnsupportedEncodingException, JSONException
    {
        // splitting to claims (the signature part is not checked)
        String[] chunks = this.token.split(Pattern.quote(TOKEN_SEPARATOR));
        // The claims are the second dot-separated part. Pattern.quote is needed because a bare "."
        // in a regex matches any character and would split the token into empty pieces.
        String strClaims = new String(Base64.decode(chunks[1], Base64.URL_SAFE), "UTF-8");
        this.claims = new JSONObject(strClaims);
    }

    /**
     * Get zaltator/google id token. NOTE: if the token is expired, this function will sync renew
     * it, so it should not be called in the ui thread!
     * @return id token.
     * @throws GoogleIdTokenGenerationFailed If Google was unable to generate an ID token.
     */
    public final synchronized String getToken() throws GoogleIdTokenGenerationFailed
    {
        // Uses the same 30-second margin as isTokenExpired. Because the method is synchronized,
        // concurrent callers trigger at most one refresh at a time.
        final long expirationInterval = 30;
        long nowTime = System.currentTimeMillis() / 1000; // seconds
        long expTime = this.getTokenExpiry();
        boolean isTokenExpired = false;

        if (nowTime > expTime - expirationInterval)
        {
            isTokenExpired = true;
            MyLog.debug("ZaltatorAccount: token expired. now: " + nowTime + ". exp: " + expTime);
        }
        else
        {
            MyLog.debug("ZaltatorAccount: token is valid. remaining seconds: " +
                (expTime - nowTime));
        }

        if (isTokenExpired)
        {
            MyLog.info("ZaltatorAccount: token expired. renewing... ");
            // Blocks on a network call to Google, so this must run off the UI thread.
            this.refreshToken();
        }
        return this.token;
    }

    public final String getAccountName()
    {
        return this.accountName;
    }

    public final int getAccountCount()
    {
        return this.accountCount;
    }

    /**
     * Get the "sub" component from the stored id token. returns null if there is no token.
     * @return "sub" component from the stored id token.
     */
    public final synchronized String getSubject()
    {
        // Returns an empty string, not null, when claims exist but have no "sub".
        return claims == null ? null : claims.optString("sub");
    }

    /**
     * Refresh token. This might be a long blocking operation, so it should
     * NOT be called from the ui thread! This function should be called whenever the token is about
     * to expire.
     * @throws GoogleIdTokenGenerationFailed If Google was unable to generate an ID token.
     */
    public final synchronized void refreshToken() throws GoogleIdTokenGenerationFailed
    {
        try
        {
            MyLog.debug("ZaltatorAccount: Generating Google token for:" + accountName + ". scope: " +
                    scope);
            // Any failure from token fetching or claim parsing is logged and rethrown as
            // GoogleIdTokenGenerationFailed.
            token = GoogleAuthUtil.getToken(context, accountName, scope);
            parseClaims();
            MyLog.info("ZaltatorAccount: Google token generated");
        }
        catch (Exception e)
        {
            MyLog.error("ZaltatorAccount: Google token generation failed: " +
                    Log.getStackTraceString(e));
            throw new GoogleIdTokenGenerationFailed(e);
        }
    }

    public class ZaltatorAccountException extends Exception
    {
        public ZaltatorAccountException(String detailMessage)
        {
            super(detailMessage);
        }

        private ZaltatorAccountException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        public ZaltatorAccountException(Throwable throwable)
        {
            super(throwable);
        }
    }

    public class AccountsNotFound extends ZaltatorAccountException
    {
        public AccountsNotFound(String detailMessage)
        {
            super(detailMessage);
        }
    }

    public class GoogleIdTokenGenerationFailed extends ZaltatorAccountException
    {
        public GoogleIdTokenGenerationFailed(Throwable throwable)
        {
            super(throwable);
        }
    }
}
