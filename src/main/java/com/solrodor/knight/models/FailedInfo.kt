/*
 * Carries a message plus rewards; settlement_reward defaults to 0, burst_reward may be null.
 */
package com.solrodor.knight.models

data class FailedInfo(
  val msg: String,
  val settlement_reward: Int = 0,
  val burst_reward: Int? = 0
)
