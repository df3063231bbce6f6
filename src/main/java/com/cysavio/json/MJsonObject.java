/*
 * Wraps an org.json JSONObject keyed by strings and turns the library's JSONException into a
 * printed stack trace plus a fallback: a failed put leaves the object unchanged, and each typed
 * getter returns false, 0 or null. The inner object is null only after unparsable text or a null
 * argument to the JSONObject constructor. Only length, isNull and toString handle that null case.
 */
package com.cysavio.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonObject工具
 *
 */
public class MJsonObject {
	/**
	 * The live object every method reads and writes; getObj() hands it out directly.
	 */
	private JSONObject JObj;
	
	/**
	 * 初始MJsonObject
	 */
	public MJsonObject(){
		JObj = new JSONObject();
	}
	
	/**
	 * 用Json字串初始MJsonObject,字串不符合Json格式时，内部引用对象会为空
	 */
	public MJsonObject(String str){
		try {
			JObj = new JSONObject(str);
		} catch (Exception e) {
			e.printStackTrace();
			JObj = null;
		}
	}
	
	/**
	 * 用JsonObject初始MJsonObject
	 */
	public MJsonObject(JSONObject jobj){
		JObj = jobj;
	}
	
	/**
	 * 检查Json是否存在指定字段
	 */
	public boolean has(String key){		
		return JObj.has(key);
	}
	
	/**
	 * 设定boolean
	 */
	public void put(String key,boolean val){
		try {
			JObj.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设定double
	 */
	public void put(String key,double val){
		try {
			JObj.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设定int
	 */
	public void put(String key,int val){
		try {
			JObj.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *设定long
	 */
	public void put(String key,long val){
		try {
			JObj.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设定string
	 */
	public void put(String key,String val){
		try {
			JObj.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void put(String key,Object val){
		try {
			// org.json removes the key when val is null instead of storing it.
			JObj.put(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 取得Json
	 */
	public JSONObject getObj(){
		return JObj;
	}
	
	public Object getObj(String key){
		Object res;
		try {
			// A missing key throws and gives null here, while a key holding JSON null returns the
			// JSONObject.NULL sentinel, not Java null.
			res = JObj.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}
	
	/**
	 * 取得JsonArray(取值错误时则传回null)
	 */
	public JSONArray getArray(String key){
		JSONArray jArray;
		try {
			// Reads the value as text and parses that into a new JSONArray, so a string value such
			// as "[1,2]" also comes back as an array; a missing key or unparsable text gives null.
			jArray = new JSONArray(JObj.getString(key));
		} catch (JSONException e) {
			e.printStackTrace();
			jArray = null;
		}
		return jArray;
	}
	
	/**
	 * 取得boolean(取值错误时则传回false)
	 */
	public boolean getBool(String key){		
		try {
			return JObj.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
		
	/**
	 * 取得double(取值错误时则传回0)
	 */
	public double getDouble(String key){
		try {
			return JObj.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * 取得int(取值错误时则传回0)
	 */
	public int getInt(String key){
		try {
			return JObj.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * 取得long(取值错误时则传回0) 
	 */
	public long getLong(String key){
		try {
			// A missing key and a stored 0 both return 0; call has() first to tell them apart.
			return JObj.getLong(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * 取得String(取值错误时则传回null)
	 */
	public String getString(String key){		
		try {
			return JObj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
		
	/**
	 * 取得Json数长度
	 */
	public int length(){
		return (JObj == null) ? 0 : JObj.length();
	}
	
	/**
	 * 判断Json是否有失败
	 */
	public boolean isNull(){
		return (JObj == null) ? true : false;
	}
	
	/**
	 * 将Json转换为字符串
	 */
	public String toString(){
		return (JObj != null) ? JObj.toString() : null;
	}
	
}
