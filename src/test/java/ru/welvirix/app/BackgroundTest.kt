/*
 * Tests the app's background work: publishing drafts through PublishDraftAction and
 * PublishDraftWorker under WorkManager, the camera photo in a draft, push-token registration,
 * crash tracing and replacement of unique work. Tests either drive screens with AppDriver or use
 * portal, which starts its own StubServer and logs the real DonorApp in as the yard "center". Work
 * done on other threads is awaited by polling with until. WorkManager's own database is read
 * through specs to check states and attempt counts.
 */
package ru.welvirix.app

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkProgressDao_Impl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.WorkProgressUpdater
import app.actions.LoginRequest
import app.actions.PublishDraftAction
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import push.PushState
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.work.PublishDraftWorker
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * This draft has a price, so the portal accepts it; copies change only the photos or blank the
     * price to get a refusal.
     */
    private val draft = PartDraft(title = "Фара фоновая", make = "Toyota", model = "Camry", price = "4500")

    /** The stub portal and the real DonorApp, logged in as the yard "center". */
    private fun <T> portal(block: (StubServer, DonorApp) -> T): T {
        val server = StubServer().also { it.start() }
        // The address must be set before the application is fetched, so the app talks to this
        // server.
        System.setProperty("donor.api", server.baseUrl)
        val app = RuntimeEnvironment.getApplication() as DonorApp
        return try {
            // Logging in before the block lets the published work run as the yard whose parts are
            // checked.
            runBlocking { LoginRequest(app, "center", "center123")() }
            block(server, app)
        } finally {
            // The server is stopped even when the block or an assertion throws.
            server.stop()
        }
    }

    /**
     * Polls every 20 ms until the condition holds, then throws "No <what>" once the deadline has
     * passed.
     */
    private fun until(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            if (System.currentTimeMillis() > end) throw AssertionError("No $what")
            Thread.sleep(20)
        }
    }

    /**
     * Reads WorkManager's stored work specs directly, which gives states and runAttemptCount
     * without observers.
     */
    private fun specs(app: DonorApp) = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()

    /** The editor's "Камера" opens the camera; "Снять" puts a photo file into the draft. */
    @Test
    fun cameraPutsPhotoInDraft(): Unit = AppDriver().use { d ->
        val app = d.activity.application as DonorApp
        // Granting the camera permission beforehand means no permission request opens when the
        // camera is used.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        d.waitFor("Найти").tap("Я — разборка")
        // Skips the first-start screen only when it is shown.
        if ("Пропустить" in d.texts()) d.tap("Пропустить")
        d.tap("Склад").waitFor("Вход для разборки")
        d.tap("Логин или телефон").type("center").tap("Пароль или код").type("center123").tap("Войти")
        d.waitFor("Склад разборки").tap("Добавить").tap("Камера").waitFor("Снять").tap("Снять").waitFor("Фото в черновике: 1 из 4")
        // The draft must hold exactly one photo path, and that file must not be empty.
        assertTrue(File(app.draftStore.load()!!.photoPaths.single()).length() > 0)
    }

    /** A complete draft with a photo becomes the yard's part; the draft and photo are cleared. */
    @Test
    fun publishedDraftBecomesPart(): Unit = portal { server, app ->
        val photo = File(app.filesDir, "shot.jpg").apply { writeBytes(ByteArray(64)) }
        PublishDraftAction(app, app, mutableStateOf(draft.copy(photoPaths = listOf(photo.path))), 0)()
        until("the part on the portal") { server.parts("center").any { it.title == draft.title && it.photos.size == 1 } }
        // Both the stored draft and the photo file must be gone.
        until("the draft cleared") { app.draftStore.load() == null && !photo.exists() }
    }

    /** After a start the push token reaches the portal (the polling loop's next pass is 3 min on). */
    @Test
    fun pushTokenRegistered() {
        // Resets the shared token so that a token left by an earlier test cannot satisfy the
        // assertions.
        PushState.token = null
        AppDriver().use { d ->
            d.waitFor("Найти")
            // Moves the main looper's clock three minutes so that the next polling pass falls due;
            // d.idle then lets it finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
            d.idle()
            assertNotNull(PushState.token)
            // The server holds this token exactly once.
            assertEquals(listOf(PushState.token), d.server.pushTokens)
        }
    }

    /** An uncaught exception is written by the tracer to files/tracer/, then passed on. */
    @Test
    fun crashIsReported() {
        val app = RuntimeEnvironment.getApplication() as DonorApp
        // Calls the installed handler directly instead of throwing, so the test thread keeps
        // running; the !! needs the app to have installed a handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("boom"))
        // The tracer directory must exist, and at least one file in it must contain the
        // exception's type and message.
        assertTrue(File(app.filesDir, "tracer").listFiles()!!.any { "RuntimeException: boom" in it.readText() })
    }

    /** PublishDraftAction 2 stores progress of RUNNING work only, and refuses unknown work. */
    @Test
    fun progressIsKeptOnlyWhileRunning() {
        val db = WorkDatabase_Impl()
        // The executor runs each task inline, so any progress is stored before the assertion reads
        // it.
        val updater = WorkProgressUpdater(db) { it.run() }
        // Reads the DAO's private progress map by reflection, keyed by the work id as a string.
        val progress = WorkProgressDao_Impl::class.java.getDeclaredField("progress").apply { isAccessible = true }
            .get(db.workProgressDao()) as Map<*, *>
        val data = Data.Builder().putString(PublishDraftWorker.STAGE, "uploading").build()
        // RUNNING work must get the progress; ENQUEUED work must not.
        for (state in listOf(State.RUNNING, State.ENQUEUED)) {
            val id = UUID.randomUUID()
            db.workSpecDao().insertWorkSpec(WorkSpec(id.toString(), state, "w"), null)
            PublishDraftAction(updater, id, data, 2)()
            // Compares booleans: for RUNNING the map must hold data under the id, and for ENQUEUED
            // it must not.
            assertEquals(state == State.RUNNING, progress[id.toString()] == data)
        }
        // An id never inserted as a work spec makes the action throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { PublishDraftAction(updater, UUID.randomUUID(), data, 2)() }
    }

    /** A second publish while the first waits (no network) cancels the first. */
    @Test
    fun uniqueWorkReplacesEarlier() {
        val app = RuntimeEnvironment.getApplication() as DonorApp
        // With no active network, the first work has not finished when the second publish arrives.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        fun publish() = PublishDraftAction(app, app, mutableStateOf(draft), 0)()
        fun unfinished() = specs(app).getUnfinishedWorkWithName("publish-part-draft")
        publish()
        until("the first work") { unfinished().isNotEmpty() }
        // single also fails if more than one unfinished work exists under the name.
        val first = unfinished().single().id
        publish()
        // Waits until exactly one unfinished work remains and it is not the first.
        until("the second work") { unfinished().singleOrNull()?.id.let { it != null && it != first } }
        // The replaced work ends CANCELLED, not FAILED.
        assertEquals(State.CANCELLED, specs(app).getWorkSpec(first)!!.state)
    }

    /** An unreachable portal is retried until it answers; a refused draft (no price) fails at once. */
    @Test
    fun networkErrorRetriesRefusalFails(): Unit = portal { server, app ->
        fun enqueue(d: PartDraft): String {
            // The worker reads the draft from the store, so it is saved before the work is
            // enqueued.
            app.draftStore.save(d)
            // A 300 ms backoff makes the retry come quickly instead of after WorkManager's default
            // delay.
            val request = OneTimeWorkRequest.Builder(PublishDraftWorker::class.java).apply { workSpec.backoffDelayDuration = 300 }.build()
            // REPLACE under the app's unique name, so each enqueue supersedes any earlier publish.
            WorkManagerImpl.getInstance(app).enqueueUniqueWork("publish-part-draft", ExistingWorkPolicy.REPLACE, request)
            return request.id.toString()
        }
        // Points the client at a local port where nothing is expected to answer, so the upload
        // throws an IOException and the worker returns retry.
        DonorApi.baseUrl = "http://127.0.0.1:1"
        val retried = enqueue(draft)
        // A runAttemptCount above zero shows that at least one retry was scheduled.
        until("a retry") { (specs(app).getWorkSpec(retried)?.runAttemptCount ?: 0) > 0 }
        // Restores the real address so that the next attempt succeeds.
        DonorApi.baseUrl = server.baseUrl
        until("success") { specs(app).getWorkSpec(retried)!!.state == State.SUCCEEDED }
        assertTrue(server.parts("center").any { it.title == draft.title })
        // A blank price is refused by the portal; that error is not an IOException, so the worker
        // fails at once.
        val refused = enqueue(draft.copy(price = ""))
        until("the end") { specs(app).getWorkSpec(refused)?.state?.isFinished == true }
        // FAILED with runAttemptCount 0 means the refusal used no retries.
        assertEquals(State.FAILED to 0, specs(app).getWorkSpec(refused)!!.let { it.state to it.runAttemptCount })
    }
}
