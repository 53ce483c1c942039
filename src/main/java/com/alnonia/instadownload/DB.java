/*
 * Keeps track of downloaded media in two SQLite tables. The users table holds an id, a name and a
 * profile image URL. The entries table holds one row per media item, with its owner id, URLs,
 * caption, a downloaded flag and an ordering counter. addEntry replaces a user row and an entry
 * row, and fetches the profile picture into a per-user folder under SGI.getDirectory(). The
 * pending methods read and set the downloaded flag, while getUsers, getUser and getUserItems pair
 * rows with files on disk. Tables are created by startUp rather than onCreate, and each method
 * that opens the database closes it before returning.
 */
package com.alnonia.instadownload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DB extends SQLiteOpenHelper {
	static String DATABASE_NAME = "MadDBInsta";
	//Tablas
	public static int DATABASE_VERSION = 2;
	public static String TABLE_USERS = "users";
	public static String TABLE_ENTRIES= "entries";
	//Keys
	public static String KEY_ID = "id";
	public static String KEY_OWNERID = "ownerid";
	public static String KEY_ORDEN = "orden";
	public static String KEY_USERNAME = "username";
	public static String KEY_IMAGEURL = "imageurl";
	public static String KEY_VIDEOURL = "videourl";
	public static String KEY_BIGURL = "bigurl";
	public static String KEY_CAPTION = "caption";
	public static String KEY_DOWNLOADED = "downloaded";
	/**
	 * These flag values are stored in the downloaded column and also concatenated into schema
	 * defaults and where clauses, so they must stay numeric text.
	 */
	public static String KEY_YES = "1";
	public static String KEY_NO = "0";
	Context context;
	/**
	 * Base directory for per-user folders; getUsersWithPath overwrites it, and getUser and
	 * getUserItems reset it from SGI.getDirectory().
	 */
	private String path; 
	/**
	 * The directory is captured here; if it is empty at this point, getUsers fetches it again
	 * later.
	 */
	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		path = SGI.getDirectory();
		log("DB CREADA EN EL PATH "+path);
	}
	static void log(String msg){
		Utils.log(msg);
	}
	@Override 
	public void onCreate(SQLiteDatabase db) {
		// Las tablas se crean en startUp()
	}
	/**
	 * Plain CREATE TABLE makes execSQL throw if the tables already exist, so this must run once
	 * per new database.
	 */
	public void startUp(){
		SQLiteDatabase db = this.getWritableDatabase();
			String CREATE_TABLE  ="CREATE TABLE "+TABLE_USERS+" ( "+
					KEY_ID+" INTEGER  PRIMARY KEY,"+
					KEY_USERNAME+" VARCHAR(150),"+
					KEY_IMAGEURL+" VARCHAR(200) )";
			db.execSQL(CREATE_TABLE);
			CREATE_TABLE  = "CREATE TABLE "+TABLE_ENTRIES+" ( "+
					KEY_ID+" INTEGER  PRIMARY KEY,"+
					KEY_OWNERID+" INTEGER NOT NULL, "+
					KEY_CAPTION+" TEXT, "+
					KEY_IMAGEURL+" VARCHAR(200), "+
					KEY_VIDEOURL+" VARCHAR(200), "+
					KEY_BIGURL+" VARCHAR(200) NOT NULL, "+
					KEY_DOWNLOADED+" TINYINT(1) DEFAULT "+KEY_NO+", "+
					KEY_ORDEN+" INTEGER DEFAULT "+KEY_NO+")";
			db.execSQL(CREATE_TABLE);
			log("Base de datos creada");
			db.close();
	}
	/**
	 * multiid is the entry id, and multilink is stored as the entry's imageurl (the thumbnail
	 * URL), while imgurl is the user's profile picture URL.
	 */
	public void addEntry(String userid,String name,String imgurl,String bigurl,String caption,String multiid,String multilink,String videoUrl){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TABLE_USERS, new String[] {KEY_IMAGEURL},KEY_ID+"=?", new String[]{userid}, null, null, null);
		// Stays empty for an unknown user, so the URL comparison below always forces a profile
		// download for new users.
		String lasturlimg = "";
		if(c.moveToFirst()){
			lasturlimg = c.getString(0);
		}
		c.close();
		String newOrden = "0";
		// Takes the highest orden and adds one: with a maximum of 7 the new entry gets 8, and an
		// empty table gives 0.
		c = db.query(TABLE_ENTRIES, new String[] {KEY_ORDEN},null, null,null, null, KEY_ORDEN+" DESC", "1");
		if(c.moveToFirst()){
			newOrden = ""+(Integer.parseInt(c.getString(0))+1);
		}
		c.close();
		log("La nueva lastid es "+newOrden);
		// Deleting and then inserting acts as a replace, and it also drops the old profile URL
		// that was read above.
		db.delete(TABLE_USERS,KEY_ID+"=?",new String[]{userid});
		ContentValues row = new ContentValues();
			row.put(KEY_ID,userid);
			row.put(KEY_USERNAME,name);
			row.put(KEY_IMAGEURL,imgurl);
		db.insert(TABLE_USERS,null,row);
		// profile.jpg is only fetched again when the profile URL changed or a failed download left
		// no file. A user seen before keeps the file already on disk.
		if(!lasturlimg.equals(imgurl) || !new File(SGI.getDirectory()+"/"+userid,"profile.jpg").exists()){
			try {
			File SDCardRoot =  new File(SGI.getDirectory()); 
			File file = new File(SDCardRoot,"/"+userid);
			// Creates the user folder, a .nomedia marker that hides it from the Android media
			// scanner, and an empty profile.jpg that Utils.resourseToFile is handed along with the
			// URL.
			file.mkdirs();
			file = new File(SDCardRoot+"/"+userid,".nomedia");
			file.createNewFile();
			file = new File(SDCardRoot+"/"+userid,"profile.jpg");
			file.createNewFile();
			Utils.resourseToFile(file, imgurl);
			} catch (IOException e) {
				// A file error is only printed, and the entry row is still written below.
				e.printStackTrace();
			}
		}
		// The replaced entry is not given a downloaded value, so re-adding an item resets it to
		// pending and moves it to the top of the orden sequence.
		db.delete(TABLE_ENTRIES,KEY_ID+"=?",new String[]{String.valueOf(multiid)});
		ContentValues row2 = new ContentValues();
			row2.put(KEY_ID,multiid);
			row2.put(KEY_OWNERID,userid);
			row2.put(KEY_BIGURL,bigurl);
			row2.put(KEY_IMAGEURL,multilink);
			row2.put(KEY_VIDEOURL,videoUrl);
			row2.put(KEY_CAPTION,caption);
			row2.put(KEY_ORDEN,newOrden);
		db.insert(TABLE_ENTRIES, null, row2);
		log("Contenido multimedia agregado a la base de datos");
		db.close();
	}
	public void clearPendings(){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues valores = new ContentValues();
			valores.put(KEY_DOWNLOADED,KEY_YES);
		// Marks every pending entry as downloaded in one update.
		db.update(TABLE_ENTRIES, valores, KEY_DOWNLOADED+"="+KEY_NO, null);
		log("Links pendientes updateados a Downloadesd");
		db.close();
	}
	public void clearPending(String id){
		// The pending counts are logged before and after the update, and each getPendingUrls call
		// opens and closes its own connection.
		log("cant pendientes: "+getPendingUrls().size()+" intentando updatear "+id);
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues valores = new ContentValues();
			valores.put(KEY_DOWNLOADED,KEY_YES);
		// The logged number is the count of updated rows: 1 if the id exists, 0 otherwise.
		log("Links pendiente updateado "+db.update(TABLE_ENTRIES, valores, KEY_ID+"=?", new String[]{String.valueOf(id)}));
		db.close();
		log("cant pendientes: "+getPendingUrls().size());
	}
	public void dropEntry(String id){
		SQLiteDatabase db = this.getWritableDatabase();
		log("Links pendiente eliminado "+db.delete(TABLE_ENTRIES, KEY_ID+"=?", new String[]{String.valueOf(id)}));
		db.close();
	}
	public void dropNotDownloadedEntries(){
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes every entry still marked pending; entries already downloaded are kept.
		log("Links pendiente eliminado "+db.delete(TABLE_ENTRIES, KEY_DOWNLOADED+"="+KEY_NO, null));
		db.close();
	}
	public boolean checkPending() {
		SQLiteDatabase db = this.getWritableDatabase();
		int number = (int) DatabaseUtils.queryNumEntries(db, TABLE_ENTRIES, KEY_DOWNLOADED+"=?", new String[]{KEY_NO});
		db.close();
		// True when at least one entry has downloaded = 0.
		return number==0?false:true;
	}
	public ArrayList<String> getPendingUrls(){
		SQLiteDatabase db = this.getWritableDatabase();
		// No ORDER BY is given, so the order of the returned URLs is whatever SQLite yields.
		Cursor c = db.query(TABLE_ENTRIES,new String[]{KEY_BIGURL},KEY_DOWNLOADED+"=?",new String[]{KEY_NO},null,null,null);
			log("Existen "+c.getCount()+" registros pendientes");
		ArrayList<String> result= new ArrayList<String>();
		if (c.moveToFirst()) {
			do {
			  result.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return result;
	}
	public ArrayList<User> getUsers(){
		// An empty path, for example when the constructor ran before a directory was known, is
		// replaced with the current directory.
		if(path.equals("")){path = SGI.getDirectory();log("pidiendo users pero path vacio, se soluciono con="+path);}
		log("pidiendo a los usuarios______________ path="+path);
		ArrayList<User> returns =  new ArrayList<User>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor curser = db.query(TABLE_USERS, new String[]{KEY_ID,KEY_USERNAME}, null, null, null, null,KEY_USERNAME+" ASC");
		if(curser.moveToFirst()){
			// The combined gallery item is prepended only when at least one user row exists and
			// one of the two SGI activities is non-null, whose resources supply the bitmap.
			if((SGI.main != null) || (SGI.usrsActivity!=null)){
				User allusers = new User("0000FRANQUITO",context.getString(R.string.switch_galery));
				allusers.setHasFolder(true);
				if(SGI.main!=null){
					allusers.setBitmap(BitmapFactory.decodeResource(SGI.main.getResources(), R.drawable.colection));
				} else {
					allusers.setBitmap(BitmapFactory.decodeResource(SGI.usrsActivity.getResources(), R.drawable.colection));
				}
				returns.add(allusers);
			}
			do{
				String id = curser.getString(0);
				File profileFile = new File(path+"/"+id+"/profile.jpg");
				// A user is listed only if profile.jpg exists and the folder holds at least three
				// entries; a folder with just .nomedia and profile.jpg counts 2 and is skipped.
				if(profileFile!=null && profileFile.exists() && (new File(path+"/"+id)).listFiles().length>=3){  
					User u = new User(id,curser.getString(1));
						u.setHasFolder(true);
					    Bitmap bmp = BitmapFactory.decodeFile(profileFile.getAbsolutePath());
					    u.setBitmap(bmp);
					    returns.add(u);      
				}
			}while(curser.moveToNext());
		}
			curser.close();
			db.close();
		return returns;
	}
	public ArrayList<User> getUsersWithPath(String newpath){
		// The new path persists in the field for later getUsers calls until getUser or
		// getUserItems resets it.
		path = newpath;
		return getUsers();
	}
	public User getUser(String idSearch){
		path = SGI.getDirectory();
		User returnUser = null;
		// The special id gets a synthetic user without touching the database, using the
		// gallery_profile drawable instead of the colection drawable that getUsers uses.
		if(idSearch.equals("0000FRANQUITO")){
				returnUser = new User("0000FRANQUITO",context.getString(R.string.switch_galery));
				returnUser.setHasFolder(true);
				if(SGI.main!=null){
					returnUser.setBitmap(BitmapFactory.decodeResource(SGI.main.getResources(), R.drawable.gallery_profile));
				} else {
					returnUser.setBitmap(BitmapFactory.decodeResource(SGI.usrsActivity.getResources(), R.drawable.gallery_profile));
				}
		}else{
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor curser = db.query(TABLE_USERS, new String[]{KEY_ID,KEY_USERNAME},KEY_ID+"=?", new String[]{idSearch}, null, null, null);
			if(curser.moveToFirst()){
					String id = curser.getString(0);
					File profileFile = new File(path+"/"+id+"/profile.jpg");
					// Unlike getUsers, only profile.jpg is checked here; a row without it yields
					// null, the same as a missing row.
					if(profileFile.exists()){  
						User u = new User(id,curser.getString(1));
							u.setHasFolder(true);
						    Bitmap bmp = BitmapFactory.decodeFile(profileFile.getAbsolutePath());
						    u.setBitmap(bmp);
						    returnUser = u;
					}
			}else{
			returnUser = null;
			}
			curser.close();
			db.close();
		}
		return returnUser;
	}
	public void cleanUser(String id){
		// The special id has no rows, so nothing is deleted for it.
		if(id.equals("0000FRANQUITO")){
		} else {
			SQLiteDatabase db = this.getWritableDatabase();
			// Entries are removed before their owner, and files on disk are left in place.
			db.delete(TABLE_ENTRIES,KEY_OWNERID+"=?",new String[]{id});
			db.delete(TABLE_USERS,KEY_ID+"=?",new String[]{id});
			db.close();
		}
	}
	public boolean deleteEntry(String id,File foto,File video){
		boolean result=false;
		SQLiteDatabase db = this.getWritableDatabase();
			int r = db.delete(TABLE_ENTRIES,KEY_ID+"=?",new String[]{String.valueOf(id)});
		db.close();
		// Files are deleted only when a row was actually removed, and the result reports the row
		// deletion, not whether the file deletions succeeded.
		if(r==0){
			result = false;
		} else {
			if(foto!=null && foto.exists()){
				foto.delete();
			}
			if(video!=null && video.exists()){
				video.delete();
			}
			result = true;
		}
		return result;
	}
	public ArrayList<ItemDownload> getUserItems(String userid){
		path = SGI.getDirectory();
		ArrayList<ItemDownload> items = new ArrayList<ItemDownload>();
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor c;
			// The special id returns every entry, newest first by orden; a single user's entries
			// come back with no ORDER BY.
			if(userid.equals("0000FRANQUITO")){
		 c = db.query(TABLE_ENTRIES, new String[] {KEY_ID,KEY_OWNERID,KEY_CAPTION,KEY_IMAGEURL,KEY_VIDEOURL,KEY_BIGURL},null,null,null,null,KEY_ORDEN+" DESC");
			} else {
				 c = db.query(TABLE_ENTRIES, new String[] {KEY_ID,KEY_OWNERID,KEY_CAPTION,KEY_IMAGEURL,KEY_VIDEOURL,KEY_BIGURL},KEY_OWNERID+"=?",new String[]{userid},null,null,null);
			}
			if (c.moveToFirst()) {
				do {
					ItemDownload dat = new ItemDownload(); 
					dat.setId(c.getString(0));
					String ownerid = c.getString(1);
					dat.setOwnerid(ownerid);
					// The owner's name is fetched with a separate query for each entry, and stays
					// unset if the user row is gone.
					Cursor userCursor = db.query(TABLE_USERS, new String[] {KEY_USERNAME},KEY_ID+"=?", new String[]{ownerid}, null, null, null);
					if(userCursor.moveToFirst()){
						dat.setOwnerNick(userCursor.getString(0));
					}
					userCursor.close();
					dat.setDescription(c.getString(2));
					dat.setThumbnailUrl(c.getString(3));
					dat.setVideourl(c.getString(4));
					dat.setBigUrl(c.getString(5));
					// An empty video URL means a photo, which needs path/owner/id.jpg. A video
					// needs both .jpg and .mp4; for example, entry 42 of user 7 needs 7/42.jpg and
					// 7/42.mp4. Entries whose files are missing are left out.
					if(dat.getVideourl().equals("")){
						File imagen = new File(path+"/"+ownerid+"/"+dat.getId()+".jpg");
						if(imagen.exists()){
							dat.setThumbnail(imagen);
							items.add(dat);
						}
					} else {
						File imagen = new File(path+"/"+ownerid+"/"+dat.getId()+".jpg");
						File video = new File(path+"/"+ownerid+"/"+dat.getId()+".mp4");
						if(imagen.exists() && video.exists()){
							dat.setVideo(video);
							dat.setThumbnail(imagen);
							dat.setPhoto(false);
							items.add(dat);
						}
					}
				} while (c.moveToNext());
				    log("se encontro "+items.size()+" entradas del usuario");
			} else {
				log("no matches");
			}
			c.close();
			db.close();
		return items;
	}
	public ArrayList<ItemDownload> getPendingItems(){
		ArrayList<ItemDownload> items = new ArrayList<ItemDownload>();
		SQLiteDatabase db = this.getWritableDatabase();

		// Unlike getUserItems, pending items are returned without checking for files on disk.
		Cursor c = db.query(TABLE_ENTRIES, new String[] {KEY_ID,KEY_OWNERID,KEY_CAPTION,KEY_IMAGEURL,KEY_VIDEOURL,KEY_BIGURL},KEY_DOWNLOADED+"=?",new String[]{KEY_NO},null,null,null);
		if (c.moveToFirst()) {
			do {
				ItemDownload dat = new ItemDownload(); 
				dat.setId(c.getString(0));
				String ownerid = c.getString(1);
				dat.setOwnerid(ownerid);
				Cursor userCursor = db.query(TABLE_USERS, new String[] {KEY_USERNAME},KEY_ID+"=?", new String[]{ownerid}, null, null, null);
				if(userCursor.moveToFirst()){
					dat.setOwnerNick(userCursor.getString(0));
				}
				userCursor.close();
				dat.setDescription(c.getString(2));
				dat.setThumbnailUrl(c.getString(3));
				dat.setVideourl(c.getString(4));
				dat.setBigUrl(c.getString(5));
				items.add(dat);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		if(items.size()>4){ 
			ItemDownload dat = new ItemDownload(); 
						dat.setOwnerid("");
						dat.setOwnerNick("");
						dat.setThumbnailUrl("");
		}
		return items;
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String UPGRADE = "";
		// A version 1 database gains the orden column, and existing rows receive the default 0.
		if(oldVersion==1){
			UPGRADE = "ALTER TABLE "+TABLE_ENTRIES +" ADD COLUMN "+KEY_ORDEN+" INTEGER DEFAULT "+KEY_NO;
		}
		log("Base de datos actualizada a version "+DATABASE_VERSION);
		db.execSQL(UPGRADE);
	}

}
