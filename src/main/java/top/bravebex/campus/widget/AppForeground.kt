package top.bravebex.campus.widget

/** App 是否有界面在前台；由 MainActivity 的 onStart / onStop 维护，前台时小组件动画暂停广播。 */
object AppForeground {
    @Volatile var visible: Boolean = false
}
