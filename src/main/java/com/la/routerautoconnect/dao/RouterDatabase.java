/*
 * Persists router settings and per-page request metadata in a local SQLite database through a
 * lazily created, process-wide singleton. The constructor runs setInitialConfig, and its first
 * read opens the database. That makes the helper create or upgrade the two tables, and missing
 * defaults are seeded before getInstance returns. The settings table holds its row under the id
 * text "RouterConfig"; the metadata table holds one row per page name. Every public operation
 * opens the database, does its work and closes it in a finally block, and updateRouterConfig
 * pushes the re-read state to the optional registered listener.
 */
package com.la.routerautoconnect.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.la.routerautoconnect.domain.RouterMetadata;
import com.la.routerautoconnect.domain.RouterPageInfo;
import com.la.routerautoconnect.domain.RouterSettings;
import com.la.routerautoconnect.ui.Constants;

public class RouterDatabase {

	private static final String ROUTER_CONFIG_TABLE = "router_config";
	private static final String ROUTER_METADATA_TABLE = "router_metadata";
	private static final String DATABASE_NAME = "router";
	/**
	 * Raising this number makes the helper run onUpgrade on existing installs, which drops both
	 * tables, so all saved settings and metadata are replaced by defaults on the next start.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Settings columns; every value is stored as TEXT, so booleans become "true"/"false" and the
	 * interval becomes decimal digits.
	 */
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_IP_ADDRESS = "router_ip";
	private static final String COLUMN_ADMIN_USER = "admin_user";
	private static final String COLUMN_ADMIN_PASS = "admin_pass";
	private static final String COLUMN_ENABLE_NOTIFICATION = "notification";
	private static final String COLUMN_ENABLE_AUTO_CONNECT = "enable_auto_connect";
	private static final String COLUMN_DISABLE_AUTO_CONNECT_AT_NIGHT = "disable_ac_at_night";
	private static final String COLUMN_DISABLE_SOUND = "disable_sound";
	private static final String COLUMN_AUTO_CONNECT_INTERVAL = "auto_connect_interval";

	/**
	 * Metadata columns describing one router page request; page is the lookup key.
	 */
	private static final String COLUMN_PAGE = "page";
	private static final String COLUMN_METHOD = "method";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_FORM_DATA = "form_data";
	private static final String COLUMN_VERIFICATION = "verification";
	private static final String COLUMN_EXTRACT = "extract";

	private static final String LOG_TAG = "RouterDatabase";

	private final DatabaseOpenHelper mDatabaseOpenHelper;
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * reference before construction has finished.
	 */
	private static volatile RouterDatabase routerDatabase;

	/**
	 * Only one listener is held; registering again replaces it, and null leaves updates
	 * unannounced.
	 */
	private DatabaseChangeListener databaseChangeListener;

	private RouterDatabase(Context context) {
		mDatabaseOpenHelper = new DatabaseOpenHelper( context );
		setInitialConfig( );
	}

	/**
	 * Only the first call's context is used to build the helper; later calls return the same
	 * instance whatever context they pass. The outer null check skips locking once the instance is
	 * set, and the inner one stops two threads that both saw null from each building an instance.
	 */
	public static RouterDatabase getInstance( Context context ) {
		if ( routerDatabase == null ) {
			synchronized ( RouterDatabase.class ) {
				if ( routerDatabase == null ) {
					routerDatabase = new RouterDatabase( context );
				}
			}
		}

		return routerDatabase;
	}

	/**
	 * The id column carries no uniqueness constraint, so a repeat call adds a further row rather
	 * than replacing one; setInitialConfig calls this only when no row could be read.
	 */
	public void insertRouterConfig(RouterSettings routerSettings) {
		Log.i(LOG_TAG, "In insertRouterConfig: " + routerSettings);
		ContentValues initialValues = new ContentValues();
		initialValues.put( COLUMN_ID, "RouterConfig" );
		initialValues.put( COLUMN_IP_ADDRESS, routerSettings.getIpaddress( ) );
		initialValues.put( COLUMN_ADMIN_USER, routerSettings.getAdminUsername() );
		initialValues.put( COLUMN_ADMIN_PASS, routerSettings.getAdminPassword() );
		// toString on a boxed getter throws if that value is null, and because these lines run
		// before the try, the exception reaches the caller instead of being logged.
		initialValues.put( COLUMN_ENABLE_NOTIFICATION, routerSettings.getEnableNotification().toString( ) );
		initialValues.put( COLUMN_ENABLE_AUTO_CONNECT, routerSettings.getEnableAutoConnect().toString( ) );
		initialValues.put( COLUMN_DISABLE_AUTO_CONNECT_AT_NIGHT, routerSettings.getDisableAutoConnectAtNight().toString( ) );
		initialValues.put( COLUMN_DISABLE_SOUND, routerSettings.getDisableSound().toString( ) );
		initialValues.put( COLUMN_AUTO_CONNECT_INTERVAL, routerSettings.getAutoConnectIntervalInSecs().toString( ) );

		SQLiteDatabase sqlDb = mDatabaseOpenHelper.getWritableDatabase( );
		try {
			sqlDb.insert( ROUTER_CONFIG_TABLE, null, initialValues );
			Log.i(LOG_TAG, "insertRouterConfig success");
		} 
		catch ( Exception e ) {
			Log.e(LOG_TAG, "Error in insertRouterConfig", e );
		} 
		finally {
			if ( sqlDb != null ) sqlDb.close( );
		}
	}

	/**
	 * Stores one page's request description; the page value must not already exist in the table.
	 */
	public void insertRouterMetadata(RouterPageInfo routerPageInfo) {
		Log.i(LOG_TAG, "In insertRouterMetadata: " + routerPageInfo);
		ContentValues initialValues = new ContentValues();
		initialValues.put( COLUMN_PAGE,  routerPageInfo.getPage( ) );
		initialValues.put( COLUMN_METHOD,  routerPageInfo.getMethod( ) );
		initialValues.put( COLUMN_URL,  routerPageInfo.getRawUrl( ) );
		initialValues.put( COLUMN_FORM_DATA,  routerPageInfo.getFormData( ) );
		initialValues.put( COLUMN_VERIFICATION,  routerPageInfo.getVerification( ) );
		initialValues.put( COLUMN_EXTRACT,  routerPageInfo.getExtract( ) );

		SQLiteDatabase sqlDb = mDatabaseOpenHelper.getWritableDatabase( );
		try {
			// result is the new row id, or -1 when the insert fails, for example on a page name
			// that already exists under the UNIQUE constraint; reseeding in setInitialConfig
			// depends on this to add only missing pages.
			long result = sqlDb.insert( ROUTER_METADATA_TABLE, null, initialValues );
			Log.i(LOG_TAG, "insertRouterMetadata success : " + result );			
		} 
		catch ( Exception e ) {
			Log.e(LOG_TAG, "Error in insertRouterMetadata", e );
		} 
		finally {
			if ( sqlDb != null ) sqlDb.close( );
		}
	}

	/**
	 * Rewrites every settings column, including id, from the given object.
	 */
	public void updateRouterConfig(RouterSettings routerSettings) {
		Log.i(LOG_TAG, "In updateRouterConfig: " + routerSettings);
		ContentValues newValues = new ContentValues();
		newValues.put( COLUMN_ID, "RouterConfig" );
		newValues.put( COLUMN_IP_ADDRESS, routerSettings.getIpaddress( ) );
		newValues.put( COLUMN_ADMIN_USER, routerSettings.getAdminUsername() );
		newValues.put( COLUMN_ADMIN_PASS, routerSettings.getAdminPassword() );
		newValues.put( COLUMN_ENABLE_NOTIFICATION, routerSettings.getEnableNotification( ).toString( ) );
		newValues.put( COLUMN_ENABLE_AUTO_CONNECT, routerSettings.getEnableAutoConnect( ).toString( ) );
		newValues.put( COLUMN_DISABLE_AUTO_CONNECT_AT_NIGHT, routerSettings.getDisableAutoConnectAtNight( ).toString( ) );
		newValues.put( COLUMN_AUTO_CONNECT_INTERVAL, routerSettings.getAutoConnectIntervalInSecs().toString( ) );
		newValues.put( COLUMN_DISABLE_SOUND, routerSettings.getDisableSound().toString( ) );

		SQLiteDatabase sqlDb = null;
		try {
			sqlDb = mDatabaseOpenHelper.getWritableDatabase( );

			// A null where clause applies the update to every row of the table; with no row
			// present nothing changes and no error is raised.
			sqlDb.update( ROUTER_CONFIG_TABLE, newValues, null, null );

			// The listener fires only when the update did not throw, and it receives state re-read
			// from the database rather than the passed object, so it sees values exactly as stored
			// and parsed back.
			if ( databaseChangeListener != null ) {
				databaseChangeListener.onChange( getRouterConfig(), getRouterMetadata( ) );
			}

			Log.i(LOG_TAG, "updateRouterConfig success");
		} 
		catch ( Exception e ) {
			Log.e(LOG_TAG, "Error in updateRouterConfig", e );
		} 
		finally {
			if ( sqlDb != null ) sqlDb.close( );
		}

	}

	/**
	 * Removes only rows whose id is "RouterConfig"; until something inserts again, getRouterConfig
	 * returns null.
	 */
	public void deleteRouterConfig() {
		Log.i(LOG_TAG, "In deleteRouterConfig");
		SQLiteDatabase sqlDb = mDatabaseOpenHelper.getWritableDatabase( );
		try {
			sqlDb.delete( ROUTER_CONFIG_TABLE, COLUMN_ID + " = 'RouterConfig'", null );
		} 
		catch ( Exception e ) {
			Log.e(LOG_TAG, "Error in deleteRouterConfig", e );
		} 
		finally {
			if ( sqlDb != null ) sqlDb.close( );
		}

	}

	/**
	 * Returns null both when no settings row exists and when reading or parsing fails, so callers
	 * cannot tell the two apart.
	 */
	public RouterSettings getRouterConfig() {
		SQLiteDatabase sqlDb = null;
		Cursor cursor = null;
		RouterSettings routerConfig = null;
		try {
			Log.i(LOG_TAG, "In getRouterConfig");
			sqlDb = mDatabaseOpenHelper.getReadableDatabase( );
			String selectQuery = "SELECT router_ip, admin_user, admin_pass, notification, enable_auto_connect, disable_ac_at_night, disable_sound, " +
			"auto_connect_interval" + 
			" FROM " + ROUTER_CONFIG_TABLE + " WHERE id = " + "'RouterConfig'";

			cursor = sqlDb.rawQuery( selectQuery, null );

			// Only the first matching row is mapped.
			if ( cursor.moveToFirst( ) ) {
				routerConfig = new RouterSettings( );
				routerConfig.setIpaddress( cursor.getString( cursor.getColumnIndex( COLUMN_IP_ADDRESS ) ) );
				routerConfig.setAdminUsername( cursor.getString( cursor.getColumnIndex( COLUMN_ADMIN_USER ) ) );
				routerConfig.setAdminPassword( cursor.getString( cursor.getColumnIndex( COLUMN_ADMIN_PASS ) ) );
				// Boolean.valueOf yields true only for "true" ignoring case; null or any other
				// text gives false.
				routerConfig.setEnableNotification( Boolean.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN_ENABLE_NOTIFICATION ) ) ) );
				routerConfig.setEnableAutoConnect( Boolean.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN_ENABLE_AUTO_CONNECT ) ) ) );
				routerConfig.setDisableAutoConnectAtNight( Boolean.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN_DISABLE_AUTO_CONNECT_AT_NIGHT ) ) ) );
				routerConfig.setDisableSound( Boolean.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN_DISABLE_SOUND ) ) ) );
				// Integer.valueOf of null or non-numeric text throws NumberFormatException, which
				// the catch turns into a null result; stored "300" becomes 300.
				routerConfig.setAutoConnectIntervalInSecs( Integer.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN_AUTO_CONNECT_INTERVAL ) ) ) );
			}
		} 
		catch ( Exception e ) {
			Log.e(LOG_TAG, "Error in getRouterConfig", e );
			return null;
		} 
		finally {
			if ( cursor != null ) cursor.close( );
			if ( sqlDb != null ) sqlDb.close( );
		}
		return  routerConfig;
	}

	/**
	 * Never returns null: on error or an empty table the page map is empty, or partly filled if
	 * the error came mid-loop.
	 */
	public RouterMetadata getRouterMetadata() {
		SQLiteDatabase sqlDb = null;
		Cursor cursor = null;
		RouterMetadata routerMetadata = new RouterMetadata(); 
		try {
			Log.i(LOG_TAG, "In getRouterMetadata");
			sqlDb = mDatabaseOpenHelper.getReadableDatabase( );
			String selectQuery = "SELECT page, method, url, form_data, verification, extract FROM " 
				+ ROUTER_METADATA_TABLE;
			cursor = sqlDb.rawQuery( selectQuery, null );

			Log.i(LOG_TAG, "getRouterMetadata Cursor: " + cursor);
			if ( cursor != null && cursor.moveToFirst( ) ) {

				do {
					RouterPageInfo routerPageInfo = new RouterPageInfo( 
							cursor.getString( cursor.getColumnIndex( COLUMN_PAGE ) ),
							cursor.getString( cursor.getColumnIndex( COLUMN_METHOD ) ),
							cursor.getString( cursor.getColumnIndex( COLUMN_URL ) ),
							cursor.getString( cursor.getColumnIndex( COLUMN_FORM_DATA ) ),
							cursor.getString( cursor.getColumnIndex( COLUMN_VERIFICATION ) ),
							cursor.getString( cursor.getColumnIndex( COLUMN_EXTRACT ) )
					);

					Log.i(LOG_TAG, "Getting page info: " + routerPageInfo);
					// Keyed by page name; the UNIQUE constraint on page keeps one row from
					// overwriting another here.
					routerMetadata.getPageMap().put( routerPageInfo.getPage(), routerPageInfo );
				} while ( cursor.moveToNext( ) );
			}
		} 
		catch ( Exception e ) {
			Log.e(LOG_TAG, "Error in getRouterMetadata", e );
		} 
		finally {
			if ( cursor != null ) cursor.close( );
			if ( sqlDb != null ) sqlDb.close( );
		}
		return  routerMetadata;
	}

	/**
	 * SQLiteOpenHelper defers opening until the first getReadableDatabase or getWritableDatabase
	 * call, which then runs onCreate for a new file or onUpgrade for an older version.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {

		/**
		 * Set only from the db passed to onCreate; the outer class never reads it.
		 */
		private SQLiteDatabase mDatabase;

		/**
		 * Unlike the metadata table, this schema puts no key on id.
		 */
		private static final String CREATE_TABLE_ROUTER_CONFIG =
			"CREATE TABLE IF NOT EXISTS " + ROUTER_CONFIG_TABLE + " " +
			"(" +
			COLUMN_ID + " TEXT, " +
			COLUMN_IP_ADDRESS + " TEXT, " +
			COLUMN_ADMIN_USER + " TEXT, " +
			COLUMN_ADMIN_PASS + " TEXT, " +
			COLUMN_ENABLE_NOTIFICATION + " TEXT, " + 
			COLUMN_ENABLE_AUTO_CONNECT + " TEXT, " +
			COLUMN_DISABLE_AUTO_CONNECT_AT_NIGHT + " TEXT, " +
			COLUMN_DISABLE_SOUND + " TEXT, " +
			COLUMN_AUTO_CONNECT_INTERVAL + " TEXT " +
			");";

		/**
		 * The UNIQUE constraint on page makes a second insert of the same page fail, which is how
		 * reseeding skips pages already present.
		 */
		private static final String CREATE_TABLE_ROUTER_METADATA =
			"CREATE TABLE IF NOT EXISTS " + ROUTER_METADATA_TABLE + " " +
			"(" +
			COLUMN_PAGE + " TEXT, " +
			COLUMN_METHOD + " TEXT, " +
			COLUMN_URL + " TEXT, " +
			COLUMN_FORM_DATA + " TEXT, " +
			COLUMN_VERIFICATION + " TEXT, " +
			COLUMN_EXTRACT + " TEXT, " +
			"CONSTRAINT PAGE_INDEX UNIQUE (" + COLUMN_PAGE + ") " +
			")";


		public DatabaseOpenHelper( Context context ) {
			super( context, DATABASE_NAME, null, DATABASE_VERSION );
			Log.i(LOG_TAG, "In DatabaseOpenHelper constructor");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each table is created in its own try, so a failure on one is logged without
			// preventing the other, and IF NOT EXISTS makes a rerun harmless.
			mDatabase = db;
			Log.i( LOG_TAG, "In onCreate Sql Db" );
			try {
			    mDatabase.execSQL(CREATE_TABLE_ROUTER_CONFIG);
			    Log.i(LOG_TAG, "Created table: " + CREATE_TABLE_ROUTER_CONFIG );
			} catch ( Exception e ) {
				Log.e(LOG_TAG, "Error creating table", e );
			}
			
			try {
				mDatabase.execSQL(CREATE_TABLE_ROUTER_METADATA);
				Log.i(LOG_TAG, "Created table: " + CREATE_TABLE_ROUTER_METADATA );
			} catch ( Exception e ) {
				Log.e(LOG_TAG, "Error creating table", e );
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// The version numbers are only logged: any older schema is dropped wholesale and
			// recreated empty, leaving setInitialConfig to repopulate the defaults.
			db.execSQL("DROP TABLE IF EXISTS " + ROUTER_CONFIG_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ROUTER_METADATA_TABLE);
			onCreate(db);
		}

	}

	/**
	 * Replaces any previous listener.
	 */
	public void registerListener(DatabaseChangeListener listener ) 
	{
		databaseChangeListener = listener;
	}

	/**
	 * Runs from the constructor, so seeding happens when the singleton is built. Both steps share
	 * one catch, so a failure is logged rather than thrown out of getInstance.
	 */
	public synchronized void setInitialConfig( )
	{
		try {
			Log.w(LOG_TAG, "Setting initial config");
			RouterSettings routerConfig = getRouterConfig( );
			// Null means either no row or an unreadable one, such as a non-numeric interval; in
			// the second case a further default row is added alongside it.
			if ( routerConfig == null )
			{
				Log.w(LOG_TAG, "No router config found, inserting default configuration");

				routerConfig = new RouterSettings(
						Constants.DEFAULT_ROUTER_IPADDR, Constants.DEFAULT_ROUTER_USERNAME, Constants.DEFAULT_ROUTER_PASSWORD,
						Constants.DEFAULT_ENABLE_NOTIFICATION, 
						Constants.DEFAULT_ENABLE_AUTO_CONNECT,
						Constants.DEFAULT_DISABLE_AUTO_CONNECT_AT_NIGHT,
						Constants.DEFAULT_DISABLE_SOUND,
						Constants.DEFAULT_AUTO_CONNECT_INTERVAL_IN_SECS );
				insertRouterConfig( routerConfig );

				// Re-read so the log shows the values as stored and parsed back.
				routerConfig = getRouterConfig( );
				Log.w(LOG_TAG, "Router configuration after setting default: "  + routerConfig );
			}

			RouterMetadata routerMetadata = getRouterMetadata( );			
			// Six matches the number of default pages inserted below. For example, with five pages
			// stored, 5 != 6 triggers reseeding: the five existing pages fail their UNIQUE insert
			// and return -1, and only the missing one is added. With seven stored pages the check
			// also triggers, but every default insert fails and the table is left unchanged.
			if ( routerMetadata == null || routerMetadata.getPageMap( ).isEmpty( ) || 
					routerMetadata.getPageMap( ).size( ) != 6 ) {
				Log.w(LOG_TAG, "No router meta found, inserting default metadata");				           

				// Templates keep brace placeholders such as {RouterIp} and {Username} verbatim.
				// The arguments are page, method, URL, form data, verification and extract, the
				// same order getRouterMetadata uses when rebuilding each entry.
				RouterPageInfo routerPageInfo = new RouterPageInfo( 
						"Login",
						"post",
						"http://{RouterIp}/goform/formLogin",
						"{\n" +
						"\t\"login_n\": \"{Username}\",\n" + 
						"\t\"login_pass\": \"BaseEncode({Password})\",\n" + 
						"\t\"curTime\": \"{DateTime}\",\n" + 
						"\t\"login_name\": \"\",\n" + 
						"\t\"FILECODE\": \"\",\n" + 
						"\t\"VERIFICATION_CODE\": \"\",\n" + 
						"\t\"VER_CODE\": \"\"\n" + 
						"}",
						"txtUserNameBlank",
						""  
				);
				insertRouterMetadata( routerPageInfo );

				// Extract is JSON text naming a response type and fields; verification is left
				// empty for this page.
				routerPageInfo = new RouterPageInfo( 
						"InternetStatus",
						"get",
						"http://{RouterIp}/Status/wan_connection_status.asp",
						"",
						"",
						"{\n" +
						"\t\"type\": \"xml\",\n" + 
						"\t\"ip_address\": \"wan_ip_address\",\n" + 
						"\t\"gateway\": \"wan_gateway\"\n" + 
						"}"
				);
				insertRouterMetadata( routerPageInfo );

				routerPageInfo = new RouterPageInfo( 
						"Connect",
						"get",
						"http://{RouterIp}/Status/wan_button_action.asp?connect=true",
						"",
						"<status>Done</status>",
						""
				);
				insertRouterMetadata( routerPageInfo );

				routerPageInfo = new RouterPageInfo( 
						"Disconnect",
						"get",
						"http://{RouterIp}/Status/wan_button_action.asp?connect=false",
						"",
						"<status>Done</status>",
						""
				);
				insertRouterMetadata( routerPageInfo );

				routerPageInfo = new RouterPageInfo( 
						"GetLogs",
						"get",
						"http://{RouterIp}/Gatewaylog.txt",
						"",
						"",
						"{\n" +
						"\t\"type\": \"txt\"\n" +
						"}"
				);
				insertRouterMetadata( routerPageInfo );			

				routerPageInfo = new RouterPageInfo( 
						"ClearLogs",
						"post",
						"http://{RouterIp}/goform/formSetLog",
						"{\n" +
						"\t\"settingsChanged\": \"1\",\n" + 
						"\t\"action\": \"clear\",\n" + 
						"\t\"curTime\": \"{DateTime}\",\n" + 
						"\t\"curpage\": \"1\"\n" + 
						"}",
						"",
						""
				);
				insertRouterMetadata( routerPageInfo );

				// Re-read only for the log line that follows.
				routerMetadata = getRouterMetadata( );
				Log.w(LOG_TAG, "Router metadata after setting default: " + routerMetadata);
			}        
		} catch ( Exception e ) {
			Log.e(LOG_TAG, "Error in setInitialConfig", e ); 
		}
	}

}
