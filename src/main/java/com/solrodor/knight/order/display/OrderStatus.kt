/*
 * Gives each order state its integer status code; REASSIGN alone carries -1.
 */
package com.solrodor.knight.order.display

enum class OrderStatus(val code: Int) {
  PENDING(6000),
  WAITING(7010),
  ACCEPTED(7020),
  ARRIVED(7030),
  FETCHED(8010),
  ARRIVED_USER(8020),
  COMPLETE(9100),
  SUSPENDED(9010),
  CANCEL(10000),
  REASSIGN(-1),
}
