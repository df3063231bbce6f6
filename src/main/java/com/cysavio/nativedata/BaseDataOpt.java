/*
 * Gives subclasses whole-file text reads and writes on java.io.File. getData returns the full
 * contents or null, and saveData creates the file if needed, then writes the string in append or
 * overwrite mode. Both print IO errors and close their stream in finally.
 */
package com.cysavio.nativedata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 档案资料操作基底
 *
 */
public abstract class BaseDataOpt {
	
	/**
	 * 用IO读取档案资料
	 * File -> 要读取的档案
	 */
	public String getData(File file){
		// Stays null when the file is missing or a read fails partway; an empty file yields an
		// empty string.
		String res = null;
		if (file.exists()) {// 确认该档案是否存在
			BufferedReader reader = null;
			try {	
				//IO读取档案
				reader = new BufferedReader(new FileReader(file));
				StringBuffer sb = new StringBuffer();
				// Read in chunks, so line breaks come back as they were stored.
				char[] array = new char[1024];
				int len;
				while ((len = reader.read(array)) != -1) {
					sb.append(array, 0, len);
				}
				res = sb.toString();
				//end IO读取档案
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally{//关闭IO
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return res;
	}
	
	
	/**
	 * 用IO保存档案资料
	 * File -> 要储存的档案
	 * String data -> 欲储存的资料
	 * boolean mode -> true:资料储存为延续原本档案的内容;false:资料储存为覆写和覆盖整个档案
	 */
	public boolean saveData(File file,String data,boolean mode){
		boolean res = false;
		if (!file.exists()) {
			//确认目录下的档案是否存在,决定是否建立该档案
			try {
				// If createNewFile returns false, res stays false and nothing is written; if it
				// throws, res is set true and the write below is still tried.
				res = file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				res = true;
			}
		} else {
			res = true;
		}
		
		if (res) {
			BufferedWriter writer = null;
			try {
				//IO保存档案
				writer = new BufferedWriter(new FileWriter(file, mode));
				writer.write(data);
				writer.flush();
				res = true;
				//end IO保存档案
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			} finally{//关闭IO
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return res;
	}
}
