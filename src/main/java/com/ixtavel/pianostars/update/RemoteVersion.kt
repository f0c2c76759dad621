package com.ixtavel.pianostars.update

/** What the update server's version.json offers: the version name shown, its build number, the APK's address. */
data class RemoteVersion(val name: String, val build: Int, val apkUrl: String)
