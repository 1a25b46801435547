-- group 2 (foundation): configuration of the event, read by com.selbero.azimov.Settings (and
-- CONFIG / SEMANTICS / INFO / API through it) and com.selbero.azimov.model.Theme.

-- Settings by name: CONFIG_* (switches, numbers, class names), SEMANTICS_* (texts), INFO_* (event
-- facts), API_* (outside services). A missing key gives the resource of that name or the default
-- in code.
CREATE TABLE IF NOT EXISTS settings (
    key TEXT PRIMARY KEY,
    value TEXT
);
INSERT INTO settings (key, value) VALUES
    ('INFO_event_name', 'Anime Expo'),
    ('INFO_gps_lat', '34.0403'),
    ('INFO_gps_long', '-118.2696'),
    ('CONFIG_settings_show_logout', 'true'),
    ('CONFIG_enable_reminders', 'true'),
    ('CONFIG_map_max_pins', '50'),
    ('CONFIG_database_check_min_delay_seconds', '300'),
    ('SEMANTICS_settings_push_optin', 'Push notifications'),
    ('SEMANTICS_page_title_Venue', 'Venues'),
    ('API_instagram_hashtag', '');

-- Theme overrides, named like the resources they replace: a colour (#RRGGBB / #AARRGGBB), a number
-- (dp, sp or integer), true/false, or the http(s) URL of a picture.
CREATE TABLE IF NOT EXISTS theme (
    name TEXT PRIMARY KEY,
    value TEXT
);
INSERT INTO theme (name, value) VALUES
    ('menudrawer_bg', '#1A237E'),
    ('menudrawer_textSize', '17'),
    ('details_tabpageindicator_color_selected', '#FFC107'),
    ('THEME_DETAIL_SECTION_CALENDAR_REMINDER_IMAGE_ENABLED', 'true');
