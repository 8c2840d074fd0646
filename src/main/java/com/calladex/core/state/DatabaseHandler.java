/*
 * Stores the game's state in a local SQLite database through one shared writable connection, which
 * is opened when the singleton is first requested. Each case row links by uuid to a case list
 * entry, challenges link to a case by id, and ghosts, evidence and soundpads each link one-to-one
 * to a challenge, with a soundpad's sounds below it. Triggers delete child rows when a parent row
 * goes, so removing a list entry removes its whole tree. Each save method tries an insert first
 * and, when the insert throws, updates instead; after a successful insert it writes the new row id
 * back into the object, so the next save takes the update path. Challenges are rebuilt by
 * reflection from a stored class name, and any extra fields a subclass stores are kept as text
 * columns added to the challenges table.
 */
package com.calladex.core.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.ghml.parser.SoundPadStub;
import com.calladex.core.game.logic.Case;
import com.calladex.core.game.logic.Challenge;
import com.calladex.core.game.logic.Challenge.ChallengeBundle;
import com.calladex.core.game.logic.Encounter;
import com.calladex.core.game.logic.Evidence;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.game.logic.audio.SoundPad;
import com.calladex.core.state.CaseInfo.CaseCategory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

/**
 * Get the one instance through getDatabaseHandler; the private constructor keeps other code from
 * opening a second connection.
 */
public class DatabaseHandler extends SQLiteOpenHelper
{
	private static final String dbname = "gamestate";
	/**
	 * Raising this number makes the platform call onUpgrade with the old number on the next open,
	 * so each schema change needs both its column in onCreate and an onUpgrade step guarded by the
	 * previous version.
	 */
	private static final int dbversion = 10;
	/**
	 * The one connection every method uses; it is opened in the constructor and stays open until
	 * release.
	 */
	private SQLiteDatabase db;
	
	private static DatabaseHandler instance;
	
	//Caselist Table - list of Cases Loaded
	private static final String caseListTable = "caselist";
	/**
	 * Used as the key column name "id" of both the case list and the cases table; the two ids are
	 * separate sequences, and only the uuid ties a case to its list entry.
	 */
	private static final String cId = "id";
	private static final String clUUId = "uuid";
	private static final String clName = "name";
	private static final String clLocationName = "location_name";
	private static final String clAuthor = "author";
	private static final String clCategory = "category";
	private static final String clDescription = "description";
	private static final String clCompletion = "completion";
	private static final String clResPackName = "resource_pack";
	private static final String clLatitude = "latitude";
	private static final String clLongitude = "longitude";
	private static final String clIcon = "icon";
	private static final String clPEGI = "pegi";
	private static final String clPEGIDescription = "pegi_description";
	private static final String clCompletePercent = "complete_percent";
	/**
	 * Filled only when the entry has a random location; rows saved without one keep the default of
	 * 0.
	 */
	private static final String clRandomLatitude = "random_latitude";
	private static final String clRandomLongitude = "random_longitude";
	private static final String clRandomAddress = "random_address";
	
	//Cases Table - created cases with UUIDs and completion status
	private static final String casesTable = "cases";
	/**
	 * Holds the same uuid string as the list entry's uuid column, which the case list delete
	 * trigger matches on.
	 */
	private static final String cUUId = "uuid";
	private static final String cState = "state";
	private static final String cCompletionMessage = "completion";
	private static final String cSaveUUID = "save_uuid";
	
	//Challenges Table - all challenges for each case, with classname to instantiate from
	private static final String challengesTable = "challenges";
	private static final String chId = "id";
	private static final String chCaseId = "case_id";
	private static final String chEventType = "event_type";
	private static final String chPreviousId = "previous_challenge_id";
	private static final String chActive = "active";
	private static final String chCompleted = "completed";
	/**
	 * Fully qualified name of the Challenge subclass, which loadChallenge loads back; extra
	 * columns that subclasses store are added to this table later by saveChallenge.
	 */
	private static final String chClassName = "class_name";
	
	//Evidence Table - images for each challenge and their sync status
	private static final String evidenceTable = "evidence";
	private static final String eId = "id";
	/**
	 * UNIQUE in the schema, so each challenge has at most one evidence row, which checkForEvidence
	 * relies on.
	 */
	private static final String eChallengeId = "challenge_id";
	private static final String eSyncState = "sync_state";
	private static final String eLatitude = "latitude";
	private static final String eLongitude = "longitude";
	private static final String eDatetime = "datetime";
	private static final String eImage = "image_name";
	
	/**
	 * Ghost rows, at most one per challenge, holding position, ranges, orientation and overlay
	 * media paths.
	 */
	private static final String ghostsTable = "ghosts";
	private static final String gId = "id";
	private static final String gChallengeId = "challenge_id";
	private static final String gLatitude = "latitude";
	private static final String gLongitude = "longitude";
	private static final String gProximityRange = "proximity_range";
	private static final String gVisibilityRange = "visibility_range";
	private static final String gBearing = "bearing";
	private static final String gAngle = "angle";
	private static final String gVideoOverlay = "video_overlay";
	private static final String gVideoOverlayEffect = "video_overlay_effect";
	private static final String gPhotoOverlay = "photo_overlay";
	private static final String gCasebookVideo = "casebook_video";
	
	//Soundpads and Sound Table - one soundpad per encounter entry, which may have more than one sound to play
	private static final String soundpadsTable = "soundpads";
	private static final String spId = "id";
	private static final String spChallengeId = "challenge_id";
	private static final String spInterval = "interval";
	private static final String spHotCold = "hotcold";
	private static final String spCrossfade = "crossfade";
	private static final String spCrossfadeDuration = "crossfade_duration";
	private static final String spRange = "soundpad_range";
	private static final String soundsTable = "sounds";
	private static final String sId = "id";
	private static final String sSoundpadId = "soundpad_id";
	private static final String sSRef = "sound_ref";
	
	private DatabaseHandler(Context context)
	{
		super(context, dbname, null, dbversion);
		
		// Opening here makes the platform run onCreate or onUpgrade during the first
		// getDatabaseHandler call, on whichever thread makes that call.
		db = getWritableDatabase();
	}
	
	/**
	 * Synchronized so that two threads asking at once still build a single instance; it uses the
	 * application context, so the handler outlives any activity.
	 */
	public static synchronized DatabaseHandler getDatabaseHandler()
	{
		if(instance == null)
			instance = new DatabaseHandler(CallaDexApplication.getApplication());
		
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			// Every statement uses IF NOT EXISTS, so onUpgrade can call this method again
			// afterwards and create only the tables, indexes and triggers that are still missing.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + caseListTable + " (" +
					cId + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					clUUId + " TEXT UNIQUE NOT NULL, " +
					clName + " TEXT NOT NULL, " +
					clLocationName + " TEXT NOT NULL, " +
					clAuthor + " TEXT NOT NULL, " +
					clCategory + " TEXT NOT NULL, " +
					clDescription + " TEXT NOT NULL, " +
					clCompletion + " TEXT NOT NULL, " +
					clResPackName + " TEXT NOT NULL, " +
					clLatitude + " REAL DEFAULT(0), " +
					clLongitude + " REAL DEFAULT(0), " +
					clIcon + " TEXT, " +
					clPEGI + " TEXT NOT NULL, " +
					clPEGIDescription + " TEXT NOT NULL," +
					clCompletePercent + " INTEGER NOT NULL DEFAULT(0)," +
					clRandomLatitude + " REAL DEFAULT(0)," +
					clRandomLongitude + " REAL DEFAULT(0)," +
					clRandomAddress + " TEXT" +
					");");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + cId + " ON " + caseListTable + " (" + cId + " ASC);");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + clUUId + " ON " + caseListTable + " (" + clUUId + " ASC);");
			// Deleting a list entry removes its case row by uuid, which in turn fires the cases
			// trigger; together the triggers cascade from a list entry down to its sounds.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS " + caseListTable + "delete_case_via_caselist AFTER DELETE ON " + caseListTable + " BEGIN " +
						"DELETE FROM " + casesTable + " WHERE " + cUUId + "=old." + cUUId + "; " +
						"END;");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + casesTable + " (" +
					cId + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					cUUId + " TEXT UNIQUE NOT NULL, " +
					cState + " INTEGER NOT NULL DEFAULT(0), " +
					cCompletionMessage + " TEXT NOT NULL, " +
					cSaveUUID + " TEXT" +
					");");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + cId + " ON " + casesTable + " (" + cId + " ASC);");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + cUUId + " ON " + casesTable + " (" + cUUId + " ASC);");
			// This trigger matches challenges on the case's integer id, not on its uuid.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS " + casesTable + "delete_case AFTER DELETE ON " + casesTable + " BEGIN " +
						"DELETE FROM " + challengesTable + " WHERE " + chCaseId + "=old." + cId + "; " +
						"END;");
			
			// previous_challenge_id is NOT NULL, so a challenge with no predecessor must still
			// store some integer there.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + challengesTable + " (" +
						chId + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
						chCaseId + " INTEGER NOT NULL REFERENCES " + casesTable + " (" + cId + "), " +
						chEventType + " INTEGER NOT NULL, " +
						chPreviousId + " INTEGER NOT NULL REFERENCES " + challengesTable + " (" + chId + "), " +
						chActive + " INTEGER NOT NULL DEFAULT(0), " +
						chCompleted + " INTEGER NOT NULL DEFAULT(0), " +
						chClassName + " TEXT NOT NULL" +
						");");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + chId + " ON " + challengesTable + " (" + chId + " ASC);");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + chCaseId + " ON " + challengesTable + " (" + chCaseId + " ASC);");
			// A single challenge delete clears its ghost, evidence and soundpad rows; the soundpad
			// delete then fires the soundpad trigger, which clears that pad's sounds.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS " + challengesTable + "delete_challenge AFTER DELETE ON " + challengesTable + " BEGIN " +
						"DELETE FROM " + ghostsTable + " WHERE " + gChallengeId + "=old." + chId + "; " +
						"DELETE FROM " + evidenceTable + " WHERE " + eChallengeId + "=old." + chId + "; " +
						"DELETE FROM " + soundpadsTable + " WHERE " + spChallengeId + "=old." + chId + "; " +
						"END;");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + evidenceTable + " (" +
					eId + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					eChallengeId + " INTEGER UNIQUE NOT NULL REFERENCES " + challengesTable + " (" + chId + "), " +
					eSyncState + " INTEGER DEFAULT(0), " +
					eLatitude + " REAL DEFAULT(0), " +
					eLongitude + " REAL DEFAULT(0), " +
					eDatetime + " TEXT DEFAULT(NULL), " +
					eImage + " TEXT DEFAULT(NULL)" +
					");");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + eChallengeId + " ON " + evidenceTable + " (" + eChallengeId + " ASC);");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + eId + " ON " + evidenceTable + " (" + eId + " ASC);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + ghostsTable + " (" +
					gId + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					gChallengeId + " INTEGER UNIQUE NOT NULL REFERENCES " + challengesTable + " (" + chId + "), " +
					gLatitude + " REAL DEFAULT(0), " +
					gLongitude + " REAL DEFAULT(0), " +
					gProximityRange + " INTEGER DEFAULT(0), " +
					gVisibilityRange + " INTEGER DEFAULT(0), " +
					gBearing + " INTEGER DEFAULT(0), " +
					gAngle + " INTEGER DEFAULT(0), " +
					gVideoOverlay + " TEXT NOT NULL, " +
					gPhotoOverlay + " TEXT NOT NULL, " +
					gVideoOverlayEffect + " TEXT, " +
					gCasebookVideo + " TEXT" +
					");");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + gChallengeId + " ON " + ghostsTable + " (" + gChallengeId + " ASC);");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + gId + " ON " + ghostsTable + " (" + gId + " ASC);");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + soundpadsTable + " (" +
					spId + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					spChallengeId + " INTEGER UNIQUE NOT NULL REFERENCES " + challengesTable + "(" + chId + "), " +
					spInterval + " INTEGER NOT NULL, " +
					spHotCold + " INTEGER NOT NULL DEFAULT(0), " +
					spCrossfade + " INTEGER NOT NULL DEFAULT(0), " +
					spCrossfadeDuration + " INTEGER NOT NULL, " +
					spRange + " INTEGER NOT NULL" +
					");");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + spChallengeId + " ON " + soundpadsTable + " (" + spChallengeId + " ASC);");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + spId + " ON " + soundpadsTable + " (" + spId + " ASC);");
			db.execSQL("CREATE TRIGGER IF NOT EXISTS " + soundpadsTable + "delete_sounds AFTER DELETE ON " + soundpadsTable + " BEGIN " +
						"DELETE FROM " + soundsTable + " WHERE " + sSoundpadId + "=old." + spId + "; " +
						"END;");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + soundsTable + " (" +
					sId + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
					sSoundpadId + " INTEGER NOT NULL REFERENCES " + soundpadsTable + "(" + spId + "), " +
					sSRef + " TEXT NOT NULL" +
					")");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + sId + " ON " + soundsTable + " (" + sId + " ASC);");
			db.execSQL("CREATE INDEX IF NOT EXISTS " + sSoundpadId + " ON " + soundsTable + " (" + sSoundpadId + " ASC);");
		}
		
		catch(SQLException e)
		{
			// The exception is printed and not rethrown, so a failing statement skips the
			// statements after it while the database still opens.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(newVersion > oldVersion)
		{
			// The steps are separate ifs, not else-if: a database at version 3 opening at 10 runs
			// steps 4 through 10 in order, each raising the schema by one version.
			if(oldVersion < 2)
			{
				// SQLite refuses to add a NOT NULL column without a default, so existing rows get
				// an empty string here.
				db.execSQL("ALTER TABLE " + caseListTable + " ADD COLUMN " + clLocationName + " TEXT NOT NULL DEFAULT \"\"");
			}
			
			if(oldVersion < 3)
			{
				// Existing list entries are given "pirates" as their resource pack.
				db.execSQL("ALTER TABLE " + caseListTable + " ADD COLUMN " + clResPackName + " TEXT NOT NULL DEFAULT \"pirates\"");
				
				// Rewrites every stored challenge class name by putting a dot before the first
				// "logic" in it. For example, "com.a.gamelogic.Hunt" becomes
				// "com.a.game.logic.Hunt", so the stored name matches the package that
				// loadChallenge looks up.
				Cursor dbResult = db.query(challengesTable, null, null, null, null, null, null);
				dbResult.moveToFirst();
				
				while(!dbResult.isAfterLast())
				{
					int rid = dbResult.getInt(dbResult.getColumnIndex(chId));
					
					String className = dbResult.getString(dbResult.getColumnIndex(chClassName));
					int separate = className.indexOf("logic");
					className = className.substring(0, separate) + "." + className.substring(separate);
					
					ContentValues cv = new ContentValues();
					cv.put(chClassName, className);
				
					db.update(challengesTable, cv, chId + " = " + rid, null);
					dbResult.moveToNext();
				}
				
				dbResult.close();
			}
			
			if(oldVersion < 4)
			{
				db.execSQL("ALTER TABLE " + ghostsTable + " ADD COLUMN " + gBearing + " INTEGER DEFAULT(0)");
			}
			
			if(oldVersion < 5)
			{
				db.execSQL("ALTER TABLE " + ghostsTable + " ADD COLUMN " + gAngle + " INTEGER DEFAULT(0)");
			}
			
			if(oldVersion < 6)
			{
				db.execSQL("ALTER TABLE " + casesTable + " ADD COLUMN " + cSaveUUID + " TEXT");
			}
			
			if(oldVersion < 7)
			{
				db.execSQL("ALTER TABLE " + caseListTable + " ADD COLUMN " + clRandomLatitude + " REAL DEFAULT(0)");
				db.execSQL("ALTER TABLE " + caseListTable + " ADD COLUMN " + clRandomLongitude + " REAL DEFAULT(0)");
				db.execSQL("ALTER TABLE " + caseListTable + " ADD COLUMN " + clRandomAddress+ " TEXT");
			}
			
			if(oldVersion < 8)
			{
				db.execSQL("ALTER TABLE " + ghostsTable + " ADD COLUMN " + gCasebookVideo + " TEXT");
			}
			
			if(oldVersion < 9)
			{
				db.execSQL("ALTER TABLE " + soundpadsTable + " ADD COLUMN " + spHotCold + " INTEGER NOT NULL DEFAULT(0)");
				db.execSQL("ALTER TABLE " + soundpadsTable + " ADD COLUMN " + spCrossfade + " INTEGER NOT NULL DEFAULT(0)");
				// Added with DEFAULT(0) here, although onCreate gives this column no default,
				// because existing rows need a value for the NOT NULL column.
				db.execSQL("ALTER TABLE " + soundpadsTable + " ADD COLUMN " + spCrossfadeDuration + " INTEGER NOT NULL DEFAULT(0)");
			}
			
			if(oldVersion < 10)
			{
				db.execSQL("ALTER TABLE " + ghostsTable + " ADD COLUMN " + gVideoOverlayEffect + " TEXT");
			}
		}
		
		// Runs after the column steps so that any table onCreate defines that the old version
		// lacked is created as well.
		onCreate(db);
	}
	
	public void clearDB()
	{
		// Deleting the list rows fires the cascade triggers first; the later deletes then clear
		// any rows no trigger reached, such as cases without a list entry.
		db.delete(caseListTable, null, null);
		db.delete(casesTable, null, null);
		db.delete(challengesTable, null, null);
		db.delete(evidenceTable, null, null);
		db.delete(ghostsTable, null, null);
		db.delete(soundpadsTable, null, null);
		db.delete(soundsTable, null, null);
	}
	
	/**
	 * Waits until no other thread holds a transaction, as beginTransaction does, then ends every
	 * transaction the calling thread holds, rolling back those not yet ended, and closes the
	 * shared connection. The singleton keeps pointing at the closed database afterwards.
	 */
	public void release()
	{
		db.beginTransaction();
		
		while(db.inTransaction())
			db.endTransaction();
		
		db.close();
	}
	
	/**
	 * Transactions nest on the shared connection; each call here must be matched by exactly one
	 * endTransaction or cancelTransaction on the same thread.
	 */
	public void beginTransaction()
	{
		db.beginTransaction();
	}
	
	public void endTransaction()
	{
		// Marks this level successful and ends it; changes are committed only when the outermost
		// level ends and no inner level was cancelled.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void cancelTransaction()
	{
		// Ends this level without marking it successful, so on Android the whole outermost
		// transaction rolls back when it ends, even if the outer level then calls endTransaction.
		db.endTransaction();
	}
	
	/**
	 * Merges every stored list entry into the map by category: an entry already in the list with
	 * the same uuid is removed, and the stored one is appended, so database entries replace
	 * in-memory ones and end up at the tail. The map must already hold a list for each category a
	 * row can have.
	 */
	public void loadCaseList(Context loader, HashMap<String, LinkedList<CaseInfo>> list)
	{
		Cursor dbResult = db.query(caseListTable, null, null, null, null, null, null);
		dbResult.moveToFirst();
		
		while(!dbResult.isAfterLast())
		{
			CaseInfo ci = loadListCase(dbResult);
			UUID uuid = ci.getUUID();
			
			// Only the first match is removed; if a list holds the same uuid twice, the second
			// copy stays.
			for(Iterator<CaseInfo> i = list.get(ci.getCategory()).iterator(); i.hasNext();)
				if(uuid.equals(i.next().getUUID()))
				{
					i.remove();
					break;
				}
			
			list.get(ci.getCategory()).add(ci);
			dbResult.moveToNext();
		}
		
		dbResult.close();
	}
	
	public CaseInfo loadListCase(UUID uuid)
	{
		CaseInfo ci = null;
		// The uuid is written in double quotes, which SQLite reads as a string literal because no
		// column has that name, so the match is on the uuid text; the other uuid lookups work the
		// same way.
		Cursor dbResult = db.query(caseListTable, null, clUUId + "=\"" + uuid.toString() + "\"", null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
			ci = loadListCase(dbResult);
		
		dbResult.close();
		return ci;
	}
	
	/**
	 * Reads the row the cursor is currently on without moving the cursor, so positioning and
	 * closing stay with the caller.
	 */
	public CaseInfo loadListCase(Cursor dbResult)
	{
		Location l = new Location("");
		l.setLatitude(dbResult.getDouble(dbResult.getColumnIndex(clLatitude)));
		l.setLongitude(dbResult.getDouble(dbResult.getColumnIndex(clLongitude)));
		
		String cat = dbResult.getString(dbResult.getColumnIndex(clCategory));
		// Any category text other than Featured, Owned or Invited, including Universal itself,
		// maps to Universal.
		CaseCategory category = CaseCategory.Universal;
		
		if(cat.equals(CaseCategory.Featured.name()))
			category = CaseCategory.Featured;
		
		else if(cat.equals(CaseCategory.Owned.name()))
			category = CaseCategory.Owned;
		
		else if(cat.equals(CaseCategory.Invited.name()))
			category = CaseCategory.Invited;
		
		CaseInfo ci = new CaseInfo(UUID.fromString(dbResult.getString(dbResult.getColumnIndex(clUUId))),
						dbResult.getString(dbResult.getColumnIndex(clName)),
						dbResult.getString(dbResult.getColumnIndex(clLocationName)),
						dbResult.getString(dbResult.getColumnIndex(clAuthor)),
						category,
						dbResult.getString(dbResult.getColumnIndex(clDescription)),
						dbResult.getString(dbResult.getColumnIndex(clCompletion)),
						dbResult.getString(dbResult.getColumnIndex(clResPackName)),
						l,
						dbResult.getString(dbResult.getColumnIndex(clIcon)),
						dbResult.getString(dbResult.getColumnIndex(clPEGI)),
						dbResult.getString(dbResult.getColumnIndex(clPEGIDescription)),
						dbResult.getInt(dbResult.getColumnIndex(clCompletePercent)));
			
		// Storing the row id lets a later saveListCase of this entry send that id with its insert.
		ci.setdbId(dbResult.getInt(dbResult.getColumnIndex(cId)));
		
		l = new Location("");
		l.setLatitude(dbResult.getDouble(dbResult.getColumnIndex(clRandomLatitude)));
		l.setLongitude(dbResult.getDouble(dbResult.getColumnIndex(clRandomLongitude)));
		ci.setRandomLocationInfo(dbResult.getString(dbResult.getColumnIndex(clRandomAddress)), l);
		
		return ci;
	} 
			
	public int saveListCase(CaseInfo ci)
	{
		ContentValues cv = new ContentValues();
		// -1 marks an entry with no row yet; in that case no id is sent and SQLite assigns one.
		int rid = ci.getdbId();
			
		if(rid != -1)
			cv.put(cId, rid);
		
		cv.put(clUUId, ci.getUUID().toString());
		cv.put(clName, ci.getName());
		cv.put(clLocationName, ci.getLocationName());
		cv.put(clAuthor, ci.getAuthor());
		cv.put(clCategory, ci.getCategory());
		cv.put(clDescription, ci.getDescription());
		cv.put(clCompletion, ci.getCompletion());
		cv.put(clResPackName, ci.getResourcePack());
		Location l = ci.getLocation();
		cv.put(clLatitude, l.getLatitude());
		cv.put(clLongitude, l.getLongitude());
		cv.put(clIcon, ci.getIcon());
		cv.put(clPEGI, ci.getPEGI());
		cv.put(clPEGIDescription, ci.getPEGIDescription());
		cv.put(clCompletePercent, ci.getCompletePercent());
		
		// When there is no random location, the coordinates are left out: an insert then takes the
		// 0 defaults, and an update keeps the stored values.
		l = ci.getRandomLocation();
		if(l != null)
		{
			cv.put(clRandomLatitude, l.getLatitude());
			cv.put(clRandomLongitude, l.getLongitude());
		}
		
		cv.put(clRandomAddress, ci.getRandomLocationAddress());
		
		// If the insert fails for any reason, including a duplicate id or uuid, this falls back to
		// an update matched on the uuid, so an entry built without a row id still updates its row.
		// On a successful insert the new row id is written back, so the next save takes the update
		// path.
		try
		{
			rid = (int)db.insertOrThrow(caseListTable, null, cv);
			ci.setdbId(rid);
		}
			
		//Update if the record already exists
		catch(SQLException e)
		{
			db.update(caseListTable, cv, clUUId + " = ?", new String[] {ci.getUUID().toString()});
		}
			
		// On the update path this is the id the entry already had, which is -1 if it had none.
		return rid;
	}
	
	public void deleteListCase(UUID uuid, boolean removeResources)
	{
		// The case list trigger then removes the matching case and everything below it.
		db.delete(caseListTable, clUUId + "=\"" + uuid.toString() + "\"", null);
		
		if(removeResources)
			CaseResourcesStorage.getResources().deleteCase(uuid);
	}
		
	public boolean hasListCases()
	{
		boolean result = false;
		
		Cursor dbResult = db.query(caseListTable, null, null, null, null, null, null);
		dbResult.moveToFirst();
			
		if(!dbResult.isAfterLast())
			result = true; 
			
		dbResult.close();
		return result;
	}
	
	public boolean hasListCaseUUID(UUID uuid)
	{
		boolean result = false;
		
		Cursor dbResult = db.query(caseListTable, null, clUUId + "=\"" + uuid.toString() + "\"", null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
			result = true;
		
		dbResult.close();
		return result;
	}

	/**
	 * Looks up the row id by uuid first; when no entry has that uuid, nothing is written.
	 */
	public void updateCompletionPercent(UUID uuid,int completePercent)
	{
		int rid = -1;
		Cursor dbResult = db.query(caseListTable, null, clUUId + "=\"" + uuid.toString() + "\"", null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
			rid = dbResult.getInt(dbResult.getColumnIndex(cId));
		
		dbResult.close();
		
		if(rid != -1)
		{
			ContentValues cv = new ContentValues();
			cv.put(clCompletePercent, completePercent);
			db.update(caseListTable, cv, cId + " = " + rid, null);
		}
	}
	
	/**
	 * Reads the completion text from the case list, not from the completion column of the cases
	 * table.
	 */
	public String getCompletionMessage(UUID uuid)
	{
		String result = null;
		Cursor dbResult = db.query(caseListTable, null, clUUId + "=\"" + uuid.toString() + "\"", null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
			result = dbResult.getString(dbResult.getColumnIndex(clCompletion));
		
		dbResult.close();
		return result;
	}
	
	public String getResourcePack(UUID uuid)
	{
		String result = null;
		Cursor dbResult = db.query(caseListTable, null, clUUId + "=\"" + uuid.toString() + "\"", null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
			result = dbResult.getString(dbResult.getColumnIndex(clResPackName));
		
		dbResult.close();
		return result;
	}
	
	public String getName(UUID uuid)
	{
		String result = null;
		Cursor dbResult = db.query(caseListTable, null, clUUId + "=\"" + uuid.toString() + "\"", null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
			result = dbResult.getString(dbResult.getColumnIndex(clName));
		
		dbResult.close();
		return result;
	}
	
	//Cases Table
	public boolean loadCase(Case c)
	{
		// Loads the case row that matches c's uuid into c, then loads its challenges, all inside
		// one transaction; returns false and leaves c untouched when no row matches.
		db.beginTransaction();
		
		boolean result = false;
		// The transaction ends even when loading throws, and is then rolled back.
		try
		{
			Cursor dbResult = db.query(casesTable, null, cUUId + "=\"" + c.getUUID().toString() + "\"", null, null, null, null);
			dbResult.moveToFirst();

			if(!dbResult.isAfterLast())
			{
				// The id must be set before loadChallenges, which selects challenges by this case
				// id.
				c.setId(dbResult.getInt(dbResult.getColumnIndex(cId)));
				c.setState(dbResult.getInt(dbResult.getColumnIndex(cState)));
				c.setCompletionMessage(dbResult.getString(dbResult.getColumnIndex(cCompletionMessage)));
				c.setSaveUUID(dbResult.getString(dbResult.getColumnIndex(cSaveUUID)));
				
				loadChallenges(c);
				// Runs only after every challenge has been added to the case.
				c.checkExclusiveEncounter();
				
				result = true;
			}
			
			dbResult.close();
			db.setTransactionSuccessful();
		}
		
		finally
		{
			db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Unlike saveListCase, the update fallback matches on the row id, so a case must carry its id
	 * for its existing row to be updated.
	 */
	public int saveCase(Case c)
	{
		ContentValues cv = new ContentValues();
		int rid = c.getId();
		
		if(rid != -1)
			cv.put(cId, rid);
		
		cv.put(cUUId, c.getUUID().toString());
		cv.put(cState, c.getState());
		cv.put(cCompletionMessage, c.getCompletionMessage());
		cv.put(cSaveUUID, c.getSaveUUIDString());
		
		try
		{
			rid = (int)db.insertOrThrow(casesTable, null, cv);
			c.setId(rid);
		}
			
		//Update if the record already exists
		catch(SQLException e)
		{
			db.update(casesTable, cv, cId + " = " + rid, null);
		}
		
		return rid;
	}
	
	public boolean hasCaseUUID(UUID uuid)
	{
		boolean result = false;
		
		Cursor dbResult = db.query(casesTable, null, cUUId + "=\"" + uuid.toString() + "\"", null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
			result = true;
		
		dbResult.close();
		return result;
	}
	
	//Challenges Table
	public void loadChallenges(Case c)
	{
		Cursor dbResult = db.query(challengesTable, null, chCaseId + "=" + c.getId(), null, null, null, null);
		dbResult.moveToFirst();
		
		while(!dbResult.isAfterLast())
		{
			Challenge challenge = loadChallenge(dbResult, c);
			
			// A row whose challenge can't be built is left out; the others still load.
			if(challenge == null)
			{}
			
			else if(challenge.isCompleted())
				c.addCompletedChallenge(challenge);
			
			else
				c.addChallenge(challenge, false);
				
			dbResult.moveToNext();
		}
		
		dbResult.close();
	}
	
	/**
	 * Builds one challenge from the cursor's current row by reflection: the stored class is loaded
	 * through the case's class loader, and its constructor taking a ChallengeBundle, the previous
	 * challenge id and the case is called. Any of the caught reflection failures is printed and
	 * yields null.
	 */
	private Challenge loadChallenge(Cursor dbResult, Case c)
	{
		Challenge challenge = null;
		
		try
		{
			ClassLoader clLoader = c.getClass().getClassLoader();
			Class<?> challengeClass = clLoader.loadClass(dbResult.getString(dbResult.getColumnIndex(chClassName)));
		
			// The columns beyond the seven core ones are those saveChallenge added for subclass
			// fields; they are handed over as parallel name and value arrays. For example, a table
			// with an extra column radius gives columns {"radius"} and values {its text, or null
			// for rows of classes that never stored it}.
			LinkedList<String> columns = new LinkedList<String>();
			for(String s:dbResult.getColumnNames())
				columns.add(s);
			
			String[] defaultFields = {chId, chCaseId, chEventType, chPreviousId, chActive, chCompleted, chClassName};
			for(int i=0;i<defaultFields.length;i++)
				columns.remove(defaultFields[i]);
			
			ChallengeBundle bundle = new Challenge.ChallengeBundle();
			bundle.active = dbResult.getInt(dbResult.getColumnIndex(chActive)) != 0;
			bundle.completed = dbResult.getInt(dbResult.getColumnIndex(chCompleted)) != 0;
			
			// With no extra columns, the bundle's columns and values stay as the bundle was
			// constructed.
			if(columns.size() > 0)
			{
				LinkedList<String> values = new LinkedList<String>();
				for(String s:columns)
					values.add(dbResult.getString(dbResult.getColumnIndex(s)));
				
				bundle.columns = columns.toArray(new String[0]);
				bundle.values = values.toArray(new String[0]);
			}
			
			Constructor<?> challengeConstructor = challengeClass.getConstructor(new Class[] {ChallengeBundle.class, int.class, Case.class});
			challenge = (Challenge)challengeConstructor.newInstance(new Object[] {bundle, dbResult.getInt(dbResult.getColumnIndex(chPreviousId)), c});
			// Id and event type are set only after construction, so the constructor cannot use
			// them.
			challenge.setId(dbResult.getInt(dbResult.getColumnIndex(chId)));
			challenge.setEventType(dbResult.getInt(dbResult.getColumnIndex(chEventType)));
			
		}
		
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
		
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		catch(InstantiationException e)
		{
			e.printStackTrace();
		}
		
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}
		
		return challenge;
	}
	
	/**
	 * Writes one challenge row, including whatever extra fields the subclass reports through
	 * store, and returns its row id.
	 */
	public int saveChallenge(Challenge cg)
	{
		ContentValues cv = new ContentValues();
		int rid = cg.getId();
		
		if(rid != -1)
			cv.put(chId, rid);
		
		cv.put(chCaseId, cg.getCaseId());
		cv.put(chEventType, cg.getEventType());
		cv.put(chPreviousId, cg.getPreviousChallengeId());
		// Flags are written as 1 or 0, and loadChallenge reads any nonzero value back as true.
		cv.put(chActive, cg.isActive() ? 1 : 0);
		cv.put(chCompleted, cg.isCompleted() ? 1 : 0);
		cv.put(chClassName, cg.getClass().getName());
		
		LinkedList<String> columns = new LinkedList<String>();
		LinkedList<String> values = new LinkedList<String>();
		
		// store fills two parallel lists, pairing the name at index i with the value at index i;
		// the values are stored as text.
		cg.store(columns, values);
		
		if(columns.size() > 0)
		{
			Cursor tableInfo = db.rawQuery("PRAGMA table_info(" + challengesTable + ")", null);
			LinkedList<String> dbColumns = new LinkedList<String>();
			
			if(tableInfo.moveToFirst())
				while(!tableInfo.isAfterLast())
				{
					dbColumns.add(tableInfo.getString(1));
					tableInfo.moveToNext();
				}
			
			tableInfo.close();
			
			// Adds each stored field name that is not yet a column as a TEXT column, so the
			// table's columns grow to the union of all subclasses' fields, and other rows read
			// NULL there. For example, the first save of a class that stores "radius" adds a
			// column named radius.
			if(!dbColumns.containsAll(columns))
			{
				LinkedList<String> missingColumns = new LinkedList<String>(columns);
				missingColumns.removeAll(dbColumns);

				for(String s:missingColumns)
					db.execSQL("ALTER TABLE " + challengesTable + " ADD COLUMN " + s + " TEXT");
			}
			
			for(int i=0;i<columns.size();i++)
				cv.put(columns.get(i), values.get(i));
		}
		
		try
		{
			rid = (int)db.insertOrThrow(challengesTable, null, cv);
			cg.setId(rid);
		}
			
		//Update if the record already exists
		catch(SQLException e)
		{
			// The update matches the row id the challenge had before the insert was tried.
			db.update(challengesTable, cv, chId + " = " + rid, null);
		}

		return rid;
	}
	
	//Ghosts
	public Ghost loadGhost(int ghostId, Encounter e)
	{
		Ghost ghost = null;
		Cursor dbResult = db.query(ghostsTable, null, gId + "=" + ghostId, null, null, null, null);
		dbResult.moveToFirst();

        if(!dbResult.isAfterLast())
        {
        	ghost = new Ghost(e);
			populateGhost(dbResult, ghost);
        }
        
		dbResult.close();
		return ghost;
	}
	
	private void populateGhost(Cursor dbResult, Ghost g)
	{
		g.setId(dbResult.getInt(dbResult.getColumnIndex(gId)));
		Location l = new Location("");
		l.setLatitude(dbResult.getDouble(dbResult.getColumnIndex(gLatitude)));
		l.setLongitude(dbResult.getDouble(dbResult.getColumnIndex(gLongitude)));
		g.setLocation(l);
		g.setProximityRange(dbResult.getInt(dbResult.getColumnIndex(gProximityRange)));
		g.setVisibleRange(dbResult.getInt(dbResult.getColumnIndex(gVisibilityRange)));
		g.setBearing(dbResult.getInt(dbResult.getColumnIndex(gBearing)));
		g.setAngle(dbResult.getInt(dbResult.getColumnIndex(gAngle)));
		g.setVideoOverlayPath(dbResult.getString(dbResult.getColumnIndex(gVideoOverlay)));
		g.setPhotoOverlayPath(dbResult.getString(dbResult.getColumnIndex(gPhotoOverlay)));
		g.setVideoOverlayEffect(dbResult.getString(dbResult.getColumnIndex(gVideoOverlayEffect)));
		g.setCasebookVideoPath(dbResult.getString(dbResult.getColumnIndex(gCasebookVideo)));
	}
	
	public int saveGhost(Ghost ghost)
	{
		ContentValues cv = new ContentValues();
		int rid = ghost.getId();
		
		if(rid != -1)
			cv.put(gId, rid);
		
		// The encounter id goes into the UNIQUE challenge_id column, so inserting a second ghost
		// for one encounter fails and falls back to the id-matched update.
		cv.put(gChallengeId, ghost.getEncounterId());
		Location l = ghost.getLocation();
		cv.put(gLatitude, l.getLatitude());
		cv.put(gLongitude, l.getLongitude());
		cv.put(gProximityRange, ghost.getProximityRange());
		cv.put(gVisibilityRange, ghost.getVisibleRange());
		cv.put(gBearing, ghost.getBearing());
		cv.put(gAngle, ghost.getAngle());
		cv.put(gVideoOverlay, ghost.getVideoOverlayPath());
		cv.put(gPhotoOverlay, ghost.getPhotoOverlayPath());
		cv.put(gVideoOverlayEffect, ghost.getVideoOverlayEffect());
		cv.put(gCasebookVideo, ghost.getCasebookVideoPath());
		
		try
		{
			rid = (int)db.insertOrThrow(ghostsTable, null, cv);
			ghost.setId(rid);
		}
			
		//Update if the record already exists
		catch(SQLException e)
		{
			db.update(ghostsTable, cv, gId + " = " + rid, null);
		}

		return rid;
	}
	
	//SoundPads
	public SoundPad loadSoundPad(Location location, int soundpadId, Encounter e)
	{
		SoundPad soundpad = null;
		Cursor dbResult = db.query(soundpadsTable, null, spId + "=" + soundpadId, null, null, null, null);
		dbResult.moveToFirst();
		
		if(!dbResult.isAfterLast())
		{
			SoundPadStub padInfo = new SoundPadStub();
			padInfo.setInterval(dbResult.getInt(dbResult.getColumnIndex(spInterval)));
			// Booleans are stored as integers, so any nonzero value reads back as true.
			padInfo.setHotCold(dbResult.getInt(dbResult.getColumnIndex(spHotCold)) != 0);
			padInfo.setCrossfade(dbResult.getInt(dbResult.getColumnIndex(spCrossfade)) != 0);
			padInfo.setCrossfadeDuration(dbResult.getInt(dbResult.getColumnIndex(spCrossfadeDuration)));
			populateSoundPadStub(soundpadId, padInfo);
			soundpad = new SoundPad(location, dbResult.getInt(dbResult.getColumnIndex(spRange)), padInfo, e);
			soundpad.setId(soundpadId);
		}
		
		dbResult.close();
		return soundpad;
	}
	
	private void populateSoundPadStub(int padId, SoundPadStub padInfo)
	{
		Cursor dbResult = db.query(soundsTable, null, sSoundpadId + "=" + padId, null, null, null, null);
		dbResult.moveToFirst();
		
		while(!dbResult.isAfterLast())
		{
			// Only the sound reference is restored; the first argument to addSound is null here.
			padInfo.addSound(null, dbResult.getString(dbResult.getColumnIndex(sSRef)));
			dbResult.moveToNext();
		}
		
		dbResult.close();
	}
	
	public int saveSoundPad(SoundPad sp)
	{
		ContentValues cv = new ContentValues();
		int rid = sp.getId();
		
		if(rid != -1)
			cv.put(spId, rid);
		
		cv.put(spChallengeId, sp.getEncounterId());
		cv.put(spInterval, sp.getInterval());
		cv.put(spHotCold, sp.getHotCold());
		cv.put(spCrossfade, sp.getCrossfade());
		cv.put(spCrossfadeDuration, sp.getCrossfadeDuration());
		cv.put(spRange, sp.getRange());
		
		try
		{
			rid = (int)db.insertOrThrow(soundpadsTable, null, cv);
			sp.setId(rid);
		}
			
		//Update if the record already exists
		catch(SQLException e)
		{
			db.update(soundpadsTable, cv, spId + " = " + rid, null);
		}
		
		// Runs on both the insert and the update path, replacing the pad's sounds with the current
		// list.
		saveSoundPadSounds(sp.getSoundPaths(), rid);

		return rid;
	}
	
	private void saveSoundPadSounds(Vector<String> soundPaths, int padId)
	{
		// Deletes and then re-inserts, so the pad's sound rows match soundPaths entry for entry;
		// an empty vector leaves the pad with no sounds.
		db.delete(soundsTable, sSoundpadId + "=" + padId, null);
		
		ContentValues cv = new ContentValues();
		cv.put(sSoundpadId, padId);
		
		for(String s:soundPaths)
		{
			// The same ContentValues is reused: the pad id stays, and only the reference changes
			// between inserts.
			cv.put(sSRef, s);
			// Unlike insertOrThrow, insert reports a failure by returning -1 instead of throwing.
			db.insert(soundsTable, null, cv);
		}
	}
	
	//Evidence (Completed Challenges)
	public Evidence loadEvidence(int evidenceId)
	{
		Evidence evidence = null;
		
		Cursor dbResult = db.query(evidenceTable, null, eId + "=" + evidenceId, null, null, null, null);
		dbResult.moveToFirst();

		if(!dbResult.isAfterLast())
		{
			evidence = new Evidence(dbResult.getInt(dbResult.getColumnIndex(eChallengeId)));
			evidence.setId(dbResult.getInt(dbResult.getColumnIndex(eId)));
			evidence.setSyncState(dbResult.getInt(dbResult.getColumnIndex(eSyncState)));
			Location l = new Location("");
			l.setLatitude(dbResult.getDouble(dbResult.getColumnIndex(eLatitude)));
			l.setLongitude(dbResult.getDouble(dbResult.getColumnIndex(eLongitude)));
			evidence.setLocation(l);
			evidence.setDateTime(dbResult.getString(dbResult.getColumnIndex(eDatetime)));
			evidence.setImage(dbResult.getString(dbResult.getColumnIndex(eImage)));
		}
		
		dbResult.close();
		
		return evidence;
	}
	
	/**
	 * Because challenge_id is UNIQUE, at most one row matches; returns null when the challenge has
	 * no evidence.
	 */
	public Evidence checkForEvidence(int challengeId)
	{
		Evidence evidence = null;
		
		Cursor dbResult = db.query(evidenceTable, null, eChallengeId + "=" + challengeId, null, null, null, null);
		dbResult.moveToFirst();

		if(!dbResult.isAfterLast())
		{
			evidence = new Evidence(dbResult.getInt(dbResult.getColumnIndex(eChallengeId)));
			evidence.setId(dbResult.getInt(dbResult.getColumnIndex(eId)));
			evidence.setSyncState(dbResult.getInt(dbResult.getColumnIndex(eSyncState)));
			Location l = new Location("");
			l.setLatitude(dbResult.getDouble(dbResult.getColumnIndex(eLatitude)));
			l.setLongitude(dbResult.getDouble(dbResult.getColumnIndex(eLongitude)));
			evidence.setLocation(l);
			evidence.setDateTime(dbResult.getString(dbResult.getColumnIndex(eDatetime)));
			evidence.setImage(dbResult.getString(dbResult.getColumnIndex(eImage)));
		}
		
		dbResult.close();
		
		return evidence;	
	}
	
	public int saveEvidence(Evidence evidence)
	{
		ContentValues cv = new ContentValues();
		int eid = evidence.getId();
		
		if(eid != -1)
			cv.put(eId, eid);
		
		// The encounter id is stored as the challenge id, so a second evidence row for the same
		// challenge fails to insert and falls back to the update, which matches the id the
		// evidence already had.
		cv.put(eChallengeId, evidence.getEncounterId());
		cv.put(eSyncState, evidence.getSyncState());
		Location l = evidence.getLocation();
		cv.put(eLatitude, l.getLatitude());
		cv.put(eLongitude, l.getLongitude());
		cv.put(eDatetime, evidence.getDatetime());
		cv.put(eImage, evidence.getImage());
		
		try
		{
			eid = (int)db.insertOrThrow(evidenceTable, null, cv);
			evidence.setId(eid);
		}
			
		//Update if the record already exists
		catch(SQLException e)
		{
			db.update(evidenceTable, cv, eId + " = " + eid, null);
		}

		return eid;
	}
}
