/*
 * Gives this package a suspend entry point that resets the database through PlanApplier.
 */
package top.bravebex.campus.ui.me

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.PlanApplier

/** 释放 DB：回到内置种子（seed）数据 */
internal suspend fun releaseDbToSeed(db: CampusDb) {
    PlanApplier.releaseToSeed(db)
}
