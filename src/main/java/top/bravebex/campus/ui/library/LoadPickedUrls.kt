/*
 * Gets the set of picked URLs on each call by passing the database's stored picks through
 * Library.pickedUrls.
 */
package top.bravebex.campus.ui.library

import kotlinx.coroutines.CoroutineScope
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb

class LoadPickedUrls(private val db: CampusDb) {
    suspend operator fun invoke(scope: CoroutineScope): Set<String> = Library.pickedUrls(Library.picks(db))
}
