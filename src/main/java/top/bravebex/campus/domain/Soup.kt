/*
 * Cycles through a fixed list of lines in shuffled order, and keeps the remaining queue and the
 * current index in a private SharedPreferences file so progress survives restarts. current only
 * reads the stored index. advance takes the next index from the queue, reshuffles all indices when
 * the queue runs out, and writes both values back. Each round shows every line once before any
 * line repeats.
 */
package top.bravebex.campus.domain

import android.content.Context
import android.content.SharedPreferences

/**
 * 鸡汤台词，按洗牌后的队列轮流展示，进度存在 SharedPreferences 中。
 */
object Soup {

    /**
     * Saved indices point to positions in this list, so reordering or removing entries changes
     * which line a stored index shows.
     */
    val all: List<String> = listOf(
        "你不是不想努力，你是努力过一次就等着别人来表扬。",
        "你说要慢慢来，可你慢慢来的方向是往下。",
        "你不是佛系，你是没赢过所以假装不在意。",
        "今天又是被自己感动到的一天，实际上一件事也没做完。",
        "你说要做更好的自己，结果连早睡都没做到。",
        "收藏夹里的教程在长毛，你在长叹。",
        "别人的天花板在你的射程之外，你的天花板在手机上。",
        "你不是没有时间，你只是把时间都用来担心没时间。",
        "你说要专注，然后把手机放在手边专注地看了三小时。",
        "计划做得越漂亮，执行起来越像笑话。",
        "你不是方向迷茫，你是不想走任何方向。",
        "听了那么多道理，你过得还是那么随便。",
        "你今天最大的成就，是把该做的事又往后挪了一天。",
        "别写计划了，先把昨天欠的做了。",
        "你和目标的距离，隔着二十三集短剧和八百个刷新。",
        "你不是在等机会，你是在等别人替你开始。",
        "你以为你在准备，其实你在拖延的化妆间。",
        "「明天开始」是你人生里重复次数最多的一句话。",
        "你的自律，只在对别人提要求的时候上线。",
        "你说要改变，然后你改了个壁纸。",
        "别急着焦虑未来，你连今天都没过好。",
        "你羡慕的那个人，这会儿大概没在刷手机。",
        "你不需要更多方法，你需要少开一个视频。",
        "你说没状态，可你打游戏的时候状态挺好。",
        "你的努力要是有你刷视频的坚持就好了。",
        "复盘了三次，问题还是同一个：你根本没动手。",
        "你不是不行，你是没试到第三次就宣布不行了。",
        "你每天都在准备开始，就是没开始。",
        "你把「没时间」说得那么熟练，像在背诵。",
        "你怕的不是失败，是有人看见你努力了还失败。",
        "你理想中的作息，住在另一个人的身体里。",
        "你的待办清单，已经可以当传家宝了。",
        "你说缺一个机会，其实缺的是被机会看见的东西。",
        "别人在积累，你在盘算什么可以不积累。",
        "你不是压力大，你是欠账多。",
        "你今天很累吧，可惜累的是眼睛。",
        "你的专注力很贵，全花在了挑不出重点的地方。",
        "你想赢，但更想舒服，这两个不会同时发生。",
        "你说要对自己好一点，然后对自己太宽容了一点。",
        "你的目标定得很高，就是一直放那没取。",
        "别自我安慰了，进度条不会骗人。",
        "你不是讨厌竞争，你是讨厌输。",
        "你总说自己不擅长，可你连一次完整的尝试都没做过。",
        "你在等一个不用吃苦就能变好的办法，这个办法不存在。",
        "你拖延的每一分钟，都在替对手缩小分母。",
        "你不是事情太多，你是不敢只挑一件做到底。",
        "你把情绪整理得很整齐，把事推得很远。",
        "你担心的事八成不会发生，你该做的事八成也没做。",
        "你的努力都在朋友圈里，作品在草稿箱里。",
        "你说你在积累，其实你在囤积焦虑。",
        "把「我不行」改成「我还没试完」，你再看看。",
        "你有志向，也有短视频账号，后者的更新频率高得多。",
        "你总说下次一定，你的次数已经不多了。",
        "你连一周都没坚持过，就在讨论天赋。",
        "你的时间没有消失，它都变成了你刷过的记录。",
        "你羡慕的自律，在别人那里只是习惯；在你这里，是要表演的仪式。",
        "你说要低调做事，然后一直低调到没做事。",
        "你缺的不是机会，是把机会认出来的能力。",
        "你怕的是被别人比下去，却天天和不该比的人在比。",
        "你不是没天赋，你是没耐性。",
        "你把「我不适合」当成了护身符，可它挡不住结果。",
        "你现在的舒服，是在借明天的钱花。",
        "你说要清醒地活，可你连今晚几点睡都决定不了。",
        "别把「忙」当勋章，你忙的可能全是小事。",
        "你一直想换个环境，其实换不掉的是你自己。",
        "你不是没空，你只是舍不得把手机放下。",
        "你的热情三天一换，所以三天一败。",
        "你在等一个心情好的日子，那种日子不会自己来。",
        "别问值不值得，先问问你做过没有。",
        "你把目标贴满了墙，就是没让它离开墙。",
        "你今天的努力很安静，安静到你自己都没看见。",
        "你不是熬得住，你只是没得选还硬撑。",
        "你说你最近状态不对，你已经说了三个月。",
        "你和别人差的那点距离，全是没做的事堆出来的。",
        "你不是输在起跑线，你是站在起跑线上整理鞋。",
        "你很有想法，只是从没让想法离开过脑子。",
        "你会为一件事难过很久，却不愿为它努力一会儿。",
        "你总在等一个更合适的时机，时机一直在等你的第一步。",
        "你不缺鼓励，你缺一次把它做完的体验。",
        "你说要看长远，可你连这周的计划都没列。",
        "你的生活不需要重启，需要你把今天过完。",
    )

    /**
     * The queue is stored as comma-separated indices, for example "4,0,17".
     */
    private const val K_QUEUE = "soup_queue"
    private const val K_CUR = "soup_cur"

    fun current(ctx: Context): String {
        // The -1 default means no line has been shown yet.
        val idx = prefs(ctx).getInt(K_CUR, -1)
        // A missing or out-of-range index, such as -1 on a fresh install, falls back to the first
        // line.
        return if (idx in all.indices) all[idx] else all.first()
    }

    fun advance(ctx: Context): String {
        val p = prefs(ctx)
        val cur = p.getInt(K_CUR, -1)
        // An empty string splits into [""], which toIntOrNull drops, so the queue comes out empty.
        // Stale indices beyond the list are filtered out.
        var q = (p.getString(K_QUEUE, "") ?: "")
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in all.indices }
            .toMutableList()
        if (q.isEmpty()) {
            val fresh = all.indices.shuffled().toMutableList()
            // 新一轮洗牌时，避免第一句与当前句相同
            if (fresh.size > 1 && fresh.first() == cur) {
                // The indices are distinct and there are at least two, so this is always 1. For
                // example, with cur=5, [5,2,…] becomes [2,5,…].
                val swapIdx = fresh.indexOfFirst { it != cur }
                if (swapIdx > 0) { val t = fresh[0]; fresh[0] = fresh[swapIdx]; fresh[swapIdx] = t }
            }
            q = fresh
        }
        val next = q.removeAt(0)
        // A single edit saves both the shortened queue and the new current index. apply writes it
        // asynchronously.
        p.edit().putString(K_QUEUE, q.joinToString(",")).putInt(K_CUR, next).apply()
        return all[next]
    }

    /**
     * Using applicationContext means any Context opens the same preferences file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("campus_soup", Context.MODE_PRIVATE)
}
