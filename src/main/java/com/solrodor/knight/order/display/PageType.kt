/*
 * Names the two page kinds, home and detail; the constants carry no data.
 */
package com.solrodor.knight.order.display

enum class PageType {
  Home,
  Detail
}
