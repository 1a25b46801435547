-- group 8 (shell): event guide info and the side menu.

-- Database.getDatabaseVersion / isDbValid read info (serial = 1); DateUtil reads the optional
-- timezone column.
CREATE TABLE info (
    serial INTEGER PRIMARY KEY,
    db_version INTEGER NOT NULL,
    name TEXT,
    timezone TEXT
);
INSERT INTO info (serial, db_version, name, timezone) VALUES (1, 1, 'Anime Expo', 'America/Los_Angeles');

-- Side-menu sections, read by NavigationTabs (device filter all/android, sort_order, pinned).
CREATE TABLE navigation_section (
    serial INTEGER PRIMARY KEY,
    name TEXT,
    device TEXT,
    sort_order INTEGER,
    pinned INTEGER DEFAULT 0
);
INSERT INTO navigation_section (serial, name, device, sort_order, pinned) VALUES (1, 'Event', 'all', 1, 0);
INSERT INTO navigation_section (serial, name, device, sort_order, pinned) VALUES (2, 'You', 'all', 2, 0);
INSERT INTO navigation_section (serial, name, device, sort_order, pinned) VALUES (3, '', 'android', 3, 1);

-- Side-menu items: a screen is named by classname (legacy activity names are mapped, a simple
-- name gets "_Fragment" appended) or by link_url (a registered app path). options is JSON that
-- becomes the arguments of the item's Nav.
CREATE TABLE navigation (
    serial INTEGER PRIMARY KEY,
    title TEXT,
    icon TEXT,
    classname TEXT,
    options TEXT,
    device TEXT,
    sort_order INTEGER,
    navigation_section_ref INTEGER,
    link_url TEXT
);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (1, 'Schedule', NULL, 'Events_ListToday_Activity_Fragment', '{"default_selection":true}', 'all', 1, 1, NULL);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (2, 'Discover', NULL, 'Discover', '{"group_id":"artist-alley"}', 'all', 2, 1, NULL);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (3, 'Information', NULL, 'ActionLinks_Activity_Fragment', NULL, 'all', 3, 1, NULL);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (4, 'Ask the Expo Bot', NULL, NULL, NULL, 'all', 4, 1, 'animeexpo://bot?id=1');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (8, 'Artist Alley Audio Tour', NULL, 'Tour', '{"serial":10}', 'all', 5, 1, NULL);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (5, 'My Profile', NULL, 'MyProfile_Activity_Fragment', NULL, 'android', 1, 2, NULL);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (6, 'Settings', NULL, NULL, NULL, 'all', 1, 3, 'animeexpo://settings');
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (7, 'Web only', NULL, 'WebView_Activity_Fragment', NULL, 'ios', 5, 1, NULL);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (9, 'Venue Map', NULL, 'VenueMap', NULL, 'all', 6, 1, NULL);
INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order, navigation_section_ref, link_url)
    VALUES (10, 'My Favorites', NULL, 'Favorites_EventsList_F', NULL, 'all', 2, 2, NULL);

-- Onboarding intro pages, shown one after another in sort_order (Intro_Fragment): type is an
-- Intro.IntroType name, action_text labels the page's action button, and {:name:} in a title is
-- the signed-in attendee's name.
CREATE TABLE intro (
    serial INTEGER PRIMARY KEY,
    type TEXT,
    title TEXT,
    text TEXT,
    action_text TEXT,
    sort_order INTEGER
);
INSERT INTO intro (serial, type, title, text, action_text, sort_order)
    VALUES (1, 'PLAIN', 'Welcome {:name:}', 'Your guide to panels, guests and the show floor.', 'Get started', 1);
INSERT INTO intro (serial, type, title, text, action_text, sort_order)
    VALUES (2, 'LOGIN', 'Sign in', 'Keep your schedule and profile on all your devices.', 'Sign in', 2);
INSERT INTO intro (serial, type, title, text, action_text, sort_order)
    VALUES (3, 'ATTENDEES_OPTIN', 'Meet other fans', 'Show up in the attendee list.', 'Join the list', 3);
INSERT INTO intro (serial, type, title, text, action_text, sort_order)
    VALUES (4, 'IMPORT_LINKEDIN', 'Your profile', 'Fill in your profile from LinkedIn.', 'Import', 4);
INSERT INTO intro (serial, type, title, text, action_text, sort_order)
    VALUES (5, 'ACTIVATE_BADGE', 'Your badge', 'Enter the code printed on your badge.', 'Activate badge', 5);
INSERT INTO intro (serial, type, title, text, action_text, sort_order)
    VALUES (6, 'IBEACON', 'Nearby tips', 'Get tips when you walk by a booth.', 'Turn on', 6);
INSERT INTO intro (serial, type, title, text, action_text, sort_order)
    VALUES (7, 'LOCATION', 'Find your way', 'See where you are on the venue map.', 'Allow', 7);
