package com.solrodor.knight.ext

/**
 * 审核状态，WorkStatus:骑士当前的工作状态，1-忙碌中; 2-离线中;3-小休中
 */

enum class ApproveStatus(val state:Int){
    /**
     * state holds the raw approve_status codes matched in toApproveStatus.
     */
    Default(0),// 未审核
    Checking(1),//审核中
    Passed(9),//审核通过
    Rejected(10)//审核拒收
}
