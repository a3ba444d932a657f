/*
 * Plain pair of product id and purchase token, set once in the constructor and only read
 * afterwards, since there are no setters.
 */
package app.model;

/**
 * One past purchase sent for restoring: the product bought and its store token.
 */
public class PurchaseRecord {

	private String productId;
	private String purchaseToken;

	public PurchaseRecord(String productId, String purchaseToken) {
		this.productId = productId;
		this.purchaseToken = purchaseToken;
	}

	public String getProductId() {
		return productId;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
