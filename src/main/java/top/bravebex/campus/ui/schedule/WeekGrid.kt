/*
 * Draws a week timetable: a header of class days, a left column of class units with their time
 * labels, and one column per day where the chosen week's slots are laid out as empty cells or
 * course blocks. The unit range and the day list are built from all slots, while only the slots
 * filtered for the current week are placed, so the grid keeps the same rows and columns when the
 * week changes. Each day column walks the same units as the time column and uses unitH of height
 * per unit, which keeps the rows lined up across columns. Block draws the slots that start at the
 * same unit, and tapping a known course is reported through onPickCourse.
 */
package top.bravebex.campus.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.domain.WEEKDAYS_CN
import top.bravebex.campus.domain.classDays
import top.bravebex.campus.domain.nameOf
import top.bravebex.campus.domain.slotsInWeek
import top.bravebex.campus.domain.slotsStartingAt
import top.bravebex.campus.domain.spanUnits
import top.bravebex.campus.domain.teacherOf
import top.bravebex.campus.domain.unitRange
import top.bravebex.campus.domain.unitTimeLabel
import top.bravebex.campus.ui.theme.C

// WeekGrid ：周视图 周一..周日 × 时间 + 动态高度

@Composable
fun WeekGrid(
    slots: List<Slot>,
    courses: List<Course>,
    week: Int,
    selectedDay: Int,
    onPickCourse: (Course) -> Unit
) {
    // Recomputed only when the slot list or week changes; these are the only slots placed in the
    // day columns.
    val weekSlots = remember(slots, week) { slotsInWeek(slots, week) }
    // Built from all slots rather than weekSlots, and read as an inclusive range through first,
    // last and iteration.
    val units = remember(slots) { unitRange(slots) }
    val days = remember(slots) { classDays(slots) }
    val paletteColors = listOf(
        C.violet, C.cyan, C.amber,
        C.green, C.magenta, C.red
    )
    // Height of one unit; every cell and block is a whole multiple of it, which keeps the time
    // column and the day columns aligned.
    val unitH = 46.dp
    val timeW = 62.dp
    val cardBorder = C.line

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Leaves room above the time column so each day label sits over its own day column.
            Spacer(Modifier.width(timeW))
            days.forEach { d ->
                val on = d == selectedDay
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 1.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (on) C.violet.copy(alpha = 0.18f) else C.card)
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Days are numbered from 1, since the label is read from WEEKDAYS_CN at index
                    // d - 1.
                    Text(WEEKDAYS_CN[d - 1].toString(), color = if (on) C.violet else C.txt2, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Spacer(Modifier.height(4.dp))

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.width(timeW)) {
                for (u in units) {
                    Box(
                        modifier = Modifier
                            .height(unitH)
                            .fillMaxWidth()
                            .border(0.5.dp, cardBorder)
                            .padding(horizontal = 2.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Shows the unit number, with the time label below it only when
                            // unitTimeLabel returns non-empty text.
                            Text("$u", color = C.txt2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            val t = unitTimeLabel(u)
                            if (t.isNotEmpty()) {
                                Text(t, color = C.txt3, fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Clip)
                            }
                        }
                    }
                }
            }
            days.forEach { d ->
                Column(modifier = Modifier.weight(1f).padding(horizontal = 1.dp)) {
                    // u walks the units: an empty unit moves on by one, and a block moves on by
                    // its span, so units already covered by a block are not visited again.
                    var u = units.first
                    while (u <= units.last) {
                        // Slots of this day that start at unit u; several can share the same
                        // start.
                        val here = slotsStartingAt(weekSlots, d, u)
                        if (here.isEmpty()) {
                            Spacer(
                                Modifier
                                    .fillMaxWidth()
                                    .height(unitH)
                                    .border(0.5.dp, cardBorder)
                            )
                            u++
                            continue
                        }
                        // The longest span sets the block height. For example, slots spanning 2
                        // and 3 units that start at unit 3 give rows 3, a 138dp block, and u jumps
                        // to 6.
                        val rows = here.maxOf { spanUnits(it) }
                        val blockH = unitH * rows
                        Block(here, courses, blockH, paletteColors, onPickCourse)
                        u += rows
                    }
                }
            }
        }
    }
}

@Composable
private fun Block(
    slots: List<Slot>,
    courses: List<Course>,
    height: Dp,
    colors: List<androidx.compose.ui.graphics.Color>,
    onPickCourse: (Course) -> Unit
) {
    // The height is fixed by the caller, and each inner box has weight 1f, so the slots split it
    // evenly. For example, two slots in a 138dp block get about half each, less the 1dp spacers.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .padding(1.dp)
    ) {
        Column(Modifier.fillMaxWidth()) {
            for (s in slots) {
                val cid = s.course_id
                // c is null when no course has this id; the box is then not clickable, but the
                // name still comes from nameOf.
                val c = courses.firstOrNull { it.id == cid }
                // mod keeps the index between 0 and 5 even for a negative id, and a null id uses
                // the first color. For example, id 7 gives 7 mod 6 = 1, which is C.cyan.
                val col = colors[(cid ?: 0).mod(colors.size)]
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(col.copy(alpha = 0.2f))
                        .border(0.5.dp, col.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                        .clickable(enabled = c != null) { if (c != null) onPickCourse(c) }
                        .padding(horizontal = 3.dp, vertical = 2.dp)
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        Text(nameOf(courses, s), color = C.txt, fontSize = 9.5.sp, fontWeight = FontWeight.Medium, lineHeight = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        // The room line appears only when the room is neither null nor blank.
                        if (!s.room.isNullOrBlank()) Text(s.room, color = C.txt2, fontSize = 8.sp, lineHeight = 9.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The teacher line appears only when teacherOf returns a value.
                        teacherOf(courses, s)?.let { Text(it, color = C.txt3, fontSize = 8.sp, lineHeight = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Start) }
                    }
                }
                // The gap is added only when several slots share the block, and it follows each of
                // them, including the last.
                if (slots.size > 1) Spacer(Modifier.height(1.dp))
            }
        }
    }
}
