/*
 * Checks SQLManager's lookups, score and time formatting, and distance search against the sample
 * databases. setUp copies these afresh onto a new device before each test, so the tests share no
 * state.
 */
package com.sybevik.ratings.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sybevik.ratings.TestSupport;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data calls of SQLManager beyond the screens, on the copied sample databases. */
@RunWith(RobolectricTestRunner.class)
public class SQLManagerTest {

	private SQLManager sql;

	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		sql = SQLManager.getInstance(TestSupport.context());
		// Both copies run before any query, because the assertions read data from both databases.
		sql.copyData();
		sql.copySecondData();
	}

	@Test
	public void lookups() throws Exception {
		assertTrue(sql.getZip().contains("21202"));
		assertEquals(8, sql.getZip().size());
		assertTrue(sql.getName().contains("Towson Valley Hospital"));
		assertEquals("Riverbend Community Hospital", sql.findHospitalByProviderId("050001").getHospital_name());
		assertNull(sql.findHospitalByProviderId("999999"));
		assertNull(sql.findPhoneByHospitalName("Unlisted Hospital"));

		// Opening both databases and then closing the manager must still leave getName working,
		// with the 6 names expected.
		sql.openData();
		sql.openSecondData();
		sql.closeManager();
		assertEquals(6, sql.getName().size());
	}

	@Test
	public void formatScore() {
		// A negative score such as -1.0 prints as N/A; 2.345 is shown with one decimal as 2.3.
		assertEquals("N/A", sql.formatScore(-1.0));
		assertEquals("2.3", sql.formatScore(2.345));
	}

	@Test
	public void elapsedTimeUsesLargestWholeUnit() {
		// Each offset adds a minute past a whole unit, so 3 days plus 60 s still reads 3 days. 15
		// days reads 2 weeks, 400 days reads 1 year, and a date 5 s in the future reads 0 seconds.
		long now = System.currentTimeMillis();
		assertEquals("3 days ago", sql.elapsedTime(new Date(now - 3 * 86400000L - 60000)));
		assertEquals("1 hour ago", sql.elapsedTime(new Date(now - 3600000L - 60000)));
		assertEquals("2 weeks ago", sql.elapsedTime(new Date(now - 15 * 86400000L)));
		assertEquals("1 year ago", sql.elapsedTime(new Date(now - 400 * 86400000L)));
		assertEquals("0 seconds ago", sql.elapsedTime(new Date(now + 5000)));
	}

	@Test
	public void searchByLatSortsByDistanceInMiles() {
		// Searches 50 miles around latitude 39.2904, longitude -76.6122. Four hospitals are
		// expected, nearest first, the farthest about 7.6 miles away within 0.2.
		ArrayList<Hospital> near = sql.searchByLat(39.2904, -76.6122, 50.0);
		assertEquals(4, near.size());
		assertEquals("Inner Harbor Clinic Hospital", near.get(0).getHospital_name());
		assertEquals("Towson Valley Hospital", near.get(3).getHospital_name());
		assertEquals(7.6, near.get(3).getDistanceToCurrent(), 0.2);
		for (int i = 1; i < near.size(); i++) {
			assertTrue(near.get(i - 1).getDistanceToCurrent() <= near.get(i).getDistanceToCurrent());
		}
	}
}
