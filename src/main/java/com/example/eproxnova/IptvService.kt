/*
 * Checks credentials against a fixed player API endpoint over HTTP, running the blocking OkHttp
 * call on the IO dispatcher.
 */
package com.example.eproxnova

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import java.net.URLEncoder

class IptvService {

    private val client = OkHttpClient()

    suspend fun login(username: String?, password: String?): Boolean {
        return withContext(Dispatchers.IO) {
            // A null username or password becomes the text null through toString before URL
            // encoding.
            val url = "http://iptv-server.example:8080/player_api.php?username=" +
                    URLEncoder.encode(username.toString(), "UTF-8") +
                    "&password=" + URLEncoder.encode(password.toString(), "UTF-8")

            val request = Request.Builder()
                .url(url)
                .build()

            try {
                val response = client.newCall(request).execute()
                val body = response.body?.string() ?: ""

                val json = JSONObject(body)

                // Login succeeds only when the body has a user_info object whose auth field is 1.
                // A network error, an empty or unparsable body, or a non-object user_info throws
                // and yields false.
                json.has("user_info") &&
                        json.getJSONObject("user_info").optInt("auth", 0) == 1
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
}
