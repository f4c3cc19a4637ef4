/*
 * Turns the raw approve_status and work_status integers of RiderInfoModel into the ApproveStatus
 * and WorkStatus enums; the object offers the same two conversions as plain functions.
 */
package com.solrodor.knight.ext

import com.solrodor.knight.models.RiderInfoModel

/**
 * Codes other than 1, 9 and 10, such as 0 or 5, map to Default.
 */
fun RiderInfoModel.toApproveStatus():ApproveStatus = when{
    this.approve_status == ApproveStatus.Checking.state -> ApproveStatus.Checking
    this.approve_status == ApproveStatus.Passed.state -> ApproveStatus.Passed
    this.approve_status == ApproveStatus.Rejected.state -> ApproveStatus.Rejected
    else -> ApproveStatus.Default
}

/**
 * Any unmatched work_status falls back to OffLine, so OffLine covers both code 2 and unknown
 * codes.
 */
fun RiderInfoModel.toWorkStatus():WorkStatus = when{
    this.work_status == WorkStatus.Working.value -> WorkStatus.Working
    this.work_status == WorkStatus.LittleRest.value -> WorkStatus.LittleRest
    this.work_status == WorkStatus.OffLine.value -> WorkStatus.OffLine
    else -> WorkStatus.OffLine
}

/** The two mappings above in the call form RiderStatusMapper.toWorkStatus(model). */
object RiderStatusMapper {
    fun toApproveStatus(model: RiderInfoModel): ApproveStatus = model.toApproveStatus()
    fun toWorkStatus(model: RiderInfoModel): WorkStatus = model.toWorkStatus()
}
