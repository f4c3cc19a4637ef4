/*
 * Defines the fixed set of menu entries as a sealed class. Each subclass supplies its own drawable
 * and title, and the caller supplies only the click callback. MenuAdapter shows iconRes and title
 * on a tile and calls clickBlock with the tapped item.
 */
package com.solrodor.knight.home

import android.support.annotation.DrawableRes
import com.solrodor.knight.R

/**
 * Because the class is sealed, every MenuItem is one of the nine nested subclasses, so a when over
 * them can be exhaustive. clickBlock receives the item itself, so one callback can serve several
 * entries by checking its type.
 */
sealed class MenuItem(
        @DrawableRes val iconRes: Int,
        val title: String,
        val clickBlock: ((MenuItem) -> Unit)
) {

    class ScanItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_scan, "扫码排班", clickBlock)

    class ExamItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_exam, "神骑学院", clickBlock)

    class TrainingItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_peixun, "实地培训", clickBlock)

    class InviteItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_invite, "邀请用户", clickBlock)

    class RewardItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_reward, "推荐有奖", clickBlock)

    class InsureItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_insure, "我的保险", clickBlock)

    class DepositItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_deposit, "保证金", clickBlock)

    class CreditItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_credit, "信用额度", clickBlock)

    class SettingItem(clickBlock: ((MenuItem) -> Unit))
        : MenuItem(R.drawable.user_icon_setting, "设置", clickBlock)
}
