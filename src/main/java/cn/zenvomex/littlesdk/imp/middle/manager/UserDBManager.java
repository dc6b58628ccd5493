/*
 * Holds one lazily created instance reached through getInstance, with a private constructor.
 * checkDBFileExist makes sure an "sjuser" folder and an empty "game.db" file exist under external
 * storage, ignores creation failures, and returns true.
 */
package cn.zenvomex.littlesdk.imp.middle.manager;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class UserDBManager {
	
	private SQLiteDatabase dbDatabase;
	
	public static UserDBManager userDBManager;
	
	public static UserDBManager getInstance() {
		if(userDBManager == null) {
			userDBManager = new UserDBManager();
		}
		return userDBManager;
	}
	
	private UserDBManager() {
		
		Environment.getExternalStorageDirectory().getAbsolutePath();
		
	}
	
	public void updateUserInfo() {
	}
	
	public void addUserInfo() {
		
	}
	
	public void searchUserInfo() {
		
	}
	
	public void deleteUserInfo() {
		
	}
	
	private boolean checkDBFileExist() {
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sjuser";
		File dbp = new File(path);
		
		File dbf = new File(path + "/" + "game.db");
		
		// The folder is created first because createNewFile cannot create a file inside a missing
		// folder.
		if(!dbp.exists()) {
			dbp.mkdir();
		}
		
		if(!dbf.exists()) {
			try {
				dbf.createNewFile();
			} catch (IOException e) {
			}
		}
		
		return true;
	}
}
