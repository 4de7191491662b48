package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName

// Adds data to the data context of a client's action request; providers are registered in plugin.xml.
interface BackendActionDataProvider {
  fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot)

  companion object {
    val EP: ExtensionPointName<BackendActionDataProvider> = ExtensionPointName("com.jetbrains.rdserver.actionDataProvider")

    // The request's own data with the client's project session, and over them what the providers put in the sink
    // (the last value or lazy given for a key wins; a lazy is computed once, when first read).
    fun dataContext(base: DataContext, session: ClientProjectSession?): DataContext {
      val snapshot = object : DataSnapshot {
        override fun <T : Any> get(key: DataKey<T>): T? {
          @Suppress("UNCHECKED_CAST")
          return if (key.name == BackendDataKeys.PROJECT_SESSION.name) session as T? else base.getData(key)
        }
      }
      val values = HashMap<String, Lazy<Any?>>()
      val sink = object : DataSink {
        override fun <T : Any> set(key: DataKey<T>, data: T?) {
          // A null value leaves any earlier entry for the key in place.
          if (data != null) values[key.name] = lazyOf(data)
        }

        override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) {
          values[key.name] = kotlin.lazy(data)
        }

        override fun <T : Any> lazyNull(key: DataKey<T>) {
          values[key.name] = lazyOf(null)
        }
      }
      EP.extensionList.forEach { it.dataSnapshot(sink, snapshot) }
      // A stored lazy that yields null falls back to the snapshot, so lazyNull does not hide the
      // base value.
      return DataContext { dataId -> values[dataId]?.value ?: snapshot[DataKey.create<Any>(dataId)] }
    }
  }
}
