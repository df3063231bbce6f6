/*
 * Static helpers that store text under a name, either in internal storage alone or in both
 * external and internal storage, and read it back as a string or MJsonObject. The permanent
 * variants write both copies. On read they prefer the internal copy and restore it from the
 * external one when it is absent.
 */
package com.cysavio.nativedata;

import android.content.Context;

import com.cysavio.json.MJsonObject;
import com.cysavio.system.SystemTools;

/**
 * 档案资料操作
 * 
 */
public class NativeDataTools {
	
	/**
	 * 确定SD记忆卡是否存在
	 * 
	 * @return true:存在 false:不存在
	 */
	public static boolean isSdCardExist() {
		return (new SDFileDataOpt()).isSdCardExist();
	}
	
	/**
	 * 保存资料
	 */
	public static void saveDataByPermanent(Context cont, String fileName,MJsonObject data,boolean mode){
		// data.toString() is null when the wrapper holds no object, and the null check in the
		// String overload then skips the save.
		saveDataByPermanent(cont,fileName,data.toString(),mode);
	}
	
	/**
	 * 用永久性方式保存资料
	 */
	public static void saveDataByPermanent(Context cont,String fileName,String data,boolean mode){
		// A null name or data writes nothing; otherwise the external copy is written before the
		// internal one, and each result is ignored.
		if ((fileName == null) || (data == null)) return;
		(new SDFileDataOpt()).saveData(SystemTools.getPackageName(cont), fileName, data, mode);
		(new ContextDataOpt()).saveData(cont, fileName, data, mode);
	}
	
	/**
	 * 用永久性方式取得资料
	 */
	public static MJsonObject getMJsonDataWithPermanent(Context cont,String fileName,boolean mode){
		return new MJsonObject(getDataWithPermanent(cont,fileName,mode));
	}
	
	/**
	 * 用永久性方式取得资料 
	 */
	public static String getDataWithPermanent(Context cont,String fileName,boolean mode){
		String data = null;
		if (fileName == null) return null;
		data = (new ContextDataOpt()).getData(cont, fileName);
		// If the internal file is missing or unreadable, fall back to the external copy and, when
		// found, write it back internally using mode.
		if (data == null) {
			data = (new SDFileDataOpt()).getData(SystemTools.getPackageName(cont),fileName);
			if (data != null) {
				(new ContextDataOpt()).saveData(cont, fileName, data, mode);
			}			
		}
		
		return data;
	}
	
	/**
	 * 用内部空间方式保存资料
	 */
	public static void saveDataByContext(Context cont, String fileName,MJsonObject data,boolean mode){
		saveDataByContext(cont,fileName,data.toString(),mode);
	}
	
	/**
	 * 用内部空间方式保存资料
	 */
	public static void saveDataByContext(Context cont,String fileName,String data,boolean mode){
		// A null string, as a wrapper of unparsable text gives, is not written.
		if (data == null) return;
		(new ContextDataOpt()).saveData(cont, fileName, data, mode);
	}
	
	/**
	 * 用内部空间方式取得资料
	 */
	public static MJsonObject getMJsonDataWithContext(Context cont,String fileName){
		return new MJsonObject(getDataWithContext(cont,fileName));
	}
	
	/**
	 * 用内部空间方式取得资料
	 */
	public static String getDataWithContext(Context cont,String fileName){
		if (fileName == null) return null;
		return (new ContextDataOpt()).getData(cont, fileName);
	}
}
