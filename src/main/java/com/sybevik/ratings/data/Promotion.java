package com.sybevik.ratings.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holder for one sponsored hospital ("promotion") shown in the banners. Built from the promotions
 * server's JSON by the static loader below; distance is set when it is matched to a point.
 */
public class Promotion implements Serializable {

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
	String url;
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	String sybevik_id;
	public String getSybevik_id() {
		return sybevik_id;
	}
	public void setSybevik_id(String sybevik_id) {
		this.sybevik_id = sybevik_id;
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
	 * Miles from the point the promotion was matched to.
	 */
	double distance;
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Reads every object of the array; a missing text field is read as "", a missing coordinate
	 * throws.
	 */
	public static ArrayList<Promotion> promotionFromJSON(JSONArray json) throws JSONException {
		ArrayList<Promotion> arrProm = new ArrayList<Promotion>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject obj = json.getJSONObject(i);
			Promotion prom = new Promotion();
			prom.setHospital_name(obj.optString("hospital_name"));
			prom.setAddress(obj.optString("address"));
			prom.setZip_code(obj.optString("zip_code"));
			prom.setPhone(obj.optString("phone"));
			prom.setUrl(obj.optString("url"));
			prom.setSybevik_id(obj.optString("sybevik_id"));
			prom.setLatitude(obj.getDouble("latitude"));
			prom.setLongitude(obj.getDouble("longitude"));
			arrProm.add(prom);
		}
		return arrProm;
	}
}
