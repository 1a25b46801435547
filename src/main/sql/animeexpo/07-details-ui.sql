-- group 7: details-ui. Tabs and sections of the detail pages, attendee tags.
-- details_type is the lower-case name of a DetailsType constant (event, venue, attendee, ...).
-- section_type is turned into a section by the product's DetailsSectionFactory
-- (header, reminder, map, tags); options is a JSON object of style options.

CREATE TABLE details_tab (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    details_type TEXT,
    sort_order INTEGER
);
INSERT INTO details_tab VALUES (1, 'Info', 'event', 1);
INSERT INTO details_tab VALUES (2, 'Location', 'event', 2);
INSERT INTO details_tab VALUES (3, 'Info', 'venue', 1);
INSERT INTO details_tab VALUES (4, 'Profile', 'attendee', 1);

CREATE TABLE details_section (
    serial INTEGER PRIMARY KEY,
    section_type TEXT,
    tab_ref INTEGER,
    title TEXT,
    options TEXT,
    details_type TEXT,
    sort_order INTEGER
);
INSERT INTO details_section VALUES (1, 'header', NULL, NULL, '{"blur_picture_big":"1"}', 'event', 0);
INSERT INTO details_section VALUES (2, 'reminder', 1, 'Reminder', NULL, 'event', 1);
INSERT INTO details_section VALUES (3, 'map', 2, 'Map', '{"android_map_zoom_level":17}', 'event', 2);
INSERT INTO details_section VALUES (4, 'header', NULL, NULL, NULL, 'venue', 0);
INSERT INTO details_section VALUES (5, 'map', 3, 'Map', NULL, 'venue', 1);
INSERT INTO details_section VALUES (6, 'header', NULL, NULL, NULL, 'attendee', 0);
INSERT INTO details_section VALUES (7, 'tags', 4, 'Tags', NULL, 'attendee', 1);

CREATE TABLE tag (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    sort_order INTEGER
);
INSERT INTO tag VALUES (1, 'Cosplay', 1);
INSERT INTO tag VALUES (2, 'Manga', 2);
INSERT INTO tag VALUES (3, 'Gaming', 3);

CREATE TABLE attendee_tag (
    attendee_ref INTEGER,
    tag_ref INTEGER,
    active INTEGER
);
INSERT INTO attendee_tag VALUES (1, 1, 1);
INSERT INTO attendee_tag VALUES (1, 2, 1);
INSERT INTO attendee_tag VALUES (1, 3, 0);
