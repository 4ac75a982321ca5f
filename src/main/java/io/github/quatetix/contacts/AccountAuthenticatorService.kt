/*
 * Hands the system account manager a binder for an authenticator that refuses everything. Each
 * operation returning a Bundle or a label answers null, and the feature check answers false. So
 * accounts of this type can't be added, confirmed, edited or given tokens through it.
 */
package io.github.quatetix.contacts

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * The authenticator Android requires for the account type under which DeviceContactsBridge
 * registers each address book; the accounts are added by the app itself and hold no secrets.
 */
class AccountAuthenticatorService : Service() {
    /**
     * Built lazily on the first bind and reused afterwards, so every bind gets the same binder.
     */
    private val authenticator by lazy {
        object : AbstractAccountAuthenticator(this) {
            override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null
            override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?, requiredFeatures: Array<out String>?, options: Bundle?): Bundle? = null
            override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null
            override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
            override fun getAuthTokenLabel(authTokenType: String?): String? = null
            override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
            /**
             * Says the account has none of the requested features, whichever are asked for.
             */
            override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
                Bundle().apply { putBoolean(android.accounts.AccountManager.KEY_BOOLEAN_RESULT, false) }
        }
    }

    override fun onBind(intent: Intent): IBinder = authenticator.iBinder
}
