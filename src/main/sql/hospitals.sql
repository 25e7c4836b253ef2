-- Sample geocoded hospitals and zip codes (fictional); the build turns this into assets/hospitals.db.
PRAGMA user_version = 1;
CREATE TABLE HospGeocodes (
    Provider TEXT,
    Name TEXT,
    Address TEXT,
    City TEXT,
    State TEXT,
    ZIP TEXT,
    Phone TEXT,
    LatGoogle REAL,
    LongGoogle REAL
);
INSERT INTO HospGeocodes VALUES
    ('00210001', 'Harbor Point Medical Center', '100 Harbor Point Way', 'Baltimore', 'MD', '21202', '410-555-0101', 39.2850, -76.6050),
    ('050003', 'Yolo Fields Hospital', '12 Orchard Lane', 'Davis', 'CA', '95616', '530-555-0600', 38.5450, -121.7400),
    ('210099', 'Inner Harbor Clinic Hospital', '31 Pratt Street', 'Baltimore', 'MD', '21201', '410-555-0900', 39.2900, -76.6200),
    ('050099', 'Delta Shores Hospital', '8 Delta Way', 'Sacramento', 'CA', '95831', '916-555-0990', 38.4900, -121.5300);
CREATE TABLE Zips (ZipCode TEXT);
INSERT INTO Zips VALUES ('21201'), ('21202'), ('21204'), ('21230'), ('95616'), ('95814'), ('95816'), ('95831');
