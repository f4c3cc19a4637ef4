package com.solrodor.knight.models

import com.solrodor.util.TimeUtils
import java.io.Serializable
import java.text.SimpleDateFormat

class AnnouncementModel : Serializable {
    var ann_list: List<Announce>? = null
        private set

    class Announce : Serializable {
        //公告id
        var msgid: String? = null
        //公告标题
        var sub_title: String? = null
        //是否已读
        var is_read: String? = null
        var create_time: String? = null
            get() {
                // Stored value is in seconds; appending "000" gives milliseconds before formatting
                // as yyyy-MM-dd.
                var time = field?.plus("000") ?: return null
                try {
                    time = TimeUtils.millis2String(
                        time.toLong(),
                        SimpleDateFormat("yyyy-MM-dd")
                    )
                } catch (e: Exception) {
                    //解析失败时返回原始值
                }
                // On a parse failure this returns the string with "000" appended, not the stored
                // value.
                return time
            }

        var url: String? = null
        var content: String? = null
        var title: String = ""
        var is_push: Int = 0
    }
}
