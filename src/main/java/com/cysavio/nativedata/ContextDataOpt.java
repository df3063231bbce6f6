/*
 * Maps a bare name to a .txt file in the app's internal files directory and delegates to the base
 * read and write, e.g. "score" becomes files/score.txt.
 */
package com.cysavio.nativedata;

import android.content.Context;

import java.io.File;

/**
 * Android内部空间档案资料操作
 * 
 */
public class ContextDataOpt extends BaseDataOpt {

	/**
	 * 取得Android内部空间的资料
	 */
	public String getData(Context cont,String fileName) {
		File file = new File(cont.getFilesDir(), fileName + ".txt");
		return getData(file);
	}

	/**
	 * 保存资料在Android内部空间
	 */
	public boolean saveData(Context cont, String fileName,String data, boolean mode) {
		File file = new File(cont.getFilesDir(), fileName + ".txt");
		return saveData(file,data,mode);
	}
}
