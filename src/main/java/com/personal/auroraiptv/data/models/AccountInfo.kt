/*
 * Holds an account's status text and expiry value, and either may be null.
 */
package com.personal.auroraiptv.data.models

data class AccountInfo(val status: String?, val expiresAt: Long?)
