package com.dalledor.apps.iform.main

import android.app.Application
import formserver.FormServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment

/**
 * The host of a job test class: the form server stand-in for the whole class, the device started
 * before each test, and the app's database handles closed after it.
 */
abstract class JobTestBase {

    companion object {
        lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = AppHost.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    protected val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startDevice() = AppHost.startDevice()

    @After
    fun stopDevice() = AppHost.stopDevice()
}
