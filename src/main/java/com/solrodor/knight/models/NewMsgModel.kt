/*
 * Serializable nested message payload: a wrapper holds an optional message list and post-back
 * string, and each message may carry extension data.
 */
package com.solrodor.knight.models

import java.io.Serializable

class NewMsgModel : Serializable {
    class MessageWrapper : Serializable {
        class Message : Serializable {
            class Ext : Serializable {
                var mid: String? = null
                var url: String? = null
                var sub_title: String? = null
                var type: Int = 0
                var time: String? = null
                var is_push: Int = 0
            }

            var title: String? = null
            var content: String? = null
            var sound: String? = null
            var badge: String? = null
            var ext: Ext? = null
            /**
             * Starts false for every message and is a plain mutable flag that nothing in this
             * class sets.
             */
            var isDeprecated = false //是否已经弃置
        }

        var post_back: String? = null
        var list: List<Message>? = null
    }

    var message: MessageWrapper? = null

    /**
     * Defaults to zero, unlike ring_time_interval below, which starts at 15.
     */
    var time_interval: Int = 0

    /**本地声音播放间隔*/
    var ring_time_interval: Int = 15
}
