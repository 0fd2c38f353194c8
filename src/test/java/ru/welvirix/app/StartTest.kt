package ru.welvirix.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** MainActivity composes its content in the host and, once started, shows the search. */
    @Test
    fun firstScreenShowsSearch() {
        AppDriver().use { it.waitFor("Найти") }
    }
}
