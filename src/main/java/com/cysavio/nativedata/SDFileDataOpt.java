package com.cysavio.nativedata;

import android.os.Environment;

import java.io.File;

/**
 * SD卡档案资料操作
 * 
 * 
 */
public class SDFileDataOpt extends BaseDataOpt {

	/**
	 * 判断SD卡是否存在
	 * 
	 * return: true  -> 存在
	 * 		   false -> 不存在
	 */
	public boolean isSdCardExist(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false;
	}
	
	/**
	 * 取得SD卡的资料
	 * String packageName -> 封包名
	 * String fileName -> 档案名称
	 */
	public String getData(String packageName,String fileName) {
		String res = null;
		if (isSdCardExist()) {
			// Both path parts start with a dot, e.g. package "com.a.b" and file "save" give
			// .com.a.b/.save.txt under the external storage root.
			File file = new File(Environment.getExternalStorageDirectory(), "." + packageName + "/." + fileName + ".txt");
			res = getData(file);
		}
		return res;
	}
	
	/**
	 * 保存资料在SD卡
	 * String packageName -> 封包名
	 * String fileName -> 档案名称
	 * String data -> 要保存的资料
	 * boolean mode -> 是否要延续原本档案的内容
	 */
	public boolean saveData(String packageName,String fileName,String data,boolean mode){
		// Returns false without writing when external storage is not mounted; the .packageName
		// directory must already exist, since createNewFile does not create parents.
		boolean res = false;
		if (isSdCardExist()) {
			File file = new File(Environment.getExternalStorageDirectory(),"." + packageName + "/." + fileName + ".txt");				
			res = saveData(file,data,mode);
		}
		return res;
	}
	
}
