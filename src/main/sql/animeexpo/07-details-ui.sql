-- group 7: details-ui. Tabs and sections of the detail pages, attendee tags.
-- details_type is the lower-case name of a DetailsType constant (event, venue, attendee, ...).
-- section_type is turned into a section by the product's DetailsSectionFactory
-- (header, reminder, map, tags, or a display style such as action_email that lists the page object's
-- data_extension rows of that style); options is a JSON object of style options.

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
INSERT INTO details_section VALUES (20, 'description_show_more', 1, 'Description', NULL, 'event', 1);
INSERT INTO details_section VALUES (21, 'action_email', 1, 'E-mail', NULL, 'event', 3);
INSERT INTO details_section VALUES (22, 'action_phone', 1, 'Phone', NULL, 'event', 4);
INSERT INTO details_section VALUES (23, 'action_web', 1, 'Web', NULL, 'event', 5);
INSERT INTO details_section VALUES (24, 'documents', 1, 'Documents', NULL, 'event', 6);
INSERT INTO details_section VALUES (160, 'tour_stop_action', 3, 'Audio', NULL, 'venue', 1);

-- Detail rows of an object, listed by the section of their style: tbl is the object's short table
-- name (e event, et index item, v venue, a attendee), object_ref its serial; for style documents
-- the value is the key of a docs row.
CREATE TABLE data_extension (
    serial INTEGER PRIMARY KEY,
    tbl TEXT,
    object_ref INTEGER,
    style TEXT,
    value TEXT,
    title TEXT,
    subtitle TEXT,
    link TEXT,
    picture TEXT,
    sort_order INTEGER
);
INSERT INTO data_extension VALUES (1, 'e', 101, 'description_show_more', 'Meet the voices behind your favourite characters: a talk, then questions from the audience and an autograph line.', NULL, NULL, NULL, NULL, 1);
INSERT INTO data_extension VALUES (2, 'e', 101, 'action_email', 'panels@example.com', NULL, NULL, NULL, NULL, 2);
INSERT INTO data_extension VALUES (3, 'e', 101, 'action_phone', '+1 555 0100', 'Call the panel desk', NULL, '+15550100', NULL, 3);
INSERT INTO data_extension VALUES (4, 'e', 101, 'action_web', 'https://www.example.com/panels', 'Panel page', 'www.example.com', NULL, NULL, 4);
INSERT INTO data_extension VALUES (5, 'e', 101, 'documents', 'panel-schedule', NULL, NULL, NULL, NULL, 5);
-- "Play audio" rows of the audio tour's stops: the link is the stop's audio, served by the event server.
INSERT INTO data_extension VALUES (160, 'v', 11, 'tour_stop_action', NULL, NULL, NULL, 'http://127.0.0.1:8089/files/tour/stop1.wav', NULL, 1);
INSERT INTO data_extension VALUES (161, 'v', 12, 'tour_stop_action', NULL, NULL, NULL, 'http://127.0.0.1:8089/files/tour/stop2.wav', NULL, 1);
INSERT INTO data_extension VALUES (162, 'v', 13, 'tour_stop_action', NULL, NULL, NULL, 'http://127.0.0.1:8089/files/tour/stop3.wav', NULL, 1);
INSERT INTO data_extension VALUES (163, 'v', 14, 'tour_stop_action', NULL, NULL, NULL, 'http://127.0.0.1:8089/files/tour/stop4.wav', NULL, 1);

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
