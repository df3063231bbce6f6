package com.cysavio.nativedata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.unity3d.player.UnityPlayer;

/**
 * SQLiteDataBase操作
 * 
 *
 */
public class SQLiteOpt {

	/**
	 * 建立或开启SQLite资料库
	 * @param	path -> 资料库名称(不含.db)
	 * @return	SQLiteDatabase
	 */
	public static SQLiteDatabase createOrOpenDatabase(String path){
		// Needs UnityPlayer.currentActivity to be set; ".db" is appended, so "game" opens game.db
		// private to the app.
		return UnityPlayer.currentActivity.openOrCreateDatabase(path + ".db",Context.MODE_PRIVATE, null);
	}
	
	/**
	 * 建立资料表
	 * @param txt -> SQL指令语法
	 * @return true/false ->成功或失败
	 */
	public static boolean createTable(SQLiteDatabase base, String txt){
		boolean res = false;
		try{
			base.execSQL(txt);
			res = true;
		}catch(Exception e){
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * 建立或更换现有的资料表
	 * @param txtTableName -> 资料表名称
	 * @param txt -> SQL指令语法
	 * @return true/false ->成功或失败
	 */
	public static boolean createOrReplaceTable(SQLiteDatabase base, String txtTableName, String txt){
		boolean res = false;
		try{
			// Drops any existing table and its rows before running txt; the name is put into the
			// SQL unquoted. If txt then fails, the old table is already gone.
			base.execSQL("DROP TABLE IF EXISTS " + txtTableName);
			base.execSQL(txt);
			res = true;
		}catch(Exception e){
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * 新增单一笔资料
	 * @param txtTableName	->TableName
	 * @param values	->ContentValues
	 * @return rowNum  ->新增资料的列ID,失败时为-1
	 */
	public static long insert(SQLiteDatabase base,String txtTableName,ContentValues values){
		long rowNum = -1;
		try{
			// -1 covers both a failed insert reported by SQLite and a caught exception.
			rowNum = base.insert(txtTableName, null, values);
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowNum;
	}
	
	/**
	 * 更新资料
	 * @param txtTableName	->TableName
	 * @param values	->ContentValues
	 * @param whereClause	->Where指令
	 * @param whereValue	->Where指令内容，多条件需为Array
	 * @return rowNum  ->更新资料的笔数
	 */
	public static int update(SQLiteDatabase base,String txtTableName,ContentValues values,String whereClause,String[] whereValue){
		// A failure also returns 0, the same as matching no rows.
		int rowNum = 0;
		try{
			rowNum = base.update(txtTableName, values, whereClause,whereValue);
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowNum;
	}
	
	/**
	 * 删除资料
	 * @param txtTableName	->TableName
	 * @param whereClause	->Where指令
	 * @param whereValue	->Where指令内容，多条件需为Array
	 * @return rowNum  ->删除资料的笔数
	 */
	public static int delete(SQLiteDatabase base,String txtTableName,String whereClause,String[] whereValue){
		int rowNum = 0;
		try{
			// A null whereClause deletes every row; failures return 0.
			rowNum = base.delete(txtTableName,whereClause,whereValue);
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowNum;
	}
	
	/**
	 * 关闭数据库
	 */
	public static void close(SQLiteDatabase base){
		try{
			base.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询结果
	 * @return Cursor  ->查询结果
	 */
	public static Cursor query(SQLiteDatabase base,String txt,String[] value){
		// Null on a bad query; otherwise the caller owns the cursor and must close it.
		Cursor res = null;
		try{
			res = base.rawQuery(txt, value);
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
}
