-- Bot tables of the event database (read by DatabaseBotStore and BotConfig) and a sample bot.
-- Open it with the nav animeexpo://bot?id=1

CREATE TABLE bot (id INTEGER PRIMARY KEY, name TEXT, avatar TEXT);
CREATE TABLE bot_source (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE bot_bot_source (id INTEGER PRIMARY KEY, bot_id INTEGER, bot_source_id INTEGER);
CREATE TABLE bot_intent_action (id INTEGER PRIMARY KEY, intent TEXT, uri TEXT);
CREATE TABLE bot_bot_intent_action (id INTEGER PRIMARY KEY, bot_id INTEGER, bot_intent_action_id INTEGER);
CREATE TABLE bot_introduction_message (id INTEGER PRIMARY KEY, text TEXT);
CREATE TABLE bot_bot_introduction_message (id INTEGER PRIMARY KEY, bot_id INTEGER, bot_introduction_message_id INTEGER, sort_order INTEGER);
CREATE TABLE bot_suggestion_message (id INTEGER PRIMARY KEY, message TEXT);
CREATE TABLE bot_bot_suggestion_message (id INTEGER PRIMARY KEY, bot_id INTEGER, bot_suggestion_message_id INTEGER, sort_order INTEGER);
-- Optional overrides of the bot settings (names: intent_suggestion, intent_fallback,
-- fallback_suggestion_count, invalid_compound_message).
CREATE TABLE bot_config (name TEXT PRIMARY KEY, value TEXT);

INSERT INTO bot (id, name, avatar) VALUES (1, 'Expo Assistant', 'bot_navigation_avatar');

-- "eventbase" is the key the app registers its event-server bot service under.
INSERT INTO bot_source (id, name) VALUES (1, 'eventbase');
INSERT INTO bot_bot_source (id, bot_id, bot_source_id) VALUES (1, 1, 1);

INSERT INTO bot_intent_action (id, intent, uri) VALUES (1, 'open_map', 'animeexpo://internal_map_detail?serial=1');
INSERT INTO bot_intent_action (id, intent, uri) VALUES (2, 'open_website', 'https://www.anime-expo.org/');
INSERT INTO bot_bot_intent_action (id, bot_id, bot_intent_action_id) VALUES (1, 1, 1);
INSERT INTO bot_bot_intent_action (id, bot_id, bot_intent_action_id) VALUES (2, 1, 2);

INSERT INTO bot_introduction_message (id, text) VALUES (1, 'Hi! I am the Expo Assistant.');
INSERT INTO bot_introduction_message (id, text) VALUES (2, 'Ask me about panels, places and the schedule.');
INSERT INTO bot_bot_introduction_message (id, bot_id, bot_introduction_message_id, sort_order) VALUES (1, 1, 1, 1);
INSERT INTO bot_bot_introduction_message (id, bot_id, bot_introduction_message_id, sort_order) VALUES (2, 1, 2, 2);

INSERT INTO bot_suggestion_message (id, message) VALUES (1, 'What panels are on today?');
INSERT INTO bot_suggestion_message (id, message) VALUES (2, 'Where is the main hall?');
INSERT INTO bot_suggestion_message (id, message) VALUES (3, 'Show me the map');
INSERT INTO bot_bot_suggestion_message (id, bot_id, bot_suggestion_message_id, sort_order) VALUES (1, 1, 1, 1);
INSERT INTO bot_bot_suggestion_message (id, bot_id, bot_suggestion_message_id, sort_order) VALUES (2, 1, 2, 2);
INSERT INTO bot_bot_suggestion_message (id, bot_id, bot_suggestion_message_id, sort_order) VALUES (3, 1, 3, 3);

INSERT INTO bot_config (name, value) VALUES ('fallback_suggestion_count', '2');
