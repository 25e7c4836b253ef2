/*
 * Holds one hospital record for an Android app: identity, contact and location fields, an integer
 * rate, a set of quality measures each paired with an _ave companion, a distance to the current
 * position and a date. Two static factories walk a Cursor row by row and build lists of these
 * records. One reads a table whose columns share the field names; the other reads a geocode table
 * with different column names that carries only identity, contact and coordinates. Both factories
 * store -1 as the distance, and compareDistance sees that value until setDistanceToCurrent stores
 * another. Equality and hashing use the provider id with its leading zeros removed, and shareText
 * and full_address render the record as text.
 */
package com.sybevik.ratings.data;

import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every field is a primitive, a String or a Date, so a whole record can go through Java
 * serialization, for example inside an Android Intent extra or Bundle.
 */
public class Hospital implements Serializable {

	/**
	 * Both factories set this to -1, so a record whose distance was never set sorts before any
	 * record with a real, non-negative distance under compareDistance.
	 */
	double distanceToCurrent;
	/**
	 * Filled from the "id" column by hospitalFromDictionary; records from hospitalFromGeocodes
	 * keep the int default of 0.
	 */
	int dbId;
	
	public int getDbId() {
		return dbId;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
	/**
	 * Provider id as read from the cursor; trimId, equals and hashCode all derive from it, so it
	 * must be non-null before a record is compared or put in a hash-based collection.
	 */
	String provider_id;
	public String getProvider_id() {
		return provider_id;
	}
	public void setProvider_id(String provider_id) {
		this.provider_id = provider_id;
	}
	/**
	 * hospitalFromGeocodes sets this to an empty string rather than leaving it null.
	 */
	String sybevik_id;
	public String getSybevik_id() {
		return sybevik_id;
	}
	public void setSybevik_id(String sybevik_id) {
		this.sybevik_id = sybevik_id;
	}
	String hospital_name;
	public String getHospital_name() {
		return hospital_name;
	}
	public void setHospital_name(String hospital_name) {
		this.hospital_name = hospital_name;
	}
	String address;
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	String city;
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	String state_abreviation;
	public String getState_abreviation() {
		return state_abreviation;
	}
	public void setState_abreviation(String state_abreviation) {
		this.state_abreviation = state_abreviation;
	}
	String zip_code;
	
	public String getZip_code() {
		return zip_code;
	}
	public void setZip_code(String zip_code) {
		this.zip_code = zip_code;
	}
	String phone;
	
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	double latitude;
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	double longitude;
	
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	/**
	 * hospitalFromDictionary reads this from the "rate" column; hospitalFromGeocodes sets -1.
	 * shareText turns 5 through 1 into a letter grade and 0 into "Pending", and any other value,
	 * -1 included, into "NR".
	 */
	int rate;
	
	public int getRate() {
		return rate;
	}
	public void setRate(int rate) {
		this.rate = rate;
	}
	/**
	 * The measure fields from here down to psi15 are filled only by hospitalFromDictionary;
	 * geocoded records keep 0.0 in each.
	 */
	double cpoe;
	
	public double getCpoe() {
		return cpoe;
	}
	public void setCpoe(double cpoe) {
		this.cpoe = cpoe;
	}
	double icu;


	public double getIcu() {
		return icu;
	}
	public void setIcu(double icu) {
		this.icu = icu;
	}
	double sp1;
	
	public double getSp1() {
		return sp1;
	}
	public void setSp1(double sp1) {
		this.sp1 = sp1;
	}
	double sp2;
	
	public double getSp2() {
		return sp2;
	}
	public void setSp2(double sp2) {
		this.sp2 = sp2;
	}
	double sp3;
	
	public double getSp3() {
		return sp3;
	}
	public void setSp3(double sp3) {
		this.sp3 = sp3;
	}
	double sp4;
	
	public double getSp4() {
		return sp4;
	}
	public void setSp4(double sp4) {
		this.sp4 = sp4;
	}
	double sp9;
	
	public double getSp9() {
		return sp9;
	}
	public void setSp9(double sp9) {
		this.sp9 = sp9;
	}
	double sp17;
	
	public double getSp17() {
		return sp17;
	}
	public void setSp17(double sp17) {
		this.sp17 = sp17;
	}
	double sp19;
	
	public double getSp19() {
		return sp19;
	}
	public void setSp19(double sp19) {
		this.sp19 = sp19;
	}
	double sp23;
	
	public double getSp23() {
		return sp23;
	}
	public void setSp23(double sp23) {
		this.sp23 = sp23;
	}
	double scip_inf_1;
	
	public double getScip_inf_1() {
		return scip_inf_1;
	}
	public void setScip_inf_1(double scip_inf_1) {
		this.scip_inf_1 = scip_inf_1;
	}
	double scip_inf_2;
	
	public double getScip_inf_2() {
		return scip_inf_2;
	}
	public void setScip_inf_2(double scip_inf_2) {
		this.scip_inf_2 = scip_inf_2;
	}
	double scip_inf_3;
	
	public double getScip_inf_3() {
		return scip_inf_3;
	}
	public void setScip_inf_3(double scip_inf_3) {
		this.scip_inf_3 = scip_inf_3;
	}
	double scip_inf_9;
	
	public double getScip_inf_9() {
		return scip_inf_9;
	}
	public void setScip_inf_9(double scip_inf_9) {
		this.scip_inf_9 = scip_inf_9;
	}
	double scip_vte_2;
	
	public double getScip_vte_2() {
		return scip_vte_2;
	}
	public void setScip_vte_2(double scip_vte_2) {
		this.scip_vte_2 = scip_vte_2;
	}
	double foreign_obj;
	
	public double getForeign_obj() {
		return foreign_obj;
	}
	public void setForeign_obj(double foreign_obj) {
		this.foreign_obj = foreign_obj;
	}
	double air_embolism;
	
	public double getAir_embolism() {
		return air_embolism;
	}
	public void setAir_embolism(double air_embolism) {
		this.air_embolism = air_embolism;
	}
	double pressure_ulcer;
	
	public double getPressure_ulcer() {
		return pressure_ulcer;
	}
	public void setPressure_ulcer(double pressure_ulcer) {
		this.pressure_ulcer = pressure_ulcer;
	}
	double falls;
	
	public double getFalls() {
		return falls;
	}
	public void setFalls(double falls) {
		this.falls = falls;
	}
	double clabsi;
	
	public double getClabsi() {
		return clabsi;
	}
	public void setClabsi(double clabsi) {
		this.clabsi = clabsi;
	}
	double cauti;
	
	public double getCauti() {
		return cauti;
	}
	public void setCauti(double cauti) {
		this.cauti = cauti;
	}
	double ssicolon;
	
	public double getSsicolon() {
		return ssicolon;
	}
	public void setSsicolon(double ssicolon) {
		this.ssicolon = ssicolon;
	}
	double psi4;
	
	public double getPsi4() {
		return psi4;
	}
	public void setPsi4(double psi4) {
		this.psi4 = psi4;
	}
	double psi6;

	public double getPsi6() {
		return psi6;
	}
	public void setPsi6(double psi6) {
		this.psi6 = psi6;
	}
	double psi11;
	
	public double getPsi11() {
		return psi11;
	}
	public void setPsi11(double psi11) {
		this.psi11 = psi11;
	}
	double psi12;
	
	public double getPsi12() {
		return psi12;
	}
	public void setPsi12(double psi12) {
		this.psi12 = psi12;
	}
	double psi14;
	
	public double getPsi14() {
		return psi14;
	}
	public void setPsi14(double psi14) {
		this.psi14 = psi14;
	}
	double psi15;
	
	public double getPsi15() {
		return psi15;
	}
	public void setPsi15(double psi15) {
		this.psi15 = psi15;
	}
    /**
     * Each field from here down to psi15_ave is read from the column that shares its name, the
     * measure's name with "_ave" appended.
     */
    double cpoe_ave;

	public double getCpoe_ave() {
		return cpoe_ave;
	}
	public void setCpoe_ave(double cpoe_ave) {
		this.cpoe_ave = cpoe_ave;
	}
	double icu_ave;
	
	public double getIcu_ave() {
		return icu_ave;
	}
	public void setIcu_ave(double icu_ave) {
		this.icu_ave = icu_ave;
	}
	double sp1_ave;
	
	public double getSp1_ave() {
		return sp1_ave;
	}
	public void setSp1_ave(double sp1_ave) {
		this.sp1_ave = sp1_ave;
	}
	double sp2_ave;
	
	public double getSp2_ave() {
		return sp2_ave;
	}
	public void setSp2_ave(double sp2_ave) {
		this.sp2_ave = sp2_ave;
	}
	double sp3_ave;
	
	public double getSp3_ave() {
		return sp3_ave;
	}
	public void setSp3_ave(double sp3_ave) {
		this.sp3_ave = sp3_ave;
	}
	double sp4_ave;
	
	public double getSp4_ave() {
		return sp4_ave;
	}
	public void setSp4_ave(double sp4_ave) {
		this.sp4_ave = sp4_ave;
	}
	double sp9_ave;
	
	public double getSp9_ave() {
		return sp9_ave;
	}
	public void setSp9_ave(double sp9_ave) {
		this.sp9_ave = sp9_ave;
	}
	double sp17_ave;
	
	public double getSp17_ave() {
		return sp17_ave;
	}
	public void setSp17_ave(double sp17_ave) {
		this.sp17_ave = sp17_ave;
	}
	double sp19_ave;
	
	public double getSp19_ave() {
		return sp19_ave;
	}
	public void setSp19_ave(double sp19_ave) {
		this.sp19_ave = sp19_ave;
	}
	double sp23_ave;
	
	public double getSp23_ave() {
		return sp23_ave;
	}
	public void setSp23_ave(double sp23_ave) {
		this.sp23_ave = sp23_ave;
	}
	double scip_inf_1_ave;

	public double getScip_inf_1_ave() {
		return scip_inf_1_ave;
	}
	public void setScip_inf_1_ave(double scip_inf_1_ave) {
		this.scip_inf_1_ave = scip_inf_1_ave;
	}
	double scip_inf_2_ave;
	
	public double getScip_inf_2_ave() {
		return scip_inf_2_ave;
	}
	public void setScip_inf_2_ave(double scip_inf_2_ave) {
		this.scip_inf_2_ave = scip_inf_2_ave;
	}
	double scip_inf_3_ave;
	
	public double getScip_inf_3_ave() {
		return scip_inf_3_ave;
	}
	public void setScip_inf_3_ave(double scip_inf_3_ave) {
		this.scip_inf_3_ave = scip_inf_3_ave;
	}
	double scip_inf_9_ave;
	
	public double getScip_inf_9_ave() {
		return scip_inf_9_ave;
	}
	public void setScip_inf_9_ave(double scip_inf_9_ave) {
		this.scip_inf_9_ave = scip_inf_9_ave;
	}
	double scip_vte_2_ave;
	
	public double getScip_vte_2_ave() {
		return scip_vte_2_ave;
	}
	public void setScip_vte_2_ave(double scip_vte_2_ave) {
		this.scip_vte_2_ave = scip_vte_2_ave;
	}
	double foreign_obj_ave;
	
	public double getForeign_obj_ave() {
		return foreign_obj_ave;
	}
	public void setForeign_obj_ave(double foreign_obj_ave) {
		this.foreign_obj_ave = foreign_obj_ave;
	}
	double air_embolism_ave;
	
	public double getAir_embolism_ave() {
		return air_embolism_ave;
	}
	public void setAir_embolism_ave(double air_embolism_ave) {
		this.air_embolism_ave = air_embolism_ave;
	}
	double pressure_ulcer_ave;
	
	public double getPressure_ulcer_ave() {
		return pressure_ulcer_ave;
	}
	public void setPressure_ulcer_ave(double pressure_ulcer_ave) {
		this.pressure_ulcer_ave = pressure_ulcer_ave;
	}
	double falls_ave;
	
	public double getFalls_ave() {
		return falls_ave;
	}
	public void setFalls_ave(double falls_ave) {
		this.falls_ave = falls_ave;
	}
	double clabsi_ave;
	
	public double getClabsi_ave() {
		return clabsi_ave;
	}
	public void setClabsi_ave(double clabsi_ave) {
		this.clabsi_ave = clabsi_ave;
	}
	double cauti_ave;
	
	public double getCauti_ave() {
		return cauti_ave;
	}
	public void setCauti_ave(double cauti_ave) {
		this.cauti_ave = cauti_ave;
	}
	double ssicolon_ave;
	
	public double getSsicolon_ave() {
		return ssicolon_ave;
	}
	public void setSsicolon_ave(double ssicolon_ave) {
		this.ssicolon_ave = ssicolon_ave;
	}
	double psi4_ave;
	
	public double getPsi4_ave() {
		return psi4_ave;
	}
	public void setPsi4_ave(double psi4_ave) {
		this.psi4_ave = psi4_ave;
	}
	double psi6_ave;
	
	public double getPsi6_ave() {
		return psi6_ave;
	}
	public void setPsi6_ave(double psi6_ave) {
		this.psi6_ave = psi6_ave;
	}
	double psi11_ave;
	
	public double getPsi11_ave() {
		return psi11_ave;
	}
	public void setPsi11_ave(double psi11_ave) {
		this.psi11_ave = psi11_ave;
	}
	double psi12_ave;
	
	public double getPsi12_ave() {
		return psi12_ave;
	}
	public void setPsi12_ave(double psi12_ave) {
		this.psi12_ave = psi12_ave;
	}
	double psi14_ave;
	
	public double getPsi14_ave() {
		return psi14_ave;
	}
	public void setPsi14_ave(double psi14_ave) {
		this.psi14_ave = psi14_ave;
	}
	double psi15_ave;
	
	public double getPsi15_ave() {
		return psi15_ave;
	}
	public void setPsi15_ave(double psi15_ave) {
		this.psi15_ave = psi15_ave;
	}

	public double getDistanceToCurrent() {
		return distanceToCurrent;
	}
	public void setDistanceToCurrent(double distanceToCurrent) {
		this.distanceToCurrent = distanceToCurrent;
	}

	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * Neither factory sets this, so it stays null until setDate is called.
	 */
	Date date;
	
	/**
	 * Starts from the cursor's current position and reads every remaining row, so a freshly
	 * returned query cursor (positioned before its first row) yields one record per row. The
	 * cursor is neither rewound nor closed here; the caller keeps ownership. An empty cursor gives
	 * an empty list, never null.
	 */
	public static ArrayList<Hospital> hospitalFromDictionary(Cursor cursor){
		ArrayList<Hospital> arrHos = new ArrayList<Hospital>();
		Hospital hos;

		while(cursor.moveToNext()){
			hos = new Hospital();
			// Columns are looked up by name for each row and each field, so column order in the
			// query does not matter, only the exact column names.
			hos.setDbId(cursor.getInt(cursor.getColumnIndex("id")));
			hos.setProvider_id(cursor.getString(cursor.getColumnIndex("provider_id")));
			hos.setSybevik_id(cursor.getString(cursor.getColumnIndex("sybevik_id")));
			hos.setHospital_name(cursor.getString(cursor.getColumnIndex("hospital_name")));
			hos.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			hos.setCity(cursor.getString(cursor.getColumnIndex("city")));
			hos.setState_abreviation(cursor.getString(cursor.getColumnIndex("state_abreviation")));
			hos.setZip_code(cursor.getString(cursor.getColumnIndex("zip_code")));
			hos.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			hos.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
			hos.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
			hos.setRate(cursor.getInt(cursor.getColumnIndex("rate")));
			hos.setCpoe(cursor.getDouble(cursor.getColumnIndex("cpoe")));
			hos.setIcu(cursor.getDouble(cursor.getColumnIndex("icu")));
			hos.setSp1(cursor.getDouble(cursor.getColumnIndex("sp1")));
			hos.setSp2(cursor.getDouble(cursor.getColumnIndex("sp2")));
			hos.setSp3(cursor.getDouble(cursor.getColumnIndex("sp3")));
			hos.setSp4(cursor.getDouble(cursor.getColumnIndex("sp4")));
			hos.setSp9(cursor.getDouble(cursor.getColumnIndex("sp9")));
			hos.setSp17(cursor.getDouble(cursor.getColumnIndex("sp17")));
			hos.setSp19(cursor.getDouble(cursor.getColumnIndex("sp19")));
			hos.setSp23(cursor.getDouble(cursor.getColumnIndex("sp23")));
			hos.setScip_inf_1(cursor.getDouble(cursor.getColumnIndex("scip_inf_1")));
			hos.setScip_inf_2(cursor.getDouble(cursor.getColumnIndex("scip_inf_2")));
			hos.setScip_inf_3(cursor.getDouble(cursor.getColumnIndex("scip_inf_3")));
			hos.setScip_vte_2(cursor.getDouble(cursor.getColumnIndex("scip_vte_2")));
			hos.setForeign_obj(cursor.getDouble(cursor.getColumnIndex("foreign_obj")));
			hos.setAir_embolism(cursor.getDouble(cursor.getColumnIndex("air_embolism")));
			hos.setPressure_ulcer(cursor.getDouble(cursor.getColumnIndex("pressure_ulcer")));
			hos.setFalls(cursor.getDouble(cursor.getColumnIndex("falls")));
			hos.setClabsi(cursor.getDouble(cursor.getColumnIndex("clabsi")));
			hos.setCauti(cursor.getDouble(cursor.getColumnIndex("cauti")));
			hos.setSsicolon(cursor.getDouble(cursor.getColumnIndex("ssicolon")));
			hos.setPsi4(cursor.getDouble(cursor.getColumnIndex("psi4")));
			hos.setPsi6(cursor.getDouble(cursor.getColumnIndex("psi6")));
			hos.setPsi11(cursor.getDouble(cursor.getColumnIndex("psi11")));
			hos.setPsi12(cursor.getDouble(cursor.getColumnIndex("psi12")));
			hos.setPsi14(cursor.getDouble(cursor.getColumnIndex("psi14")));
			hos.setPsi15(cursor.getDouble(cursor.getColumnIndex("psi15")));
			hos.setCpoe_ave(cursor.getDouble(cursor.getColumnIndex("cpoe_ave")));
			hos.setIcu_ave(cursor.getDouble(cursor.getColumnIndex("icu_ave")));
			hos.setSp1_ave(cursor.getDouble(cursor.getColumnIndex("sp1_ave")));
			hos.setSp2_ave(cursor.getDouble(cursor.getColumnIndex("sp2_ave")));
			hos.setSp3_ave(cursor.getDouble(cursor.getColumnIndex("sp3_ave")));
			hos.setSp4_ave(cursor.getDouble(cursor.getColumnIndex("sp4_ave")));
			hos.setSp9_ave(cursor.getDouble(cursor.getColumnIndex("sp9_ave")));
			hos.setSp17_ave(cursor.getDouble(cursor.getColumnIndex("sp17_ave")));
			hos.setSp19_ave(cursor.getDouble(cursor.getColumnIndex("sp19_ave")));
			hos.setSp23_ave(cursor.getDouble(cursor.getColumnIndex("sp23_ave")));
			hos.setScip_inf_1_ave(cursor.getDouble(cursor.getColumnIndex("scip_inf_1_ave")));
			hos.setScip_inf_2_ave(cursor.getDouble(cursor.getColumnIndex("scip_inf_2_ave")));
			hos.setScip_inf_3_ave(cursor.getDouble(cursor.getColumnIndex("scip_inf_3_ave")));
			hos.setScip_vte_2_ave(cursor.getDouble(cursor.getColumnIndex("scip_vte_2_ave")));
			hos.setForeign_obj_ave(cursor.getDouble(cursor.getColumnIndex("foreign_obj_ave")));
			hos.setAir_embolism_ave(cursor.getDouble(cursor.getColumnIndex("air_embolism_ave")));
			hos.setPressure_ulcer_ave(cursor.getDouble(cursor.getColumnIndex("pressure_ulcer_ave")));
			hos.setFalls_ave(cursor.getDouble(cursor.getColumnIndex("falls_ave")));
			hos.setClabsi_ave(cursor.getDouble(cursor.getColumnIndex("clabsi_ave")));
			hos.setCauti_ave(cursor.getDouble(cursor.getColumnIndex("cauti_ave")));
			hos.setSsicolon_ave(cursor.getDouble(cursor.getColumnIndex("ssicolon_ave")));
			hos.setPsi4_ave(cursor.getDouble(cursor.getColumnIndex("psi4_ave")));
			hos.setPsi6_ave(cursor.getDouble(cursor.getColumnIndex("psi6_ave")));
			hos.setPsi11_ave(cursor.getDouble(cursor.getColumnIndex("psi11_ave")));
			hos.setPsi12_ave(cursor.getDouble(cursor.getColumnIndex("psi12_ave")));
			hos.setPsi14_ave(cursor.getDouble(cursor.getColumnIndex("psi14_ave")));
			hos.setPsi15_ave(cursor.getDouble(cursor.getColumnIndex("psi15_ave")));	
			// -1 marks the distance as not yet computed; see distanceToCurrent.
			hos.setDistanceToCurrent(-1);
			arrHos.add(hos);
			
		}
		return arrHos;
	}
	
	/**
	 * Reads the remaining rows of a geocode cursor, whose column names differ in case and spelling
	 * from the field names, for example "Name", "ZIP" and "LatGoogle". Only identity, contact and
	 * coordinate fields are filled; every measure stays 0.0 and dbId stays 0. As in
	 * hospitalFromDictionary, the cursor is left open and positioned after its last row.
	 */
	public static ArrayList<Hospital> hospitalFromGeocodes(Cursor cursor){
		ArrayList<Hospital> arrHos = new ArrayList<Hospital>();
		Hospital hos;

		while(cursor.moveToNext()){
			hos = new Hospital();
			hos.setProvider_id(cursor.getString(cursor.getColumnIndex("Provider")));
			// An empty string rather than null, so code reading sybevik_id on a geocoded record
			// gets a non-null value.
			hos.setSybevik_id("");
			hos.setHospital_name(cursor.getString(cursor.getColumnIndex("Name")));
			hos.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
			hos.setCity(cursor.getString(cursor.getColumnIndex("City")));
			hos.setState_abreviation(cursor.getString(cursor.getColumnIndex("State")));
			hos.setZip_code(cursor.getString(cursor.getColumnIndex("ZIP")));
			hos.setPhone(cursor.getString(cursor.getColumnIndex("Phone")));
			hos.setLatitude(cursor.getDouble(cursor.getColumnIndex("LatGoogle")));
			hos.setLongitude(cursor.getDouble(cursor.getColumnIndex("LongGoogle")));
			// -1 falls outside 0..5, so shareText reports these records as "NR".
			hos.setRate(-1);
			hos.setDistanceToCurrent(-1);
			arrHos.add(hos);
		}
		
		return arrHos;
	}
	/**
	 * Builds "address, city, state" from the stored fields, joined with ", " separators; the state
	 * abbreviation is appended exactly as stored.
	 */
	public String full_address(){
        // Address and city pass through SQLManager.toTrim before being joined; a null
        // state_abreviation appears as the text "null" in the result.
        String addr = SQLManager.toTrim(this.address);
        addr.toLowerCase();
        myCapitalize(addr);
        String cy = SQLManager.toTrim(this.city);
        myCapitalize(cy);
        return addr + ", " + cy + ", " + this.state_abreviation;
    }
    
    // Maps the numeric rate (5..0) to the letter grade shown in the share message
    public String shareText(){
        // This value is kept for any rate outside 0..5, such as the -1 from
        // hospitalFromGeocodes.
        String r="NR";
        if(this.rate == 5){
            r="A";
        }else if(this.rate == 4){
            r="B";
        }else if(this.rate == 3){
            r="C";
        }else if(this.rate == 2){
            r="D";
        }else if(this.rate == 1){
            r="F";
        }else if(this.rate == 0){
            r="Pending";
        }
        
        // For example hospital_name "General", city "Springfield", state "IL" and rate 4 give
        // "General in Springfield, IL is rated B in Patient Safety Score by the Sybevik Group."
        return String.format("%s in %s, %s is rated %s in Patient Safety Score by the Sybevik Group.", this.hospital_name,this.city,this.state_abreviation,r);    
    }
	/**
	 * Splits on single whitespace characters, so two spaces in a row yield an empty word. Each
	 * word longer than one character is appended with its first character upper-cased and the rest
	 * unchanged. A word of zero or one character adds nothing but the separating space placed
	 * before every word after the first. Example: "saint mary" gives "Saint Mary", and "a b" gives
	 * a single space.
	 */
	private String myCapitalize(String s) {
	    StringBuilder result = new StringBuilder(s.length());
	    String[] words = s.split("\\s");
	    int l = words.length;
	    for (int i = 0; i < l; ++i) {
	        if(i > 0) result.append(" ");
	        if(words[i].length() > 1){
	        	result.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
	        }
	    }
	    return result.toString(); 
	}

	
	/**
	 * Returns hospital_name in lower case; a null name throws NullPointerException at toLowerCase.
	 */
	private String cap_hospital_name(){
		String result = this.hospital_name;
		result = result.toLowerCase();
		myCapitalize(result);
		return result;
	}
	
	/**
	 * Exact, case-sensitive match; this record's hospital_name must be non-null, while a null name
	 * on h simply gives false.
	 */
	private Boolean compareName(Hospital h){
		return hospital_name.equals(h.hospital_name);
	}

	/**
	 * Returns 0 when this rate is higher than h's, 1 when lower and -1 when equal. For example,
	 * rates 5 and 3 give 0, 3 and 5 give 1, and 4 and 4 give -1. This is not the sign convention
	 * of compareDistance, so it cannot be swapped in for a Comparator directly.
	 */
	private Integer compareRateBigger(Hospital h){
		if(this.rate > h.rate)
			return 0;
		else if(this.rate < h.rate)
			return 1;
		else
			return -1;
	}
	
	/**
	 * A Comparator-style result: 1 when this hospital is farther than h, -1 when it is nearer, and
	 * 0 when the distances are equal.
	 */
	public Integer compareDistance(Hospital h){
		// Doubles are compared directly, so two records that both still hold the -1 sentinel
		// compare as equal.
		if(this.distanceToCurrent > h.distanceToCurrent)
			return 1;
		else if(this.distanceToCurrent < h.distanceToCurrent)
			return -1;
		else
			return 0;
	}
	

	// Provider id without its leading zeros
	public String trimId(){
		// provider_id must be non-null, since StringBuffer rejects null, and must hold at least
		// one character other than '0', because charAt(0) is read again after each deletion.
		// Example: "050012" loses its single leading zero and gives "50012"; inner zeros stay.
		StringBuffer sb = new StringBuffer(this.provider_id);
		// Only leading zeros are stripped; the loop stops at the first other character, so "007A0"
		// gives "7A0".
		while (sb.charAt(0) == '0')
			sb.deleteCharAt(0);
		return sb.toString();
	}
	
	// Hospitals are equal when their provider ids match, ignoring leading zeros
	public boolean equals(Object o){
		if (o instanceof Hospital){
			Hospital hosp = (Hospital) o;
			// Both records run trimId, so each must satisfy its precondition on provider_id; ids
			// such as "0123" and "123" make two records equal even if every other field differs.
			return (hosp.trimId().equals(this.trimId()));
		}
		else{
			// For an object that is not a Hospital, Object.equals compares identity, which cannot
			// match this record, so the result is false, including for null.
			return super.equals(o);
		}
	}

	// Equal hospitals share a hash code, as equals compares the trimmed provider ids
	public int hashCode(){
		// Hashing the same trimmed id that equals compares keeps the two consistent: "0123" and
		// "123" land in the same HashSet or HashMap bucket and are treated as one key.
		return trimId().hashCode();
	}
}
