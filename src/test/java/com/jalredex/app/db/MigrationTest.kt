/*
 * Builds a version 1 database file by hand with raw SQL, then opens it through
 * AppDatabase.getInstance so the upgrade runs. It then checks the message and conversation queries
 * against the migrated rows. The AppDatabase singleton is cleared by reflection before opening and
 * again in finally, so each test gets its own instance.
 */
package com.jalredex.app.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A version 1 file (chat_messages only) opens through MIGRATION_1_2, keeps its messages, and gains a working conversations table. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MigrationTest {
  private fun conv(cid: Int, pinned: Boolean, at: String) =
    ConversationEntity(cid, "direct", "c$cid", "", "", at, "", pinned, false, 0, false, 0, at)

  @Test
  fun version1DatabaseMigratesAndKeepsMessages() {
    val ctx = RuntimeEnvironment.getApplication()
    // Deletes any file left by an earlier run so the hand-built schema starts empty.
    val file = ctx.getDatabasePath("jalredex_chat.db").apply { parentFile!!.mkdirs(); delete() }
    SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
      v1.execSQL(
        "CREATE TABLE chat_messages (conversationId INTEGER NOT NULL, seq INTEGER NOT NULL, messageId INTEGER NOT NULL, " +
          "jsonPayload TEXT NOT NULL, PRIMARY KEY(conversationId, messageId))",
      )
      v1.execSQL("CREATE INDEX index_chat_messages_conversationId_seq ON chat_messages (conversationId, seq)")
      v1.execSQL("INSERT INTO chat_messages VALUES (5, 1, 50, '{\"content\":\"a\"}'), (5, 2, 51, '{\"content\":\"b\"}'), (6, 1, 60, '{}')")
      // Sets the SQLite user_version to 1, which is what makes opening through AppDatabase run the
      // upgrade path.
      v1.version = 1
    }
    // The singleton may hold another test's database.
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    val db = AppDatabase.getInstance(ctx)
    try {
      // get() below waits for this work and rethrows any failed assertion, wrapped, on the test
      // thread.
      Executors.newSingleThreadExecutor().submit(Callable {
        runBlocking {
          val msgs = db.chatMessageDao()
          assertEquals(2, msgs.maxSeq(5))
          // Expects the highest-seq message of each conversation: 51 (seq 2) for conversation 5
          // and 60 for conversation 6.
          assertEquals(listOf(51, 60), msgs.observeLastMessagePerConversation().first().map { it.messageId }.sorted())
          // A message id sent again replaces the stored row.
          msgs.upsert(ChatMessageEntity(5, 3, 50, "{}"))
          assertEquals(listOf(2, 3), msgs.observeByConversation(5).first().map { it.seq })
        }
        val convs = db.conversationDao()
        convs.replaceAll(listOf(conv(1, false, "2020-01-02"), conv(2, true, "2019-01-01"), conv(4, false, "2020-01-03"), conv(3, false, "2020-01-03")))
        // Expected order: pinned conversation 2 comes first despite the oldest time, then 3 and 4,
        // which share 2020-01-03, with 3 ahead, then 1.
        assertEquals(listOf(2, 3, 4, 1), convs.getAllSorted().map { it.conversationId })
        convs.replaceAll(listOf(conv(9, false, "")))
        assertEquals(listOf(9), convs.getAllSorted().map { it.conversationId })
        AppDatabase.clearLocalData(ctx)
        assertEquals(0, convs.getAllSorted().size + runBlocking { db.chatMessageDao().maxSeq(5) })
      }).get()
    } finally {
      db.close()
      AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
  }
}
