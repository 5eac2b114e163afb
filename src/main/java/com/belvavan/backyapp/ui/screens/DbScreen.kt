/*
 * Lists every table of the app database with its row count, on a screen that reads the data once
 * and then shows it. DbScreen starts a producer that runs readDbTables on the IO dispatcher, and
 * until it finishes the list is null and nothing is shown. readDbTables first reads the table
 * names from sqlite_master, then runs one COUNT query per name on the same readable database. The
 * screen keeps no other state; reopening it reads everything again.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.BackyDatabase
import com.belvavan.backyapp.ui.theme.galleryBackground
import com.belvavan.backyapp.ui.theme.galleryOnSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One table of the app's Room database and how many rows it holds. */
internal data class DbTableInfo(val name: String, val rows: Long)

/** The app database's tables, Room's and SQLite's own left out, with their row counts. */
internal fun readDbTables(context: Context): List<DbTableInfo> {
    /**
     * Queries go straight to the open helper's readable database, not through DAOs, so any table
     * in the file is seen, whether or not an entity maps it.
     */
    val db = BackyDatabase.getDatabase(context).openHelper.readableDatabase
    /**
     * The cursor is closed by use once the names are collected; ORDER BY name makes the list
     * alphabetical, and a database holding only the three excluded tables gives an empty list.
     * With N names, the function then runs N more COUNT queries, and a count cursor with no row
     * reads as 0.
     */
    val names = db.query(
        "SELECT name FROM sqlite_master WHERE type = 'table' " +
            "AND name NOT IN ('android_metadata', 'room_master_table', 'sqlite_sequence') ORDER BY name"
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    // Names come from sqlite_master, not from input; they are quoted as identifiers.
    return names.map { name ->
        DbTableInfo(name, db.query("SELECT COUNT(*) FROM `$name`").use { c -> if (c.moveToFirst()) c.getLong(0) else 0L })
    }
}

/** The DB screen (dev builds, the menu's DB): the tables of the app's Room database and their row counts. */
@Composable
internal fun DbScreen(onBackClick: () -> Unit) {
    // System back takes the same path as the arrow button.
    BackHandler(onBack = onBackClick)
    val context = LocalContext.current
    // Without keys, the producer runs once when the screen enters composition, so counts stay as
    // first read while the screen is open.
    val tables by produceState<List<DbTableInfo>?>(null) {
        // The queries block on disk, so they run off the composition's thread and only the
        // finished list is posted back.
        value = withContext(Dispatchers.IO) { readDbTables(context) }
    }
    Column(Modifier.fillMaxSize().background(galleryBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text("DB", color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Null before loading and an empty list after loading both draw no rows, so neither a
            // loading state nor an empty message appears.
            items(tables.orEmpty()) { table ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // weight(1f) gives the name all width the count text leaves, keeping counts at
                    // the row's end.
                    Text(
                        table.name,
                        color = Color.White,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    Text("${table.rows} rows", color = galleryOnSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
