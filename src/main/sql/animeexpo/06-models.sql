-- group 6 (models-maps): the event-database tables read by the data models (DataObject and its
-- subclasses, Doc), the tour helper (TourDbHelper) and ActionLink, with a few sample rows.
-- Times are UTC "yyyy-MM-dd HH:mm:ss".

CREATE TABLE IF NOT EXISTS venue_category (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    picture_url TEXT,
    pin_picture_url TEXT
);
INSERT INTO venue_category (serial, name, picture_url, pin_picture_url) VALUES
    (1, 'Halls', NULL, NULL),
    (2, 'Audio Tours', NULL, NULL);

-- Venues nest through parent_ref: rooms in a building, stops (sorted by sort_order) of an audio tour.
CREATE TABLE IF NOT EXISTS venue (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    subtitle TEXT,
    description TEXT,
    picture_url TEXT,
    picture_big_url TEXT,
    pin_picture_url TEXT,
    latitude REAL,
    longitude REAL,
    zoom_level REAL,
    venue_category_ref INTEGER,
    parent_ref INTEGER,
    sort_order INTEGER
);
INSERT INTO venue (serial, name, subtitle, description, latitude, longitude, zoom_level, venue_category_ref, parent_ref, sort_order) VALUES
    (1, 'Los Angeles Convention Center', 'South Hall and West Hall', 'Main show venue.', 34.0403, -118.2696, 16, 1, NULL, 1),
    (2, 'Main Events Stage', 'West Hall', 'Concerts and premieres.', 34.0412, -118.2702, 18, 1, 1, 2),
    (3, 'Panel Room 403', 'Level 4, South Hall', NULL, 34.0398, -118.2689, 18, 1, 1, 3),
    (10, 'Artist Alley Audio Tour', 'Four stops, about 20 minutes', 'A walk through Artist Alley.', 34.0400, -118.2690, 17, 2, NULL, 10),
    (11, 'Stop 1: Entrance', 'Artist Alley Audio Tour', NULL, 34.0401, -118.2691, 19, 2, 10, 1),
    (12, 'Stop 2: Sketch Corner', 'Artist Alley Audio Tour', NULL, 34.0402, -118.2692, 19, 2, 10, 2),
    (13, 'Stop 3: Print Row', 'Artist Alley Audio Tour', NULL, 34.0403, -118.2693, 19, 2, 10, 3),
    (14, 'Stop 4: Exit Gallery', 'Artist Alley Audio Tour', NULL, 34.0404, -118.2694, 19, 2, 10, 4);

-- Events sharing a sibling_ref are showings of the same event.
CREATE TABLE IF NOT EXISTS event (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    subtitle TEXT,
    description TEXT,
    picture_url TEXT,
    picture_big_url TEXT,
    time_start TEXT,
    time_stop TEXT,
    time_display TEXT,
    venue_ref INTEGER,
    sibling_ref INTEGER,
    original_serial TEXT,
    show_whatson INTEGER DEFAULT 1,
    top_filter_ref INTEGER
);
INSERT INTO event (serial, name, subtitle, description, time_start, time_stop, time_display, venue_ref, sibling_ref, original_serial, show_whatson, top_filter_ref) VALUES
    (100, 'Opening Ceremony', 'Main Events', 'Welcome to the show.', '2026-07-03 17:00:00', '2026-07-03 18:00:00', NULL, 2, NULL, 'AX-100', 1, 1),
    (101, 'Voice Actor Panel', 'Panels', 'Meet the voices.', '2026-07-03 20:00:00', '2026-07-03 21:00:00', NULL, 3, 1, 'AX-101', 1, 2),
    (102, 'Voice Actor Panel', 'Panels', 'Meet the voices (repeat).', '2026-07-04 20:00:00', '2026-07-04 21:00:00', NULL, 3, 1, 'AX-101', 1, 2),
    (103, 'Anime Concert', 'Main Events', 'Live music.', '2026-07-05 03:00:00', '2026-07-05 05:00:00', 'Saturday night', 2, NULL, 'AX-103', 1, 1);

-- Index items (speakers, guests, exhibitors...), short table name "et".
CREATE TABLE IF NOT EXISTS index_item (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    subtitle TEXT,
    description TEXT,
    picture_url TEXT,
    picture_big_url TEXT,
    venue_ref INTEGER,
    sort_order INTEGER
);
INSERT INTO index_item (serial, name, subtitle, description, venue_ref, sort_order) VALUES
    (200, 'Guest of Honor', 'Voice actor', 'Appears at the Voice Actor Panel.', 3, 1),
    (201, 'Sample Studio', 'Exhibitor', 'Booth in South Hall.', 1, 2);

CREATE TABLE IF NOT EXISTS attendee (
    serial INTEGER PRIMARY KEY,
    first_name TEXT,
    last_name TEXT,
    name TEXT,
    title TEXT,
    company TEXT,
    picture_url TEXT,
    picture_big_url TEXT
);
INSERT INTO attendee (serial, first_name, last_name, title, company) VALUES
    (300, 'Alex', 'Sample', 'Artist', 'Sample Studio'),
    (301, 'Sam', 'Example', 'Fan', NULL);

CREATE TABLE IF NOT EXISTS meeting (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    picture_url TEXT,
    picture_big_url TEXT,
    time_start TEXT,
    time_stop TEXT
);
INSERT INTO meeting (serial, name, time_start, time_stop) VALUES
    (400, 'Press Meetup', '2026-07-04 18:00:00', '2026-07-04 18:30:00');

-- Documents of detail pages (style "documents": the row value is the doc key).
CREATE TABLE IF NOT EXISTS docs (
    key TEXT PRIMARY KEY,
    name TEXT,
    size TEXT,
    url TEXT,
    event_ref INTEGER
);
INSERT INTO docs (key, name, size, url, event_ref) VALUES
    ('panel-schedule', 'Panel Schedule', '120 KB', 'files/panel-schedule.pdf', 101);

-- Discover page group shown when an audio tour is complete.
CREATE TABLE IF NOT EXISTS discover_links (
    group_id TEXT,
    serial_ref INTEGER
);
INSERT INTO discover_links (group_id, serial_ref) VALUES ('artist-alley', 10);
INSERT INTO discover_links (group_id, serial_ref) VALUES ('artist-alley', 2);

-- Action links (menus, tiles, galleries) grouped in sections.
CREATE TABLE IF NOT EXISTS action_sections (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    sort_order INTEGER
);
INSERT INTO action_sections (serial, name, sort_order) VALUES
    (1, 'Information', 1),
    (2, 'Follow Us', 2);

CREATE TABLE IF NOT EXISTS action_links (
    serial INTEGER PRIMARY KEY,
    title TEXT,
    picture_url_android TEXT,
    action_type TEXT,
    action_value TEXT,
    picture_size TEXT,
    parent_ref INTEGER,
    navigation_page_ref INTEGER,
    action_sections_ref INTEGER,
    sort_order INTEGER,
    platform TEXT,
    tablet TEXT,
    landscape TEXT,
    access_restriction TEXT,
    access_effect TEXT
);
INSERT INTO action_links (serial, title, action_type, action_value, picture_size, parent_ref, navigation_page_ref, action_sections_ref, sort_order, platform, tablet, landscape) VALUES
    (1, 'About the Show', 'aboutus', '', '1', 0, NULL, 1, 1, 'all', NULL, NULL),
    (2, 'Show Website', 'website', 'http://127.0.0.1:8080/', '1', 0, NULL, 1, 2, 'android', NULL, NULL),
    (3, 'Contact Us', 'email', 'info@example.com', '1', 0, NULL, 2, 1, '', NULL, NULL),
    (4, 'Rate this App', 'rate_this_app', '', '1', 0, NULL, NULL, 3, NULL, NULL, NULL),
    (5, 'iOS only link', 'website', 'http://127.0.0.1:8080/ios', '1', 0, NULL, 1, 4, 'ios', NULL, NULL);
