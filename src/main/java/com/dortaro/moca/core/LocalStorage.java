/*
 * Stores an app's local data in one SQLite file per app key, in three tables: key-value properties
 * grouped by container, a queue of serialized events, and collections of encoded objects keyed by
 * collection and object id. Each public operation runs in its own transaction and commits only if
 * every step succeeds. Most methods log failures and return false, null or 0, while a few throw
 * IOException. Events go through two stages: addEvents inserts them as pending (processing 0), and
 * selectEvents takes the oldest pending rows up to a byte budget and flags them 1. The caller then
 * deletes them with dropEvents or makes them pending again with clearProcessingFlagForEvents.
 */
package com.dortaro.moca.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortaro.moca.cloud.Record;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.MOCAUtils;
import com.dortaro.moca.utils.PropertyCodec;
import com.dortaro.moca.utils.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.MessagePack;

/**
 * As a SQLiteOpenHelper, the database file is opened, and created or upgraded if needed, on the
 * first getWritableDatabase or getReadableDatabase call, not in the constructor.
 */
public class LocalStorage extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes onUpgrade run on existing files, which drops and recreates every table.
	 */
	private static final int DATABASE_VERSION = 1;
	
	// event queue
	private final static String EVENTS_TABLE_NAME = "Events";

	/**
	 * identifier is UNIQUE, so adding an event whose id is already queued makes insertOrThrow fail
	 * and rolls back its whole addEvents batch. bytes holds the length of the Base64 text, and
	 * processing is 0 for pending rows and 1 for rows handed out by selectEvents.
	 */
	private static final String CREATE_EVENTS_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + EVENTS_TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "identifier TEXT UNIQUE,"
			+ "timestamp INTEGER NOT NULL,"
			+ "event TEXT NOT NULL,"
			+ "bytes INTEGER NOT NULL,"  
			+ "processing INTEGER NOT NULL"
			+ ")";
	
	
	private static final String DROP_EVENTS_TABLE = 
			"DROP TABLE IF EXISTS " + EVENTS_TABLE_NAME;
	
	private static final String TIMESTAMP_INDEX_NAME = "TimestampIndex";
	
	/**
	 * Serves the "timestamp ASC" ordering used by selectEvents.
	 */
	private static final String CREATE_TIMESTAMP_INDEX = 
			"CREATE INDEX IF NOT EXISTS " + TIMESTAMP_INDEX_NAME + 
			" ON " + EVENTS_TABLE_NAME + "(timestamp ASC)";
	
	private static final String DROP_TIMESTAMP_INDEX = 
			"DROP INDEX IF EXISTS " + TIMESTAMP_INDEX_NAME;
	
	// Key-values
	private static final String KEY_VALUE_TABLE_NAME = "KV";
	
	/**
	 * The composite primary key allows one row per container/key pair, and value may be NULL,
	 * which is how a null property is stored.
	 */
	private static final String CREATE_KEY_VALUE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + KEY_VALUE_TABLE_NAME + "("
			+ "   container TEXT, key TEXT, value TEXT,"
			+ "   PRIMARY KEY(container, key)"
			+ ")";
	
	private static final String DROP_KEY_VALUE_TABLE = 
			"DROP TABLE IF EXISTS " + KEY_VALUE_TABLE_NAME;
	
	// Collections
	private final static String COLLECTIONS_TABLE_NAME = "Collections";
	/**
	 * value holds the PropertyCodec text of the object's value map, and the primary key gives one
	 * row per object within a collection.
	 */
	private static final String CREATE_COLLECTIONS_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + COLLECTIONS_TABLE_NAME + "("
			+ "   collection TEXT NOT NULL,"    // collection name
			+ "    id TEXT NOT NULL,"           // object id 
			+ "    value TEXT NOT NULL,"        // encoded object: map
			+ "    PRIMARY KEY(collection, id)"
			+ ")";
	
	private static final String DROP_COLLECTIONS_TABLE = 
			"DROP TABLE IF EXISTS " + COLLECTIONS_TABLE_NAME;
	
    private MessagePack _msgpack = null;
	
    /**
     * The file name comes from the app key, so different keys use separate databases.
     */
    protected LocalStorage(Context context, String appKey) {
    	super(context, makeDatabasePath(context, appKey).getAbsolutePath(), 
    			null, DATABASE_VERSION); 
    	_msgpack = new MessagePack();
    	
		MLog.d("created local database at %s v%d", getDatabaseName(), DATABASE_VERSION);
    }
    
    /**
     * The sanitized key is embedded in a fixed pattern: a key the sanitizer leaves as abc maps to
     * <files dir>/mocadb_abc.dat.
     */
    private static File makeDatabasePath(Context context, String appKey) {
    	assert appKey != null;
    	String safeKey = MOCAUtils.sanitizeFileName(appKey);
    	
    	File dir = context.getFilesDir();
    	return new File(dir, "mocadb_" + safeKey + ".dat");
    }

	
    @Override
	public void onCreate(SQLiteDatabase db) {
    	MLog.d("Create '%s' table", KEY_VALUE_TABLE_NAME);
		createTables(db);
	}
    
    /**
     * There is no migration: queued events, properties and collections are all discarded and the
     * schema is rebuilt empty.
     */
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		MLog.w("Upgrading database '%s' from version %d to %d (it will destroy all old data)", 
				db.getPath(), oldVersion, newVersion);
		dropTables(db);
		createTables(db);
	}
    
    @Override
	public void onOpen(SQLiteDatabase db) {
    	MLog.d("Opening DB: "+db.getPath());
		super.onOpen(db);
	}
    
    
    
    /**
     * IF EXISTS lets this run even when some of these objects are absent.
     */
    private void dropTables(SQLiteDatabase db) {
    	db.execSQL(DROP_TIMESTAMP_INDEX);
    	db.execSQL(DROP_EVENTS_TABLE);
    	db.execSQL(DROP_KEY_VALUE_TABLE);
    	db.execSQL(DROP_COLLECTIONS_TABLE);
    }

    /**
     * The timestamp index is created after the Events table it refers to. IF NOT EXISTS leaves
     * objects that already exist untouched.
     */
    private void createTables(SQLiteDatabase db) {
    	db.execSQL(CREATE_KEY_VALUE_TABLE);
    	db.execSQL(CREATE_EVENTS_TABLE);
    	db.execSQL(CREATE_TIMESTAMP_INDEX);
    	db.execSQL(CREATE_COLLECTIONS_TABLE);
    }    
    
    /**
     * Drop and recreate share one transaction, so on any failure the old data stays and false is
     * returned.
     */
    public boolean clear() {
    	MLog.d("Clear database");
    	
    	boolean ret = true;
    	SQLiteDatabase wDB = getWritableDatabase();
		wDB.beginTransaction();
		try {
			dropTables(wDB);
			createTables(wDB);
			wDB.setTransactionSuccessful();
		}
		catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
			ret = false;
		}
		catch(Exception ex) {
			MLog.ex("Exception %e", ex);
			ret = false;
		}
		finally {
			wDB.endTransaction();
		}
		
		return ret;
    }
   
    
    // Properties
    
    void setProperties(String container, PropertyContainer properties) throws IOException
    {
    	// Only upserts each key from the container and never deletes rows, so keys absent from
    	// properties keep their old stored values. One failure rolls back every key and surfaces
    	// as IOException.
    	assert container != null;
    	assert properties != null;
    	
    	MLog.v("Persist properties of " + container);
    	
    	boolean ret = true;
    	SQLiteDatabase wDB = getWritableDatabase();
    	wDB.beginTransaction();
    	try {
    		for(String key : properties.propertySet()) { 
    			Object value = properties.getProperty(key);
    			setPropertyTx(wDB, container, key, value);
    		}
    		wDB.setTransactionSuccessful();
    	}
    	catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
			ret = false;
		}
		catch(Exception ex) {
			MLog.ex("Exception %s", ex);
			ret = false;
		}
		finally {
			wDB.endTransaction();
		}
		if (!ret) {
			throw new IOException("Persist properties of " + container + " failed");
		}
    }
    
    /**
     * Expects to run inside the caller's transaction and catches nothing, so any failure
     * propagates and the caller rolls back. A count of 0 means first write, giving insert, and any
     * later write of the same pair updates in place.
     */
    void setPropertyTx(SQLiteDatabase wDB, String container, String key, Object value) throws IOException
    {
    	// check for existance
    	Cursor cursor = wDB.query(KEY_VALUE_TABLE_NAME, new String[]{"count(*)"}, 
				"container = ? and key = ?", 
				new String[] { container, key }, 
				null, null, null);
		// A count(*) query always yields exactly one row, so moveToFirst succeeds here.
		cursor.moveToFirst();
		boolean insert = cursor.getInt(0) == 0;
		cursor.close();
		
		ContentValues cv = new ContentValues();
		cv.put("container", container);
		cv.put("key", key);
		// A null value becomes SQL NULL rather than an encoded value.
		if(value != null)
			cv.put("value", PropertyCodec.encodeObject(value));
		else
			cv.putNull("value");
		
		if(insert) {
			wDB.insertOrThrow(KEY_VALUE_TABLE_NAME, null, cv);
		}
		else {	
			wDB.update(KEY_VALUE_TABLE_NAME, cv, 
					"container = ? and key = ?", 
					new String[]{container, key});
		}
    }
    
    /**
     * Returns false on any failure, in which case nothing from this call is written.
     */
    public boolean setProperty(String container, String key, Object value)
    {
    	assert container != null;
    	assert key != null;
    	
    	boolean ret = true;
    	SQLiteDatabase wDB = getWritableDatabase();
    	wDB.beginTransaction();
    	try {
    		setPropertyTx(wDB, container, key, value);
			wDB.setTransactionSuccessful();
    	}
    	catch(SQLiteException sqlex) {
    		MLog.ex("Database exception", sqlex);
    		ret = false;
    	}
    	catch(Exception ex) {
    		MLog.ex("Exception %s", ex);
    		ret = false;
    	}
    	finally {
    		wDB.endTransaction();
    	}
    	
    	
    	return ret;
    }
    
    /**
     * Returns null for a missing key, a stored null and any error alike, so callers cannot tell
     * these apart from the result.
     */
    public Object getProperty(String container, String key)
    {
    	assert container != null;
    	assert key != null;
    	
    	Object retValue = null;
    	
    	SQLiteDatabase rDB = getReadableDatabase();
    	rDB.beginTransaction();
		try {
			
			Cursor cursor = rDB.query(KEY_VALUE_TABLE_NAME, new String[]{"value"}, 
					"container = ? and key = ?", 
					new String[] { container, key }, 
					null, null, null);
			try {
				// No row means the key was never written, and retValue stays null.
				if(cursor.moveToFirst()) {
					String textValue = cursor.getString(0);
					retValue = PropertyCodec.decodeObject(textValue);
				}
			}
			finally {
				cursor.close();
			}
			
			rDB.setTransactionSuccessful();
		}
		catch(SQLiteException sqlex) {
			MLog.ex("Database exception ", sqlex);
			retValue = null;
		}
		catch(Exception ex) {
			MLog.ex("Exception", ex);
			retValue = null;
		}
		finally {
			rDB.endTransaction();
		}
    	
    	return retValue;
    }
    
    /**
     * Returns an empty container when the container has no rows. Any error, including one decoding
     * a single value, throws IOException and discards the partial result.
     */
    PropertyContainer loadProperties(String container) throws IOException
    {
    	assert container != null;
    	
    	PropertyContainer result = new PropertyContainer();
    	
    	SQLiteDatabase rDB = getReadableDatabase();

    	rDB.beginTransaction();
		try {
			
			Cursor cursor = rDB.query(KEY_VALUE_TABLE_NAME, new String[]{"key", "value"}, 
					"container = ?", 
					new String[] { container }, 
					null, null, null);
			try {
				if(cursor.moveToFirst()) {

					do {
						String key = cursor.getString(0);
						String textValue = cursor.getString(1);
						Object value = PropertyCodec.decodeObject(textValue);
						result.setProperty(key, value);
					} 
					while(cursor.moveToNext());
				}
			}
			finally {
				cursor.close();
			}

			rDB.setTransactionSuccessful();
		}
		catch(Exception ex) {
			throw new IOException("loadProperties failed", ex);
		}
		finally {
			rDB.endTransaction();
		}
		
		return result;
    }
    
	// Events
    
	public boolean addEvent(Event event)
	{
		// Delegates with a one-element varargs array, so it shares the all-or-nothing behaviour of
		// addEvents.
		return addEvents(event);
	}
	
	/**
	 * All events go in one transaction: if the third of five fails, none are stored and false is
	 * returned.
	 */
	public boolean addEvents(Event... events)
	{
		boolean ret = true;
		
		SQLiteDatabase wDB = getWritableDatabase();
    	wDB.beginTransaction();
    	try {
    		for(Event event : events) {
    			// Each event is serialized, packed into record bytes and stored as Base64 text,
    			// which selectEvents reverses with fromBase64 and unpackObjectRecord.
    			byte[] data = Record.packObjectRecord(event.serialize());
				String eventStr = Strings.toBase64(data);
    			
    			ContentValues cv = new ContentValues();
    			cv.put("identifier", event.getId());
    			cv.put("timestamp", event.getTimestamp());
    			cv.put("event", eventStr);
    			// The size recorded is the encoded text length, so byte budgets in selectEvents
    			// and sizeEvents count Base64 characters.
    			cv.put("bytes", eventStr.length());
    			// New events start pending, so the next selectEvents can pick them.
    			cv.put("processing", 0);
    			
    			wDB.insertOrThrow(EVENTS_TABLE_NAME, null, cv);
    		}
    		
    		wDB.setTransactionSuccessful();
    	}
    	catch(SQLiteException sqlex) {
    		MLog.ex("Database exception", sqlex);
    		ret = false;
    	}
    	catch(Exception ex) {
    		MLog.ex("Exception", ex);
    		ret = false;
    	}
    	finally {
    		wDB.endTransaction();
    	}
		
		return ret;
	}
	
	/**
	 * Counts pending and in-processing rows together, and returns 0 if the query fails.
	 */
	public int countEvents()
	{
		int count = 0;
		
		SQLiteDatabase rDB = getReadableDatabase();
    	rDB.beginTransaction();
		try {
			
			Cursor cursor = rDB.query(EVENTS_TABLE_NAME, new String[]{"count(*)"}, 
					null, null, null, null, null);
			
			if(cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
				
			cursor.close();
			
			rDB.setTransactionSuccessful();
		}
		catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
		}
		catch(Exception ex) {
			MLog.ex("Exception", ex);
		}
		finally {
			rDB.endTransaction();
		}
		
		return count;
	}

	
	/**
	 * Sums the bytes column over every row, whether pending or in processing, and returns 0 if the
	 * query fails.
	 */
	public int sizeEvents()
	{
		int count = 0;
		
		SQLiteDatabase rDB = getReadableDatabase();
    	rDB.beginTransaction();
		try {
			
			Cursor cursor = rDB.query(EVENTS_TABLE_NAME, new String[]{"sum(bytes)"}, 
					null, null, null, null, null);
			
			if(cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
				
			cursor.close();
			
			rDB.setTransactionSuccessful();
		}
		catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
		}
		catch(Exception ex) {
			MLog.ex("Exception", ex);
		}
		finally {
			rDB.endTransaction();
		}
		
		return count;
	}

	
	/**
	 * Sets processing back to 0 so the next selectEvents returns these events again. Ids no longer
	 * in the table update no rows.
	 */
	public void clearProcessingFlagForEvents(List<Event> events)
	{
		SQLiteDatabase wDB = getWritableDatabase();
		wDB.beginTransaction();
		try {
			for(Event event: events)
			{
				ContentValues cv = new ContentValues();
				cv.put("processing", 0);
				wDB.update(EVENTS_TABLE_NAME, cv, "identifier=?", new String[]{event.getId()});
			}
			
			wDB.setTransactionSuccessful();
		}
		catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
		}
		catch(Exception ex) {
			MLog.ex("Exception", ex);
		}
		finally {
			wDB.endTransaction();
		}
	}
	
	/**
	 * Deletes by identifier in one transaction, so a failure only logs and leaves every listed
	 * event in place.
	 */
	public void dropEvents(List<Event> events)
	{
		SQLiteDatabase wDB = getWritableDatabase();
		wDB.beginTransaction();
		try {
			for(Event event : events)
			{
				wDB.delete(EVENTS_TABLE_NAME, "identifier=?", new String[] { event.getId() });
			}
			
			wDB.setTransactionSuccessful();
		}
		catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
		}
		catch(Exception ex) {
			MLog.ex("Exception", ex);
		}
		finally {
			wDB.endTransaction();
		}
	}
	
	/**
	 * Returns pending events oldest first until adding a row would exceed maxBytes. For example,
	 * with maxBytes 100 and rows of 40, 50 and 30: 40 and then 90 are kept, 120 exceeds the
	 * budget, so two events are returned. The result is empty when nothing is pending and null on
	 * any error.
	 */
	public List<Event> selectEvents(Long maxBytes)
	{
		List<Event> events = new ArrayList<Event>();

		long sizeBytes = 0;
		Cursor cursor = null;
		SQLiteDatabase wDB = getWritableDatabase();
		wDB.beginTransaction();
		try {
			
			cursor = wDB.query(EVENTS_TABLE_NAME, 
					new String[]{"identifier", "event", "bytes"}, 
					"processing=0", null, 
					null, null, "timestamp ASC");
			
			if(cursor.moveToFirst()) 
			{
				do
				{
					String eventStr = new String(cursor.getBlob(1));
					// The running total includes the row being tested, so the logged size counts
					// the row that ended the selection.
					sizeBytes += cursor.getInt(2);
					
					// A null maxBytes selects every pending event. A first row larger than
					// maxBytes is still selected, alone, so it cannot block the queue.
					if(maxBytes != null && sizeBytes > maxBytes && !events.isEmpty())
					{
						MLog.d("Selected events: %d bytes", sizeBytes);
						break;
					}
					
					byte[] data = Strings.fromBase64(eventStr);
					PropertyContainer props = Record.unpackObjectRecord(data);
					
					Event event = Event.create(props);
					events.add(event);
				}
				while(cursor.moveToNext());

				if(MLog.isVerboseEnabled())
					MLog.v("Selected events: %d", events.size());

				// mark the selected events as in processing
				for(Event event: events)
				{
					// The flags are set in the same transaction as the read, so if any update or
					// decode fails, no flag sticks and the queue stays as it was.
					ContentValues cv = new ContentValues();
					cv.put("processing", 1);
					wDB.update(EVENTS_TABLE_NAME, cv, "identifier=?", new String[]{event.getId()});
				}
			}
			cursor.close();
			
			wDB.setTransactionSuccessful();
		}
		catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
			// null, not an empty list, lets the caller tell a failure from an empty queue.
			events = null;
		}
		catch(Exception ex) {
			MLog.ex("Exception", ex);
			events = null;
		}
		finally {
			// Closed here too when a row fails to decode; a second close does nothing.
			if (cursor != null)
				cursor.close();
			wDB.endTransaction();
		}
		
		return events;
	}
	
	// Collections
	
	public boolean upsertCollectionObject(String collectionId, String objectId, PropertyContainer container) throws IOException
	{
		// Failures are logged and reported as false rather than thrown, and the stored object is
		// then unchanged.
		assert collectionId != null;
		assert objectId != null;
		assert container != null;
    	
    	if(MLog.isVerboseEnabled())
    		MLog.v("Persist collection %s: object %s", collectionId, objectId);
    	
    	boolean ret = true;
    	SQLiteDatabase wDB = getWritableDatabase();
    	wDB.beginTransaction();
    	try {
    		upsertCollectionObjectTx(wDB, collectionId, objectId, container);
    		wDB.setTransactionSuccessful();
    	}
    	catch(SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
			ret = false;
		}
		catch(Exception ex) {
			MLog.ex("Exception %s", ex);
			ret = false;
		}
		finally {
			wDB.endTransaction();
		}
    	
    	return ret;
	}

	/**
	 * Returns a map from object id to decoded object, but null both when the collection has no
	 * rows and on any error. An empty map is never returned.
	 */
	public Map<String, PropertyContainer> loadCollection(String collectionId) throws IOException
	{
		assert collectionId != null;
		
		MLog.v("Load collection %s", collectionId);
		
		SQLiteDatabase rDB = getReadableDatabase();
		Map<String, PropertyContainer> ret = null;
    	rDB.beginTransaction();
    	try {

			Cursor cursor = rDB.query(COLLECTIONS_TABLE_NAME, 
				new String[]{"id", "value"}, 
				"collection = ?", 
				new String[]{ collectionId }, 
				null, null, null);

			try {
				if(cursor.moveToFirst()) {
					ret = new HashMap<String, PropertyContainer>();
					
					do {
						String objectId = cursor.getString(0);
						String textValue = cursor.getString(1);
						
						Object val = PropertyCodec.decodeObject(textValue);
						
						// The unchecked cast assumes each stored value decodes to a map. Any other
						// type throws ClassCastException, which is caught below, so the whole load
						// returns null.
						PropertyContainer pc = PropertyContainer.fromObjectMap((Map<String, Object>)val);
						ret.put(objectId, pc);
					} while(cursor.moveToNext());
				}
			}
			finally {
				cursor.close();
			}

			rDB.setTransactionSuccessful();

		} 
		catch (SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
			ret = null;
		}
		catch (Exception ex) {
			MLog.ex("Exception %s", ex);
			ret = null;
		}
		finally {
			rDB.endTransaction();
		}
			
		return ret;
	}
	
	/**
	 * Returns null when the object is absent or on any error, including a value that does not
	 * decode to a map.
	 */
	public PropertyContainer getCollectionObject(String collectionId, String objectId) throws IOException
	{
		assert collectionId != null;
		assert objectId != null;
		
		MLog.v("Get collection %s: object %s", collectionId, objectId);
		
		SQLiteDatabase rDB = getReadableDatabase();
		PropertyContainer ret = null;
    	rDB.beginTransaction();
    	try {

			Cursor cursor = rDB.query(COLLECTIONS_TABLE_NAME, 
				new String[]{"value"}, 
				"collection = ? and id = ?", 
				new String[]{ collectionId, objectId }, 
				null, null, null);

			try {
				if(cursor.moveToFirst()) {
					String textValue = cursor.getString(0);
					Object val = PropertyCodec.decodeObject(textValue);
					ret = PropertyContainer.fromObjectMap((Map<String, Object>)val);
				}
			}
			finally {
				cursor.close();
			}

			rDB.setTransactionSuccessful();

		} 
		catch (SQLiteException sqlex) {
			MLog.ex("Database exception", sqlex);
			ret = null;
		}
		catch (Exception ex) {
			MLog.ex("Exception %s", ex);
			ret = null;
		}
		finally {
			rDB.endTransaction();
		}
			
		return ret;
	}
	
	/**
	 * Uses the same count-then-insert-or-update pattern as setPropertyTx and catches nothing, so
	 * the caller's transaction decides the outcome. An update replaces the whole stored object
	 * rather than merging fields.
	 */
	void upsertCollectionObjectTx(SQLiteDatabase wDB, String collectionId, String objectId, PropertyContainer container) throws IOException
	{
		// check for existance
    	Cursor cursor = wDB.query(COLLECTIONS_TABLE_NAME, new String[]{"count(*)"}, 
				"collection = ? and id = ?", 
				new String[] { collectionId, objectId }, 
				null, null, null);
		cursor.moveToFirst();
		boolean insert = cursor.getInt(0) == 0;
		cursor.close();
		
		ContentValues cv = new ContentValues();
		cv.put("collection", collectionId);
		cv.put("id", objectId);
		// Only the container's value map is encoded, and loads rebuild it with
		// PropertyContainer.fromObjectMap.
		cv.put("value", PropertyCodec.encodeObject(container.asValueMap()));
		
		if(insert) {
			wDB.insertOrThrow(COLLECTIONS_TABLE_NAME, null, cv);
		}
		else {	
			wDB.update(COLLECTIONS_TABLE_NAME, cv, 
					"collection = ? and id = ?", 
					new String[]{collectionId, objectId});
		}
	}

}
