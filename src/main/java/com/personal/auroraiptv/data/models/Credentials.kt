/*
 * Login details, which also keep a copy of the server URL with surrounding whitespace and trailing
 * slashes removed.
 */
package com.personal.auroraiptv.data.models

data class Credentials(val serverUrl: String, val username: String, val password: String) {
    val normalizedServerUrl: String = serverUrl.trim().trimEnd('/')
}
