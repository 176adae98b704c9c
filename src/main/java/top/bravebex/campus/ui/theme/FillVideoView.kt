/*
 * Sizes the video view to the full space its parent offers, without regard to the video's own
 * proportions.
 */
package top.bravebex.campus.ui.theme

import android.content.Context
import android.view.View
import android.widget.VideoView

/** 占满测量所给尺寸的 VideoView；某一维为 0 时取建议最小值。 */
internal class FillVideoView(ctx: Context) : VideoView(ctx) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec mode is ignored, so an AT_MOST limit is filled as if it were exact.
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(
            if (w > 0) w else suggestedMinimumWidth,
            if (h > 0) h else suggestedMinimumHeight,
        )
    }
}
