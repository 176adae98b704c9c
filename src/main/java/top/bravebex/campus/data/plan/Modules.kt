/*
 * Declares the study-module packs offered during onboarding, a built-in set, and the step that
 * writes chosen packs into the task table. Each chosen pack replaces the tasks stored under source
 * "module:<id>", so applying the same pack again replaces its tasks instead of duplicating them.
 */
package top.bravebex.campus.data.plan

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.net.PlanItem

/** 入门时可勾选的一组学习任务。 */
data class ModulePack(
    val id: String,
    val name: String,
    val desc: String? = null,
    val items: List<PlanItem> = emptyList(),
)

/** 可选的模块包；[BUILT_IN] 是没有云端计划时用的内置模板。 */
data class Templates(val packs: List<ModulePack>) {
    companion object {
        /**
         * Three packs, with ids review, english and exam, holding 1, 2 and 1 tasks. PlanItem's
         * defaults fill in the fields not given here.
         */
        val BUILT_IN = Templates(
            listOf(
                ModulePack(
                    "review", "课后复习", "每门课每周回看一次笔记和作业",
                    listOf(PlanItem("每周回看笔记", track = "复习", cadence = "weekly", key = "review-notes", steps = listOf("整理本周笔记", "重做一道错题"))),
                ),
                ModulePack(
                    "english", "英语积累", "每天背单词、每周一篇精读",
                    listOf(
                        PlanItem("背单词", track = "英语", cadence = "daily", key = "en-words", steps = listOf("新词 20 个", "复习昨天的词")),
                        PlanItem("精读一篇", track = "英语", cadence = "weekly", key = "en-reading", steps = listOf("通读", "摘抄生词和句型")),
                    ),
                ),
                ModulePack(
                    "exam", "期末备考", null,
                    listOf(PlanItem("整理考点", track = "备考", priority = 1, key = "exam-points", steps = listOf("列出各章考点", "每章做一套题"))),
                ),
            ),
        )
    }
}

/**
 * apply ignores ids that are not in the template and writes each chosen pack in its own
 * transaction. For example, choosing review and english writes 1 + 2 = 3 tasks. A failure partway
 * leaves the packs written before it in place.
 */
object Modules {
    /** 把勾选的模块包写成学习任务（与云端计划同一张任务表，来源记为 module:<id>）；返回写入的任务数。 */
    suspend fun apply(db: CampusDb, tpl: Templates, ids: List<String>): Int =
        tpl.packs.filter { it.id in ids }.sumOf { db.dao().replaceTasks("module:${it.id}", it.items) }
}
