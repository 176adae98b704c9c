/*
 * Saves the given picks through Library.add and returns its Int result unchanged.
 */
package top.bravebex.campus.ui.library

import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb

internal suspend fun addPicks(db: CampusDb, picks: List<Library.LibPick>): Int =
    Library.add(db, picks)
