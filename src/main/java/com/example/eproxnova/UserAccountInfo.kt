/*
 * Holds account fields as nullable strings, with auth as a nullable integer.
 */
package com.example.eproxnova

data class UserAccountInfo(
    val username: String?,
    val status: String?,
    val exp_date: String?,
    val is_trial: String?,
    val active_cons: String?,
    val max_connections: String?,
    val auth: Int?
)
