/*
 * Abstract base for model objects that wrap a serializable bean keyed by a long id. Subclasses
 * provide the bean, its creation from an id and the JSON field extraction. The static helpers read
 * optional JSON attributes and fall back to "", false, 0 or an empty list when an attribute is
 * missing or "null".
 */
package com.dorvira.model.data;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.data.user.BadLoginException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public abstract class DorviRaData
{
	public static final String ID = "id";
	public static int ERROR_API_ERROR = 500;

	@NotNull
	protected final Object mFetchDetailsSyncObject = new Object();

	@NotNull
	protected final DorviRaDataBean mBean;

	protected DorviRaData(DorviRaDataBean bean) {

		mBean = bean;
	}

	/**
	 * createBean is abstract and runs inside this super constructor, before any subclass field
	 * initialisers, so subclasses must not rely on their own fields there.
	 */
	protected DorviRaData(long id) {

		mBean = createBean(id);
	}

	public abstract <T extends DorviRaDataBean> T bean();

	public String expiryTime()
	{
		return bean().expiryDate();
	}

	/**
	 * By default this emits no items and completes at once; subclasses that load details override
	 * it.
	 */
	public Observable<? extends DorviRaData> fetchDetails()
	{
		return Observable.empty();
	}

	// Implemented by the derived classes to create their bean and extract the elements
	protected abstract DorviRaDataBean createBean(long id);
	protected abstract void doExtractNonMutableElementsFromJSON(JSONObject jsonObject) throws JSONException;

	/**
	 * By default this extracts only the non-mutable elements; subclasses may override it to read
	 * more.
	 */
	protected void extractAllElementsFromJSON(JSONObject jsonObject) throws JSONException
	{
		doExtractNonMutableElementsFromJSON(jsonObject);
	}

	public final long id() {

		return mBean.id();
	}

	/**
	 * Returns an Observable that fails at once with BadLoginException, for use as a ready-made
	 * error result.
	 */
	protected static Observable userNotLoggedInError()
	{
		return Observable.error(new BadLoginException("No user logged in"));
	}

	/**
	 * Zero means no expiry and gives "". Otherwise the result is now plus the given seconds,
	 * formatted by the engine; for example, 3600 gives the current time plus one hour.
	 */
	protected static String formatExpiryTime(final long maxTimeInSeconds) {

		if (maxTimeInSeconds == 0)
			return "";

		Date date = new Date();
		long expiryTimeInMs = date.getTime() + (1000l * maxTimeInSeconds);
		date = new Date(expiryTimeInMs);
		return DorviRaEngine.engine().formatDate(date);
	}

	protected void logDebug(String message)
	{
		DorviRaLog.i(DorviRaEngine.LOG_DATA, message);
	}

	public void logError(String message)
	{
		DorviRaLog.e(DorviRaEngine.LOG_DATA, "DorviRaData error: "+message);
	}

	protected void logWarn(String message)
	{
		DorviRaLog.w(DorviRaEngine.LOG_DATA, "DorviRaData warning: "+message);
	}

	/**
	 * Uses toString, so non-string values are converted; a JSON number 5 gives "5".
	 */
	protected static String getString(JSONObject jsonObject, String attribute) throws JSONException {

		if (hasAttribute(jsonObject, attribute))
			return jsonObject.get(attribute)
							 .toString();
		return "";
	}

	protected static boolean getBoolean(JSONObject jsonObject, String attribute) throws JSONException {

		if (hasAttribute(jsonObject, attribute))
			return jsonObject.getBoolean(attribute);
		return false;
	}

	protected static long getLong(JSONObject jsonObject, String attribute) throws JSONException {

		if (hasAttribute(jsonObject, attribute))
			return jsonObject.getLong(attribute);
		return 0;
	}

	protected static int getInt(JSONObject jsonObject, String attribute) throws JSONException {

		if (hasAttribute(jsonObject, attribute))
			return jsonObject.getInt(attribute);
		return 0;
	}

	/**
	 * Each element is read with getLong, so a non-numeric element throws JSONException; a missing
	 * attribute gives an empty list.
	 */
	protected static List<Long> getLongArray(JSONObject jsonObject, String attribute) throws JSONException {

		List<Long> longList = new ArrayList<>();

		if (hasAttribute(jsonObject, attribute)) {
			JSONArray array = jsonObject.getJSONArray(attribute);

			for (int i = 0; i < array.length(); i++) {
				Long value = array.getLong(i);
				longList.add(value);
			}
		}

		return longList;
	}

	static private boolean hasAttribute(JSONObject jsonObject, String attribute) throws JSONException {

		// An attribute counts as absent when the key is missing, when it holds JSONObject.NULL
		// (whose toString is "null"), or when it holds the string "null" in any case;
		// {"name":"NULL"} therefore makes getString return "".
		return jsonObject.has(attribute) && jsonObject.get(attribute) != null && !jsonObject.get(attribute).toString().equalsIgnoreCase("null");
	}
}
