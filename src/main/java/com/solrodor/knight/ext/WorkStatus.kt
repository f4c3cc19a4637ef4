package com.solrodor.knight.ext

/**
 * value holds the raw work_status codes matched in toWorkStatus.
 */
enum class WorkStatus(val value:Int){
    Working(1),//忙碌中
    OffLine(2),//离线
    LittleRest(3)//小休
}
