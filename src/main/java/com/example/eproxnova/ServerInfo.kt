package com.example.eproxnova

/**
 * The server_info part of the account reply; nothing reads its fields.
 */
class ServerInfo
