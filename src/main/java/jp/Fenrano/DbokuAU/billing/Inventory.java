/*
 * Holds verified owned purchases keyed by sku, filled by IabHelper during a query and read by sku
 * or as a list.
 */
package jp.Fenrano.DbokuAU.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 所持している商品の一覧
 */
public class Inventory {
	/**
	 * A LinkedHashMap, so skus are listed in the order they were added. A second purchase with the
	 * same sku replaces the first but keeps its original position.
	 */
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	public List<String> getAllOwnedSkus() {
		// Returns a copy, so changes to the list do not affect the inventory.
		return new ArrayList<String>(mPurchases.keySet());
	}

	public Purchase getPurchase(String sku) {
		// Returns null for a sku that is not owned.
		return mPurchases.get(sku);
	}
}
