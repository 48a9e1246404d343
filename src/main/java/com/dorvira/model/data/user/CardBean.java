/*
 * Plain holder for a card's billing address, phone, last four digits and vendor, filled by Card
 * during JSON extraction and read through getters.
 */
package com.dorvira.model.data.user;

import com.dorvira.model.data.database.DorviRaUniqueDBDataBean;

public class CardBean extends DorviRaUniqueDBDataBean {

    /**
     * These fields are package-private so that Card can assign them directly; they stay null until
     * extraction.
     */
    String mBillingName;
    String mAddress1;
    String mAddress2;
    String mCity;
    String mState;
    String mZipCode;
    String mPhone;
    String mLastFourDigits;
    String mVendor;
    String mLastName;

    public CardBean(long id) {
        super(id);
    }

    public String billingName() {
        return mBillingName;
    }
    public String address1() {
        return mAddress1;
    }
    public String address2() {
        return mAddress2;
    }
    public String city() {
        return mCity;
    }
    public String state() {
        return mState;
    }
    public String zipCode() {
        return mZipCode;
    }
    public String phone() {
        return mPhone;
    }
    public String lastFourDigits() {
        return mLastFourDigits;
    }
    public String vendor() {
        return mVendor;
    }
}
