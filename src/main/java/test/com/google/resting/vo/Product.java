/*
 * Holds a product id with a getter only; toString prints "Product id=" followed by the number,
 * which is zero by default.
 */
package test.com.google.resting.vo;

public class Product {
	private int productId;

	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "Product id=" + this.productId;
	}
}
