package top.bravebex.campus.net

/** 教务网（EAMS）学生端的请求路径。 */
object EamsClient {
    /** 某学期课表打印数据的路径。 */
    fun printDataPath(semesterId: Int): String = "/student/for-std/course-table/semester/$semesterId/print-data"
}
