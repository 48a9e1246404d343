package com.dorvira.model.billing;

/**
 * A purchase as the store reports it: its JSON receipt and the store's signature of it.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String originalJson, String signature) {
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
