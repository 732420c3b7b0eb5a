/*
 * A long-lived device credential bound to one account on one server. It is sent in the
 * X-Device-Credential and X-Device-Secret headers to recover an expired session or to revoke
 * itself; toString reveals none of its fields.
 */
package com.altanex.comic.data

import org.json.JSONObject

class DeviceSessionCredential internal constructor(
    internal val account: String,
    internal val id: String,
    internal val secret: String,
) {
    internal fun toJson(): JSONObject = JSONObject().put("account", account).put("id", id).put("secret", secret)

    override fun toString(): String = "DeviceSessionCredential(redacted)"

    internal companion object {
        /**
         * Null when the stored object lacks any of the three fields.
         */
        fun fromJson(json: JSONObject?): DeviceSessionCredential? {
            if (json == null) return null
            val account = json.optString("account")
            val id = json.optString("id")
            val secret = json.optString("secret")
            return if (account.isBlank() || id.isBlank() || secret.isBlank()) null else DeviceSessionCredential(account, id, secret)
        }
    }
}
