/*
 * Keeps the messages sent from the feedback form in a local Room database. The entity defines the
 * table and the DAO reads and inserts its rows. getDatabase hands out one shared database object,
 * from which callers take the DAO.
 */
package com.example.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

// A message sent from the feedback form
@Entity(tableName = "feedback")
data class FeedbackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val email: String,
    val subject: String,
    val message: String
)

/**
 * Room re-emits the Flow after each change to the table, so collectors get a fresh list without
 * querying again. Descending id gives newest first because generated ids grow.
 */
@Dao
interface FeedbackDao {
    // Newest first
    @Query("SELECT * FROM feedback ORDER BY id DESC")
    fun getAllFeedback(): Flow<List<FeedbackEntity>>

    /**
     * Passing id 0 lets the table generate a new key.
     */
    @Insert
    suspend fun insertFeedback(feedback: FeedbackEntity)
}

@Database(entities = [FeedbackEntity::class], version = 1, exportSchema = false)
abstract class FeedbackDatabase : RoomDatabase() {
    abstract fun feedbackDao(): FeedbackDao

    companion object {
        @Volatile
        private var instance: FeedbackDatabase? = null

        // One database for the whole process
        fun getDatabase(context: Context): FeedbackDatabase =
            instance ?: synchronized(this) {
                // Volatile lets threads outside the lock see a finished instance. The second null
                // check inside the lock stops two threads from building two databases, and
                // applicationContext keeps no activity alive.
                instance ?: Room.databaseBuilder(context.applicationContext, FeedbackDatabase::class.java, "feedback_database")
                    .build()
                    .also { instance = it }
            }
    }
}
