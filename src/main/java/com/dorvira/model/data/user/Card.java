/*
 * Wraps a CardBean that holds a saved card's billing address, phone, last four digits and vendor,
 * and offers read-only getters that delegate to that bean. A Card is built either around an
 * existing CardBean or, through the private parse, from a JSON object whose id creates a fresh
 * bean via createBean. The extraction overrides then copy each JSON key into the bean's
 * package-private fields. Card has no fields that change after extraction.
 */
package com.dorvira.model.data.user;

import com.dorvira.model.data.DorviRaDataBean;
import com.dorvira.model.data.database.DorviRaUniqueDBData;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class Card extends DorviRaUniqueDBData {

	public static final String BILLING_NAME = "billing_name";
	public static final String ADDRESS_1 = "address_1";
	public static final String ADDRESS_2 = "address_2";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIPCODE = "zipcode";
	public static final String PHONE = "phone";
	public static final String LAST_FOUR_DIGITS = "last_four_digits";
	public static final String VENDOR = "vendor";
	public static final String JSON_TYPE = "card";

	private Card(long id) {
		super(id);
	}

	public Card(CardBean b) {
		super(b);
	}

    @Override
    public CardBean bean() {
        // Assumes mBean is a CardBean, which both the public constructor and createBean provide.
        return (CardBean)mBean;
    }

    @Override
    protected DorviRaDataBean createBean(long id) {
        CardBean b = new CardBean(id);
        return b;
    }

    public boolean isValid() {
        // Requires lastFourDigits to have been set by extraction; an empty string counts as
        // invalid.
        return bean().lastFourDigits().length() > 0;
    }

	public long getId() {
		return bean().id();
	}

	public String billingName() {
		return bean().billingName();
	}

	public String address1() {
		return bean().address1();
	}

    public String address2() {
        return bean().address2();
    }

	public String city() {
		return bean().city();
	}

	public String state() {
		return bean().state();
	}

	public String zipCode() {
		return bean().zipCode();
	}

	public String phone() {
		return bean().phone();
	}

	public String lastFourDigits() {
		return bean().lastFourDigits();
	}

	public String vendor() {
		return bean().vendor();
	}

    @NotNull
	private static Observable<Card> parse(@NotNull JSONObject json, boolean isFresh, String freshnessTimeString) {
		Observable<Card> result;
		try {
			long id = json.getLong("id");
			Card c = new Card(id);
			c.extractAllElementsFromJSON(json, freshnessTimeString);
			result = Observable.just(c);
		}
		catch (JSONException jsonE) {
			result = Observable.error(jsonE);
		}
		return result;
	}

	@Override
	protected void doExtractNonMutableElementsFromJSON(JSONObject json) throws JSONException {
        // getString throws JSONException for any absent key, so all nine keys must be present for
        // the parse to succeed.
        bean().mBillingName = json.getString(BILLING_NAME);
        bean().mAddress1 = json.getString(ADDRESS_1);
        bean().mAddress2 = json.getString(ADDRESS_2);
        bean().mCity = json.getString(CITY);
        bean().mState = json.getString(STATE);
        bean().mZipCode = json.getString(ZIPCODE);
        bean().mPhone = json.getString(PHONE);
        bean().mLastFourDigits = json.getString(LAST_FOUR_DIGITS);
        bean().mVendor = json.getString(VENDOR);
	}

	@Override
	protected void doExtractMutableElementsFromJSON(JSONObject json) throws JSONException {
		// nothing to do here
	}

}
