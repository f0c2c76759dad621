package com.ixtavel.pianostars.update

import java.net.URI

/** The rules of the update check, apart from the network. */
object UpdateLogic {
    /** The address of `<address>/app/version.json`; a mistyped address throws with a message to show. */
    fun versionJsonUrl(address: String): String {
        val base = address.trim().trimEnd('/')
        val uri = try { URI(base) } catch (_: Exception) { null }
        require(uri != null && (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()) {
            "That address doesn't look right. It starts with http:// or https://, then the server's name."
        }
        return "$base/app/version.json"
    }

    /** Whether [remote] is a newer build than the one installed. */
    fun isNewer(remote: RemoteVersion, installedBuild: Int): Boolean = remote.build > installedBuild
}
