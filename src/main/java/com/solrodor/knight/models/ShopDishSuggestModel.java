/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.solrodor.knight.models;

public class ShopDishSuggestModel {
}
