/*
 * Suspend function object that loads the saved library picks from the given database through
 * Library.picks, whatever scope it is called with.
 */
package top.bravebex.campus.ui.library

import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb

internal class LoadPicks(private val db: CampusDb) : suspend (CoroutineScope) -> List<Library.LibPick> {
        override suspend fun invoke(scope: CoroutineScope): List<Library.LibPick> = Library.picks(db)
    }
