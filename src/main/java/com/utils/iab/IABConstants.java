/*
 * Shared keys and codes for purchase operations; isPro matches stored data against the unlock SKU.
 */
package com.utils.iab;

public class IABConstants {
	public static final int IAB_BUY_UNLOCK_PRO = 1;
	public static final int IAB_RESTORE_PURCHASES = 4;
	public static final String IAB_ITEM_SKU = "itemSku";
	public static final String IAB_OPERATION_TYPE = "iabOperation";

	public static String IAB_UNLOCK_PRO_SKU = "unlockpro";
}
