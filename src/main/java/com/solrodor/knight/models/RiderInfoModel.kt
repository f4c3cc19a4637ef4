/*
 * Holds a rider's profile, work mode, approval state and H5 links as mutable fields, with nested
 * types for config and skills. Several flags are stored as strings and read only through getters
 * that turn them into usable values: "1" becomes true, a missing voice flag becomes "0", and a
 * cents amount is formatted. equals compares a fixed subset of fields, so changes elsewhere leave
 * two instances equal.
 */
package com.solrodor.knight.models

import android.text.TextUtils
import com.solrodor.knight.util.NumberFormatter

class RiderInfoModel {
    var rider_id: String? = null
    var rider_name: String? = null
    var rider_phone: String? = null
    var icon: String? = null
    var work_status: Int = 0
    var in_shop: Int = 0                                        // 是否在店 0:否 1:是
    var work_type: String? = null                               // 模式 1-外卖 2-跑腿
    var is_crowd: Int = 0                                        // 是否接众包 1.是 0.否
    var dispatch_phone: String? = null
    var rider_work_type: String? = null                         // 快递员工种 1-合作骑手 2-全职骑手 3-兼职骑手 4-众包骑手 6-店员
    var rider_skills: List<RiderSkillItem>? = null
    var insure_notice_str: String = ""                          // 刷脸付保险审核中提示
    var credit_notice_str: String = ""                          // 会员积分审核中提示
    var deposit_notice_str: String = ""                         // 保证金审核中提示
    var approve_status: Int = 0                                  // 骑手认证状态: -1 未认证 0 待审核 1 已认证 2 未通过
    var approve_fail_reason: String? = null                      // admin审核实人失败原因
    var commit_approve_time: Long = 0                            // 实人认证提交时间
    var rider_recommend_url: String? = null                      // 骑手简历H5地址
    var sign_net_agreement_url: String? = null                   // 骑手签署网约工协议的H5地址
    var recommend_user_h5_url: String = ""                      // 推荐骑手H5
    var rider_exam_url: String? = null                           // 骑手答题H5 地址
    var bind_settlement_supplier_url: String? = null
    var ssf_bind_alert: String? = null               // (0/1) 是否需要短信登录 0不需要 1 需要
    var ssf_login_name: String = ""
    var is_need_buy_insurance: String = ""
    var config: Config? = null

    private val health_card_status: String = ""                 // false: 未办理健康证 true: 已经办理健康证
    val training_h5_url: String = ""                    // 订单培训

    val income_order_num: String = "0"                  // 收入模式下的单量
    private val income_total_amount: String = ""        // 收入模式下的收入
    private var is_audio_ai_open: String? = null        // 语音播报，未下发时按关闭处理
    var is_ssf_binded: String? = null               // (1/0) 0 不需要绑定 或者 已经绑定过 1 需要绑定


    class Config {
        var rider_rest_expire_time: Int = 0
    }

    class RiderSkillItem {
        var type: String? = null
            private set
        var name: String? = null
            private set
        var remark: String? = null
            private set
        private val status: String = ""

        /**
         * Only the exact string "1" counts as true, so "", "0" or "true" all give false.
         */
        fun getStatus(): Boolean {
            return TextUtils.equals(status, "1")
        }
    }


    /**
     * Compares work status, crowd flag, ids, name, phones, work types, the three notice strings
     * and ssf_login_name. Icon, in_shop, approval fields, URLs, skills and config are ignored, so
     * instances that differ only there compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        // Requires an exact class match, so a subclass instance never equals a RiderInfoModel,
        // even with the same field values.
        if (javaClass != other.javaClass) {
            return false
        }
        other as RiderInfoModel
        if (!(work_status == other.work_status && is_crowd == other.is_crowd &&
                        rider_id == other.rider_id && rider_name == other.rider_name &&
                        rider_phone == other.rider_phone &&
                        work_type == other.work_type &&
                        dispatch_phone == other.dispatch_phone &&
                        rider_work_type == other.rider_work_type &&
                        insure_notice_str == other.insure_notice_str &&
                        credit_notice_str == other.credit_notice_str &&
                        deposit_notice_str == other.deposit_notice_str
                        && ssf_login_name == other.ssf_login_name
                )
        ) {
            return false
        }
        return true
    }


    /**
     * Reads the stored string, not a boolean: only "1" gives true, so a stored "true" still
     * returns false.
     */
    fun getHealth_card_status(): Boolean {
        return TextUtils.equals(health_card_status, "1")
    }

    /**
     * Returns a plain "0" when the amount is empty or contains any non-digit, so "12.5" or "-300"
     * both give "0" without going through NumberFormatter. Otherwise a value such as "1250" is
     * parsed to 1250 and passed to formatCents.
     */
    fun getIncome_total_amount(): String {
        return if (TextUtils.isEmpty(income_total_amount) || !TextUtils.isDigitsOnly(income_total_amount)) {
            "0"
        } else NumberFormatter.formatCents(income_total_amount.toInt())
    }

    /**
     * A field that was never set stays null and is reported as "0", meaning off. Any value that
     * was set is returned unchanged.
     */
    fun getIs_audio_ai_open(): String {
        return is_audio_ai_open ?: "0"
    }

}
