package top.bravebex.campus.net

import campus.AndroidKeyStoreStub
import campus.CampusStub

/** Starts the server stand-in (stubs/) on a free localhost port once, points the app at it, installs the keystore stand-in. */
object LocalServer {
    private val url: String by lazy {
        AndroidKeyStoreStub.install()
        "http://127.0.0.1:${CampusStub.start(0).address.port}"
    }

    val base: String get() = url.also { System.setProperty(Hosts.PROPERTY, it) }
}
