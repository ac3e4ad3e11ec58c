/*
 * Gson model for an account response holding optional user and server details.
 */
package com.example.eproxnova

import com.google.gson.annotations.SerializedName

data class AccountInfoResponse(
    @SerializedName("user_info") val userInfo: UserAccountInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
