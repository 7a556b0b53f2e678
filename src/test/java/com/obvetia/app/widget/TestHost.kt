package com.obvetia.app.widget

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.tencent.mmkv.MMKV
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

// The store the app's JavaScript side writes, seeded through its own calls.
fun store(): MMKV {
    MMKV.initialize(RuntimeEnvironment.getApplication())
    return MMKV.mmkvWithID("obsPersist", MMKV.MULTI_PROCESS_MODE)
}

fun seed(vararg entries: Pair<String, String>) = entries.forEach { (key, json) -> store().encode(key, json) }

const val PRO_PROFILE = """{"customerInfo":{"entitlements":{"active":{"Pro":{"identifier":"Pro"}}}}}"""

// Noon of the local day this many days before today, in epoch milliseconds.
fun daysAgo(days: Long): Long =
    LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

fun checkIn(uid: String, habitId: String, createdAt: Long, deleted: Boolean = false) =
    """"$uid":{"uid":"$uid","habitId":"$habitId","createdAt":$createdAt,"deleted":$deleted}"""

private fun clearWorkManager() {
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
}

// Android creates the manifest's InitializationProvider, which sets WorkManager up; Robolectric
// doesn't, and keeps the singletons of an earlier test, so they are cleared first.
fun startWorkManagerFromManifest() {
    clearWorkManager()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obvetia.app.androidx-startup")
}

// Workers are held here until a test runs them: a run that no test waits for would deliver its
// broadcast in the middle of another step.
val heldWork = LinkedBlockingQueue<Runnable>()

fun startWorkManagerHoldingWork() {
    clearWorkManager()
    heldWork.clear()
    WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(heldWork::add).build())
}
