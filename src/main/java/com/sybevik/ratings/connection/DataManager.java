package com.sybevik.ratings.connection;

import android.content.Context;
import android.location.Location;

import com.sybevik.ratings.R;
import com.sybevik.ratings.data.Promotion;
import com.sybevik.ratings.data.SQLManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the sponsored promotions from the promotions server, keeps them in the app's private
 * storage and finds the one nearest to a point.
 */
public class DataManager {

	/**
	 * Promotions farther than this many miles are not shown.
	 */
	public static final double PROMOTION_RANGE_MILES = 50;
	private static final String PROMOTIONS_FILE = "promotions";

	private static DataManager _instance;

	public static DataManager getInstance() {
		if (_instance == null) {
			_instance = new DataManager();
		}
		return _instance;
	}

	/**
	 * Downloads the promotions from the address in URL_PROMOTIONS. When the request or the parsing
	 * fails, the given saved list is returned instead.
	 */
	public ArrayList<Promotion> getPromotions(ArrayList<Promotion> saved, Context context) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.URL_PROMOTIONS)).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			int ch;
			while ((ch = reader.read()) != -1) {
				sb.append((char) ch);
			}
			reader.close();
			return Promotion.promotionFromJSON(new JSONArray(sb.toString()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return saved;
	}

	public void savePromotions(ArrayList<Promotion> promotions, Context context) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(PROMOTIONS_FILE, Context.MODE_PRIVATE));
			out.writeObject(promotions);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The promotions saved last, or an empty list when none were saved or they cannot be read.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Promotion> getSavedPromotions(Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(PROMOTIONS_FILE));
			ArrayList<Promotion> promotions = (ArrayList<Promotion>) in.readObject();
			in.close();
			return promotions;
		} catch (IOException e) {
			return new ArrayList<Promotion>();
		} catch (ClassNotFoundException e) {
			return new ArrayList<Promotion>();
		}
	}

	/**
	 * The saved promotion nearest to the point, with its distance in miles set, or null when none
	 * lies within PROMOTION_RANGE_MILES.
	 */
	public Promotion findPromotionByLat(double lat, double lon, Context context) {
		Promotion nearest = null;
		float[] meters = new float[1];
		for (Promotion prom : getSavedPromotions(context)) {
			Location.distanceBetween(lat, lon, prom.getLatitude(), prom.getLongitude(), meters);
			double miles = meters[0] / SQLManager.METERS_PER_MILE;
			if (miles <= PROMOTION_RANGE_MILES && (nearest == null || miles < nearest.getDistance())) {
				prom.setDistance(miles);
				nearest = prom;
			}
		}
		return nearest;
	}
}
