/*
 * Three ordered stages; their ordinals follow the declaration order Intro, Web, Summary.
 */
package top.bravebex.campus.school

internal enum class Stage { Intro, Web, Summary }
