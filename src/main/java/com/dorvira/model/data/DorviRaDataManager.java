/*
 * Shared base for data managers, providing logging under the engine's data log tag and parsing of
 * paging metadata from query responses. QueryMetaData is private, so only this class can use its
 * current page and total page counts.
 */
package com.dorvira.model.data;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DorviRaDataManager
{
	/**
	 * Both fields are required: getInt throws JSONException if currentPage or totalPages is
	 * missing or not numeric.
	 */
	static protected QueryMetaData parseMetaData(JSONObject jsonObject) throws JSONException {

		int currentPage = jsonObject.getInt("currentPage");
		int totalPages = jsonObject.getInt("totalPages");
		return new QueryMetaData(currentPage, totalPages);
	}

	protected static void logDebug(String message)
	{
		DorviRaLog.i(DorviRaEngine.LOG_DATA, message);
	}

	public void logError(String message)
	{
		DorviRaLog.e(DorviRaEngine.LOG_DATA, "DorviRaDataManager error: "+message);
	}

	protected void logWarn(String message)
	{
		DorviRaLog.w(DorviRaEngine.LOG_DATA, "DorviRaDataManager warning: "+message);
	}

	private static class QueryMetaData {

		private final int mCurrentPage;
		private final int mTotalPages;

		QueryMetaData(int currentPage, int totalPages) {

			mCurrentPage = currentPage;
			mTotalPages = totalPages;
		}

		public int currentPage() {

			return mCurrentPage;
		}

		public int totalPages() {

			return mTotalPages;
		}
	}
}
