/*
 * Wraps an org.json JSONArray so callers never see a JSONException: each put and get catches it,
 * prints the stack trace, and either drops the value or returns a fixed fallback. The inner array
 * can be null after unparsable text, and length, isNull and toString check for that case instead
 * of failing.
 */
package com.cysavio.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonArray工具
 * 
 */
public class MJsonArray {

	/**
	 * Null after the String constructor meets unparsable text, or when a null JSONArray is passed
	 * in.
	 */
	private JSONArray jArray;

	/**
	 * 初始MJsonArray
	 */
	public MJsonArray() {
		try {
			jArray = new JSONArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用Json字串初始MJsonArray
	 */
	public MJsonArray(String str) {
		try {
			// On a parse failure this assignment never happens, so jArray keeps its default null
			// and isNull() later reports true.
			jArray = new JSONArray(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用JsonArray初始MJsonArray
	 */
	public MJsonArray(JSONArray jArray) {
		this.jArray = jArray;
	}

	/**
	 * 插入boolean
	 */
	public void put(boolean i) {
		try {
			jArray.put(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入double
	 */
	public void put(double i) {
		try {
			// The library rejects NaN and infinite doubles; that exception is caught here and
			// nothing is added.
			jArray.put(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入int
	 */
	public void put(int i) {
		try {
			jArray.put(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入String
	 */
	public void put(String i) {
		try {
			jArray.put(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入JsonObj
	 */
	public void put(JSONObject i) {
		try {
			jArray.put(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void put(MJsonObject i) {
		try {
			// Stores the wrapped JSONObject rather than the wrapper itself.
			jArray.put(i.getObj());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取得boolean(取値錯誤時則傳回false)
	 */
	public boolean getBool(int idx) {
		try {
			return jArray.getBoolean(idx);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 取得double(取値錯誤時則傳回0)
	 */
	public double getDouble(int idx) {
		try {
			return jArray.getDouble(idx);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 取得int(取値錯誤時則傳回0)
	 */
	public int getInt(int idx) {
		try {
			// An index outside the array, e.g. getInt(5) on a two-element array, raises
			// JSONException and yields 0.
			return jArray.getInt(idx);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 取得String(取値錯誤時則傳回NULL)
	 */
	public String getString(int idx) {
		try {
			return jArray.getString(idx);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 取得JsonObject(取値錯誤時则传回NULL)
	 */
	public JSONObject getObj(int idx) {
		try {
			return jArray.getJSONObject(idx);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 取得MJsonObject
	 */
	public MJsonObject getMObj(int idx) {
		try {
			// On failure this returns null rather than a wrapper around null, so callers test the
			// result for null, not isNull().
			return new MJsonObject(jArray.getJSONObject(idx));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 取得JsonArray长度
	 */
	public int length() {
		return (jArray == null) ? 0 : jArray.length();
	}

	/**
	 * 判斷JsonArray是否為Null
	 */
	public boolean isNull() {
		return (jArray == null) ? true : false;
	}

	/**
	 * 将Json转换为字串
	 */
	public String toString() {
		return (jArray != null) ? jArray.toString() : null;
	}

}
