/*
 * Filled by queryInventoryAsync with signature-checked purchases; getAllPurchases returns the live
 * list, not a copy.
 */
package com.dalvilin.mrwjlibrary.util;

import java.util.ArrayList;
import java.util.List;

// The in-app products that the user owns.
public class Inventory {
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
