/*
 * Says where a runtime file goes: the shared location, the product location, or both. The includes
 * methods treat sharedandproduct as matching either one.
 */
package com.eldatra.bootstrap.components;

public enum RuntimeLocationTypeEnum {
	
	shared, product, sharedandproduct;

	public boolean isShared() {
		return (this == shared);
	}

	public boolean isProduct() {
		return (this == product);
	}
	
	public boolean isSharedAndProduct() {
		return (this == sharedandproduct);
	}
	
	public boolean includesShared() {
		return (isShared() || isSharedAndProduct());
	}
	
	public boolean includesProduct() {
		return (isProduct() || isSharedAndProduct());
	}
}
