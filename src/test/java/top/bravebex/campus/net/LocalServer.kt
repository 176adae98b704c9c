package top.bravebex.campus.net

import campus.AndroidKeyStoreStub
import campus.CampusStub

/** Starts the server stand-in (stubs/) on a free localhost port once, points the app at it, installs the keystore stand-in. */
object LocalServer {
    val base: String by lazy {
        AndroidKeyStoreStub.install()
        val s = CampusStub.start(0)
        "http://127.0.0.1:${s.address.port}".also { System.setProperty(Hosts.PROPERTY, it) }
    }
}
