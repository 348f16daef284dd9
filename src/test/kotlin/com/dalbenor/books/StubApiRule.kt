package com.dalbenor.books

import org.junit.rules.ExternalResource
import rvrh.stub.RvrhStubServer

/** Runs the stand-in API on this machine and points the app's client at it (rvrh.baseUrl). */
class StubApiRule : ExternalResource() {
    lateinit var server: RvrhStubServer

    override fun before() {
        server = RvrhStubServer().start()
        System.setProperty("rvrh.baseUrl", server.baseUrl)
    }

    override fun after() {
        System.clearProperty("rvrh.baseUrl")
        server.stop()
    }
}
