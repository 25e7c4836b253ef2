/*
 * Answers hospital searches and lookups from two read-only SQLite databases that ship as app
 * assets: hospitals.db, with the Zips and HospGeocodes tables, is reached through DatabaseHelper,
 * and ratings.db, with the hospitals table, through DatabaseHelperSecond. The copy methods write
 * each asset over its file in the databases folder, and the open methods or any query then read
 * that file. Each query puts its connection into the shared _db field. closeManager releases _db
 * and both helpers. The two searches run matching queries on both databases and merge the rows
 * using Hospital's equals. A HospGeocodes row either adds a new hospital or gives its phone to a
 * matching hospital already found.
 */
package com.sybevik.ratings.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.sybevik.ratings.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class SQLManager {
	/**
	 * Holds the connection set by the most recent query or openDataBase call, so it may belong to
	 * either database; each helper's close() closes it whichever database it belongs to.
	 */
	private SQLiteDatabase _db;
	private Context _context;
	private static SQLManager _instance;
	private DatabaseHelper _dbHelper;
	private DatabaseHelperSecond _dbHelperSecond;
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME_SECOND= "ratings.db";
	public static final String DATABASE_NAME = "hospitals.db";
	/**
	 * The folder the helpers open their databases in, taken from the context when the manager is
	 * made, so the copied assets land where the helpers read them.
	 */
	public static String DATABASE_NAME_WITH_PATH;
	/**
	 * Turns the meters from Location.distanceBetween into miles in searchByLat: 16093.44 m /
	 * 1609.344 = 10.0 miles.
	 */
	public static final double METERS_PER_MILE = 1609.344;

	/**
	 * Whitespace-only input passes the empty check but trims to "", so "  " returns "" while null
	 * or "" returns "N/A".
	 */
	public static String toTrim(String string){
	    if(string != null && !string.equals("")){
	    	return string.trim();
	    }else{
	    	return "N/A";
	    }
		
	}
	
	
	
    /**
     * The first call builds the manager; later calls return that instance and ignore their
     * context.
     */
    public static SQLManager getInstance(Context context) {
        if (_instance == null) { 
            _instance = new SQLManager(context);
        } 
        return _instance;
    } 
    
    private SQLManager(Context context) {
    	_context = context;
		// This is set before the helpers exist because their check, copy and open methods build
		// full file paths from it, such as the databases folder + "/" + "ratings.db".
		DATABASE_NAME_WITH_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		_dbHelper = new DatabaseHelper(context);
		_dbHelperSecond = new DatabaseHelperSecond(context);
	}
	

    
    
    
    //get zip number FOR FIRST _dbHelper
    public ArrayList<String> getZip() { 
    	// Returns the ZipCode of every Zips row in hospitals.db, in the order SQLite gives them,
    	// with duplicates kept.
    	_db = _dbHelper.getReadableDatabase();
    	ArrayList<String> _zipCodes = new ArrayList<String>();
		String q = "SELECT *  FROM Zips";
	        Cursor cursor = _db.rawQuery(q, null);
	        while (cursor.moveToNext()) {
	        	_zipCodes.add(cursor.getString(cursor.getColumnIndex("ZipCode")));
	        }
	    cursor.close();
	    return _zipCodes;
	    }
    
    
   //get name FOR SECONDARY _dbHelper
    public ArrayList<String> getName() { 
    	// Returns hospital_name from every hospitals row in ratings.db.
    	_db = _dbHelperSecond.getReadableDatabase();
    	ArrayList<String> _names = new ArrayList<String>();
		String q = "SELECT *  FROM hospitals";
        Cursor cursor = _db.rawQuery(q, null);
        while (cursor.moveToNext()) {
        	_names.add(cursor.getString(cursor.getColumnIndex("hospital_name")));
        }
        cursor.close();
        return _names;

	    }
    

	public void closeManager() {
		if (_db != null) {
			_db.close();
		} 
		
		_dbHelper.close();
		_dbHelperSecond.close();
	} 
	
	/**
	 * This is the main method when opening the connection and the data File on a device.
	 * @throws SQLException
	 */
	public void openData() throws SQLException {
		// Opens hospitals.db read-only into _db; this only works once the file exists, normally
		// after copyData.
		_dbHelper.openDataBase();
	}
	
	public void openSecondData() throws SQLException {
		_dbHelperSecond.openDataBase();
	}

	/**
	 * This is the main method when copying the file on a device
	 * @throws SQLException
	 * @throws IOException
	 */
	public void copyData() throws SQLException, IOException {
		// Overwrites hospitals.db on the device with the bundled asset.
		_dbHelper.copyDataBase();
	}
	
	public void copySecondData() throws SQLException, IOException {
		_dbHelperSecond.copyDataBase();
	}
	
	/**
	 * Empty onCreate and onUpgrade mean the framework only makes an empty file; the tables come
	 * solely from the copied asset.
	 */
	private class DatabaseHelperSecond extends SQLiteOpenHelper {
		
		
		public DatabaseHelperSecond(Context context) {
			super(context, DATABASE_NAME_SECOND, null, DATABASE_VERSION);
		}
		
		public void createDataBase() throws IOException {
			// The copy runs only when a read-only open of the file fails; an IOException from the
			// copy is rethrown as an Error.
			boolean dbExist = checkDataBase();
			if (!dbExist) {
				// Opening through the helper first creates the databases folder and a file for the
				// copy to overwrite.
				getReadableDatabase();
				try {
					copyDataBase();
				} catch (IOException e) {
					throw new Error("Error copying database");
				}
			}
		}
		
		 private boolean checkDataBase() {
			    SQLiteDatabase checkDB = null;
			    try {
			        // Any SQLiteException is swallowed, leaving checkDB null, so "cannot open"
			        // counts as "does not exist".
			        checkDB = SQLiteDatabase.openDatabase(DATABASE_NAME_WITH_PATH + DATABASE_NAME_SECOND, null, SQLiteDatabase.OPEN_READONLY);
			    } catch (SQLiteException e) {
			    }
			    if (checkDB != null) {
			        checkDB.close();
			    }
			    return checkDB != null;
		     }

		    
		    /**
		     * Overwrites the file in the databases directory with the bundled asset of the same
		     * name, copied in 1 KB chunks. The helper's own connection to the empty file is closed
		     * first, or it would go on reading that file instead of the copy.
		     */
		    private void copyDataBase() throws IOException {
		    	getReadableDatabase();
		    	close();

		        InputStream myInput = _context.getAssets().open(DATABASE_NAME_SECOND);
		        String outFileName = DATABASE_NAME_WITH_PATH + DATABASE_NAME_SECOND;
		        OutputStream myOutput = new FileOutputStream(outFileName);
		        byte[] buffer = new byte[1024];
		        int length;
		        // read returns -1 at end of stream, which ends the loop.
		        while ((length = myInput.read(buffer)) > 0) {
		            myOutput.write(buffer, 0, length);
		        }
		        myOutput.flush();
		        myOutput.close();
		        myInput.close();

		    }

		    public void openDataBase() throws  SQLException {
		        String myPath = DATABASE_NAME_WITH_PATH + DATABASE_NAME_SECOND;
		        // Replaces the manager's shared _db, whichever database it held before.
		        _db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		    }

		    @Override
			public synchronized void close() {
		        // Closes the shared _db first, then the helper's own connection.
		        if (_db != null) {
		        	_db.close();
		        }
		        super.close();
			}
		    
			@Override
			public void onCreate(SQLiteDatabase db) {}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		
		public void createDataBase() throws IOException {
			boolean dbExist = checkDataBase();
			if (!dbExist) {
				getReadableDatabase();
				try {
					copyDataBase();
				} catch (IOException e) {
					throw new Error("Error copying database");
				}
			}
		}
		
		 private boolean checkDataBase() {
			    SQLiteDatabase checkDB = null;
			    try {
			        checkDB = SQLiteDatabase.openDatabase(DATABASE_NAME_WITH_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
			    } catch (SQLiteException e) {
			    }
			    if (checkDB != null) {
			        checkDB.close();
			    }
			    return checkDB != null;
		     }

		    
		    /**
		     * Does the same close-then-overwrite copy as the ratings helper, here from the
		     * hospitals.db asset.
		     */
		    private void copyDataBase() throws IOException {
		    	getReadableDatabase();
		    	close();

		        InputStream myInput = _context.getAssets().open(DATABASE_NAME);
		        String outFileName = DATABASE_NAME_WITH_PATH + DATABASE_NAME;
		        OutputStream myOutput = new FileOutputStream(outFileName);
		        byte[] buffer = new byte[1024];
		        int length;
		        while ((length = myInput.read(buffer)) > 0) {
		            myOutput.write(buffer, 0, length);
		        }
		        myOutput.flush();
		        myOutput.close();
		        myInput.close();

		    }

		    public void openDataBase() throws  SQLException {
		        String myPath = DATABASE_NAME_WITH_PATH + DATABASE_NAME;
		        // Replaces the shared _db with a read-only connection to hospitals.db.
		        _db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		    }

		    @Override
			public synchronized void close() {
		        if (_db != null) {
		        	_db.close();
		        }
		        super.close();
			}
		    
			@Override
			public void onCreate(SQLiteDatabase db) {}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
	
	
	/**
	 * Search by name, address, city, state and zip.
	 * Pass values as null, if they are not necessary in the search criteria.
	 * Always check for optional parameters in the query
	 */
		
	public ArrayList<Hospital> searchByName(String name, String address, String city, String state, String zip) {
		// The two vectors run in parallel: the i-th clause's "?" is bound to the i-th argument.
		Vector<String> whereComps = new Vector<String>();
		Vector<String> whereArgs = new Vector<String>();
		ArrayList<Hospital> allHospitals = new ArrayList<Hospital>();
		ArrayList<Hospital> hospitalsTotal = new ArrayList<Hospital>();
		

		if (name != null && !name.equals("")) {
			whereComps.add("hospital_name LIKE ?");
			// Name, address and zip match as substrings. " Mercy " becomes "%Mercy%", while a
			// whitespace-only value becomes "%N/A%" through toTrim.
			whereArgs.add("%" + toTrim(name) + "%");
		}
		
		if (address != null && !address.equals("")) {
			whereComps.add("address LIKE ?");
			whereArgs.add("%" + toTrim(address) + "%");
		}
		
		if (city != null && !city.equals("")) {
			// City and state must match exactly after trimming, with case ignored on both sides
			// through UPPER.
			whereComps.add("UPPER(city) = UPPER(?)");
			whereArgs.add(toTrim(city));
		}
		
		if (state != null && !state.equals("")) {
			whereComps.add("UPPER(state_abreviation) = UPPER(?)");
			whereArgs.add(toTrim(state));
		}
	
		if (zip != null && !zip.equals("")) {
			whereComps.add("zip_code LIKE ?");
			whereArgs.add("%" + toTrim(zip) + "%");
		}
		
		_db = _dbHelperSecond.getReadableDatabase();
		
		String where = "";
		// Joins the clauses with AND, e.g. "hospital_name LIKE ? AND UPPER(city) = UPPER(?)".
		for (int i = 0; i < whereComps.size(); i++) {
			where += whereComps.get(i);
			if (i < whereComps.size() - 1) 
				where += " AND ";
		}
		
		// With every criterion null or empty, neither query runs and an empty list is returned.
		if (!where.equals("")) {
			String query = String.format("SELECT * FROM hospitals WHERE %s ORDER BY hospital_name", where);
			
			Cursor cursor = _db.rawQuery(query, whereArgs.toArray(new String[0]));
			allHospitals = Hospital.hospitalFromDictionary(cursor);
			cursor.close();
			
			// Drops rows equal to a hospital already collected, keeping the first.
			for (Hospital hosp : allHospitals) {
				if(!hospitalsTotal.contains(hosp)){
					hospitalsTotal.add(hosp);
				}
				
			}
			 
		}
		
		
		
		
		
		//SECOND QUERY FOR HOSPITALS2
		Vector<String> whereComps2 = new Vector<String>();
		// Applies the same criteria to the HospGeocodes column names in hospitals.db.
		Vector<String> whereArgs2 = new Vector<String>();

		if (name != null && !name.equals("")) {
			whereComps2.add("Name LIKE ?");
			whereArgs2.add("%" + toTrim(name) + "%");
		}
		
		if (address != null && !address.equals("")) {
			whereComps2.add("Address LIKE ?");
			whereArgs2.add("%" + toTrim(address) + "%");
		}
		
		if (city != null && !city.equals("")) {
			whereComps2.add("UPPER(City) = UPPER(?)");
			whereArgs2.add(toTrim(city));
		}
		
		if (state != null && !state.equals("")) {
			whereComps2.add("UPPER(State) = UPPER(?)");
			whereArgs2.add(toTrim(state));
		}
	
		if (zip != null && !zip.equals("")) {
			whereComps2.add("ZIP LIKE ?");
			whereArgs2.add("%" + toTrim(zip) + "%");
		}
		
		_db = _dbHelper.getReadableDatabase();
		
		String where2 = "";
		for (int i = 0; i < whereComps2.size(); i++) {
			where2 += whereComps2.get(i);
			if (i < whereComps2.size() - 1) 
				where2 += " AND ";
		}
		
		if (!where2.equals("")) {
			
			String query2 = String.format("SELECT * FROM HospGeocodes WHERE %s ORDER BY Name", where2);

			Cursor cursor2 = _db.rawQuery(query2, whereArgs2.toArray(new String[0]));
			allHospitals = Hospital.hospitalFromGeocodes(cursor2);
			cursor2.close();
			
						
			for (Hospital hosp : allHospitals) {
				// Geocode rows whose name is null, empty or "N/A" are ignored.
				if(hosp.getHospital_name() != null && !"".equals(hosp.getHospital_name()) && !"N/A".equals(hosp.getHospital_name())){
					if(!hospitalsTotal.contains(hosp))
					{
						hospitalsTotal.add(hosp);
					}else
					{
						// For a hospital already found in ratings.db, only the phone is taken from
						// the geocode row; its other fields stay as they are.
						hospitalsTotal.get(hospitalsTotal.indexOf(hosp)).setPhone(hosp.getPhone());
					}
					
				}
				
			
			}






		}
		 
		//sort by name
		Collections.sort(hospitalsTotal, new Comparator<Hospital>() {
				        // Sorts the merged list by name, ignoring case, so both sources
				        // interleave.
				        public int compare(Hospital s1, Hospital s2) {
				        	return s1.getHospital_name().compareToIgnoreCase( s2.getHospital_name());
				        }
				});	
		    
	        
		return hospitalsTotal;
	}
	
	
	/**
	 * Search within a latitude/longitude box around the given point and radius,
	 * sorted by distance.
	 */
	public ArrayList<Hospital> searchByLat(Double lat, Double lon, Double radius) {
		ArrayList<Hospital> allHospitals = new ArrayList<Hospital>();
		ArrayList<Hospital> hospitalsTotal = new ArrayList<Hospital>();
		
		// The box spans radius/69 degrees of latitude and radius/53 of longitude; a 10-mile radius
		// gives about ±0.1449° and ±0.1887°.
		double latitude_delta = radius / 69; // miles per degree
		double longitude_delta = radius / 53; // miles per degree
		
		//FIRST QUERY FOR HOSPITALS
		String query = String.format(
				Locale.US,
				"SELECT * FROM hospitals WHERE latitude > %.5f AND latitude < %.5f AND longitude > %.5f AND longitude < %.5f",
				lat-latitude_delta,
				lat+latitude_delta,
				lon-longitude_delta,
				lon+longitude_delta
				);
		// Locale.US makes the bounds use a dot decimal separator, which the SQL needs; the bounds
		// are strict and written with five decimals.
		System.out.println(query);
		_db = _dbHelperSecond.getReadableDatabase();
		// This cursor stays open until the end of the method and is closed with cursor2.
		Cursor cursor = _db.rawQuery(query, null);
		allHospitals = Hospital.hospitalFromDictionary(cursor);
		for (Hospital hosp : allHospitals) {
			if(!hospitalsTotal.contains(hosp)){
				hospitalsTotal.add(hosp);
			}
		}
		
		
		//SECOND QUERY FOR HOSPITALS2
		String query2 = String.format(
				Locale.US,
				"SELECT * FROM HospGeocodes WHERE LatGoogle > %.5f AND LatGoogle < %.5f AND LongGoogle > %.5f AND LongGoogle < %.5f",
				lat-latitude_delta,
				lat+latitude_delta,
				lon-longitude_delta,
				lon+longitude_delta
				);
		
		System.out.println(query2);
		
		
		_db = _dbHelper.getReadableDatabase();
		Cursor cursor2 = _db.rawQuery(query2, null);
		allHospitals = Hospital.hospitalFromGeocodes(cursor2);
		
		
		for (Hospital hosp : allHospitals) {
			
			
			// The same merge as in searchByName: named geocode rows add new hospitals or set the
			// phone of one already found.
			if(hosp.getHospital_name() != null && !"".equals(hosp.getHospital_name()) && !"N/A".equals(hosp.getHospital_name())){
				if(!hospitalsTotal.contains(hosp))
				{
					hospitalsTotal.add(hosp);
				}else
				{
					hospitalsTotal.get(hospitalsTotal.indexOf(hosp)).setPhone(hosp.getPhone());
				}
				
			}
			
		
		}

		// One array serves every call because distanceBetween writes the distance in meters into
		// meters[0]. Corner hits of the square box can lie beyond the radius and are kept.
		float[] meters = new float[1];
		for (Hospital hosp : hospitalsTotal) {
			Location.distanceBetween(lat, lon, hosp.getLatitude(), hosp.getLongitude(), meters);
			hosp.setDistanceToCurrent(meters[0] / METERS_PER_MILE);
		}

		//sort by distance
		Collections.sort(hospitalsTotal, new Comparator<Hospital>() {
	        public int compare(Hospital s1, Hospital s2) {
	        	return s1.compareDistance(s2);
			}
		});
			
		
		// Both cursors are closed only after the lists have been built and sorted.
		cursor.close();
		cursor2.close();
		
		return hospitalsTotal;
	}
	
	/**
	 * Returns the first ratings.db row whose provider_id equals pId, or null when none matches.
	 */
	public Hospital findHospitalByProviderId(String pId) {
		Hospital hospital = null;
		String query = "SELECT * FROM hospitals WHERE provider_id = ?";
		_db = _dbHelperSecond.getReadableDatabase();
		Cursor cursor = _db.rawQuery(query, new String[] { String.valueOf(pId) });
		ArrayList<Hospital> hospitals = Hospital.hospitalFromDictionary(cursor);
		if (hospitals.size() > 0) hospital = hospitals.get(0);
		cursor.close();
		return hospital;
	}
	

	/**
	 * Matches Name exactly after trimming, so a null or empty name looks for "N/A"; returns the
	 * first match's phone, or null if no row matches.
	 */
	public String findPhoneByHospitalName(String name) {
		Hospital hospital = null;
		String query = "SELECT * FROM HospGeocodes WHERE Name = ?";
		_db = _dbHelper.getReadableDatabase();
		Cursor cursor = _db.rawQuery(query, new String[] { toTrim(name) });
		ArrayList<Hospital> hospitals = Hospital.hospitalFromGeocodes(cursor);
		if (hospitals.size() > 0) hospital = hospitals.get(0);
		cursor.close();
		
		return hospital != null ? hospital.getPhone() : null;
	}
	
	
	public Hospital findHospitalById(String pId) {
		Hospital hospital = null;
		// Looks up by sybevik_id and returns the first match, or null.
		String query = "SELECT * FROM hospitals WHERE sybevik_id = ?";
		
		_db = _dbHelperSecond.getReadableDatabase();
		Cursor cursor = _db.rawQuery(query, new String[] { String.valueOf(pId) });
		ArrayList<Hospital> hospitals = Hospital.hospitalFromDictionary(cursor);
		if (hospitals.size() > 0) hospital = hospitals.get(0);
		cursor.close();
		return hospital;
	}	
	
	

	
	/**
	 * -1 is shown as "N/A"; any other score gets one decimal in the default locale, e.g. 3.456
	 * becomes "3.5".
	 */
	public String formatScore(Double d) {
		if (d == -1) {
			return "N/A";
		} else {
			return String.format("%.1f", d);
		}
	}

	/**
	 * "N unit(s) ago" in the largest whole unit, from years down to seconds, between the date and
	 * now.
	 */
	public String elapsedTime(Date date) {
		String elapsedUnits = "%d %s ago";
		String timeUnit = "";
		int number = 0;
		Calendar calendarNow = Calendar.getInstance();
		calendarNow.setTimeInMillis(System.currentTimeMillis());
		Calendar calendarFromDate = Calendar.getInstance();
		calendarFromDate .setTime(date);

		// The three arrays are read by the same index: the calendar field, its singular text and
		// its plural text.
		int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
		int[] units = { R.string.TEXT_YEAR, R.string.TEXT_MONTH, R.string.TEXT_WEEK, R.string.TEXT_DAY, R.string.TEXT_HOUR, R.string.TEXT_MINUTE, R.string.TEXT_SECOND };
		int[] pluralUnits = { R.string.TEXT_YEAR_PLURAL, R.string.TEXT_MONTH_PLURAL, R.string.TEXT_WEEK_PLURAL, R.string.TEXT_DAY_PLURAL, R.string.TEXT_HOUR_PLURAL, R.string.TEXT_MINUTE_PLURAL, R.string.TEXT_SECOND_PLURAL };
		// Stops at the first unit, largest first, with a nonzero count. A date now or in the
		// future gets 0 for every unit and ends as "0" with the seconds plural text.
		for (int i = 0; i < fields.length && number == 0; i++) {
			// Counts the whole units that fit between the date and now.
			Calendar step = (Calendar) calendarFromDate.clone();
			step.add(fields[i], 1);
			// Each try adds number + 1 units to the original date rather than stepping from the
			// last try. For a date 2 years 3 months ago, +1 and +2 years are not after now, +3 is,
			// giving 2.
			while (!step.after(calendarNow)) {
				number++;
				step = (Calendar) calendarFromDate.clone();
				step.add(fields[i], number + 1);
			}
			// The singular text is used only when the count is exactly 1; it is fetched on every
			// pass, so the last unit tried wins.
			timeUnit = _context.getString(number == 1 ? units[i] : pluralUnits[i]);
		}

		return String.format(elapsedUnits, number, timeUnit);
	}


}
