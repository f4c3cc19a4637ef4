/*
 * A list row for one rider skill. Construction inflates the item layout into this LinearLayout,
 * and setSkillData then fills the icon, name, remark and acquired label from a RiderSkillItem.
 * RiderSkillsActivity creates one row per skill.
 */
package com.solrodor.knight.my.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.solrodor.knight.R
import com.solrodor.knight.models.RiderInfoModel
import kotlinx.android.synthetic.main.layout_view_rider_skill_item.view.*

/**
 * 技能item view
 */
class RiderSkillItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    private fun initView() {
        View.inflate(context, R.layout.layout_view_rider_skill_item, this)
    }

    fun setSkillData(riderSkillModel: RiderInfoModel.RiderSkillItem) {

        // type is a string code: "1" to "4" each pick their own selector, and any other value
        // falls back to the same icon as "3".
        val iconRes = when (riderSkillModel.type) {
            "1" -> {
                R.drawable.selector_rider_mine_canyin_skill_status_icon
            }
            "2" -> {
                R.drawable.selector_rider_mine_zhongchekancha_skill_status_icon
            }
            "3" -> {
                R.drawable.selector_rider_mine_kuaidi_skill_status_icon
            }
            "4" -> {
                R.drawable.selector_rider_mine_cuofenjian_skill_status_icon
            }
            else -> {
                R.drawable.selector_rider_mine_kuaidi_skill_status_icon
            }
        }
        riderSkillIconIv.setImageResource(iconRes)
        // The selected state lets the selector drawable switch between its acquired and
        // not-acquired looks.
        riderSkillIconIv.isSelected = riderSkillModel.getStatus()
        riderSkillNameIv.text = riderSkillModel.name
        riderSkillDescIv.text = riderSkillModel.remark
        riderSkillStatusTv.text = if (riderSkillModel.getStatus()) {
            "已获得"
        } else {
            "未获得"
        }
    }
}
