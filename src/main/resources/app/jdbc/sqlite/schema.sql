-- One statement per paragraph: the driver splits this file on blank lines and runs each part on its own.
CREATE TABLE items (id INTEGER PRIMARY KEY, name TEXT, description TEXT, url TEXT, template_id INTEGER, properties TEXT, guid TEXT);

CREATE TABLE item_templates (id INTEGER PRIMARY KEY, name TEXT, value TEXT, label TEXT, description TEXT, properties TEXT);

CREATE TABLE relations (id INTEGER PRIMARY KEY, from_id INTEGER, to_id INTEGER, from_seq INTEGER, to_seq INTEGER, template_id INTEGER, name TEXT, back_name TEXT, description TEXT, url TEXT, properties TEXT);

CREATE TABLE relation_templates (id INTEGER PRIMARY KEY, name TEXT, path TEXT, label TEXT, kind TEXT, memo TEXT, rank INTEGER, properties TEXT);

CREATE TABLE records (id INTEGER PRIMARY KEY, data BLOB, thumbnail BLOB, plain_text TEXT, name TEXT, description TEXT, mime TEXT, file_type TEXT, type TEXT, internal_params TEXT);

CREATE TABLE links (id INTEGER PRIMARY KEY, item_id INTEGER, relation_id INTEGER, record_id INTEGER, sort_order INTEGER);

CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);

CREATE TABLE database_ids (key TEXT PRIMARY KEY, value TEXT);

CREATE TABLE undo_steps (id INTEGER PRIMARY KEY, description TEXT, properties TEXT, undone INTEGER);

CREATE TABLE undo_log (id INTEGER PRIMARY KEY, step INTEGER, statement TEXT);

CREATE TABLE undo_state (active INTEGER, step INTEGER);

INSERT INTO undo_state (active, step) VALUES (0, 0);

CREATE TRIGGER items_insert AFTER INSERT ON items WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM items WHERE id=' || quote(new.id) FROM undo_state;
END;

CREATE TRIGGER items_update AFTER UPDATE ON items WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE items SET name=' || quote(old.name) || ', description=' || quote(old.description) || ', url=' || quote(old.url) || ', template_id=' || quote(old.template_id) || ', properties=' || quote(old.properties) || ', guid=' || quote(old.guid) || ' WHERE id=' || quote(old.id) FROM undo_state;
END;

CREATE TRIGGER items_delete AFTER DELETE ON items WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO items (id, name, description, url, template_id, properties, guid) VALUES (' || quote(old.id) || ', ' || quote(old.name) || ', ' || quote(old.description) || ', ' || quote(old.url) || ', ' || quote(old.template_id) || ', ' || quote(old.properties) || ', ' || quote(old.guid) || ')' FROM undo_state;
END;

CREATE TRIGGER item_templates_insert AFTER INSERT ON item_templates WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM item_templates WHERE id=' || quote(new.id) FROM undo_state;
END;

CREATE TRIGGER item_templates_update AFTER UPDATE ON item_templates WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE item_templates SET name=' || quote(old.name) || ', value=' || quote(old.value) || ', label=' || quote(old.label) || ', description=' || quote(old.description) || ', properties=' || quote(old.properties) || ' WHERE id=' || quote(old.id) FROM undo_state;
END;

CREATE TRIGGER item_templates_delete AFTER DELETE ON item_templates WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO item_templates (id, name, value, label, description, properties) VALUES (' || quote(old.id) || ', ' || quote(old.name) || ', ' || quote(old.value) || ', ' || quote(old.label) || ', ' || quote(old.description) || ', ' || quote(old.properties) || ')' FROM undo_state;
END;

CREATE TRIGGER relations_insert AFTER INSERT ON relations WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM relations WHERE id=' || quote(new.id) FROM undo_state;
END;

CREATE TRIGGER relations_update AFTER UPDATE ON relations WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE relations SET from_id=' || quote(old.from_id) || ', to_id=' || quote(old.to_id) || ', from_seq=' || quote(old.from_seq) || ', to_seq=' || quote(old.to_seq) || ', template_id=' || quote(old.template_id) || ', name=' || quote(old.name) || ', back_name=' || quote(old.back_name) || ', description=' || quote(old.description) || ', url=' || quote(old.url) || ', properties=' || quote(old.properties) || ' WHERE id=' || quote(old.id) FROM undo_state;
END;

CREATE TRIGGER relations_delete AFTER DELETE ON relations WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO relations (id, from_id, to_id, from_seq, to_seq, template_id, name, back_name, description, url, properties) VALUES (' || quote(old.id) || ', ' || quote(old.from_id) || ', ' || quote(old.to_id) || ', ' || quote(old.from_seq) || ', ' || quote(old.to_seq) || ', ' || quote(old.template_id) || ', ' || quote(old.name) || ', ' || quote(old.back_name) || ', ' || quote(old.description) || ', ' || quote(old.url) || ', ' || quote(old.properties) || ')' FROM undo_state;
END;

CREATE TRIGGER relation_templates_insert AFTER INSERT ON relation_templates WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM relation_templates WHERE id=' || quote(new.id) FROM undo_state;
END;

CREATE TRIGGER relation_templates_update AFTER UPDATE ON relation_templates WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE relation_templates SET name=' || quote(old.name) || ', path=' || quote(old.path) || ', label=' || quote(old.label) || ', kind=' || quote(old.kind) || ', memo=' || quote(old.memo) || ', rank=' || quote(old.rank) || ', properties=' || quote(old.properties) || ' WHERE id=' || quote(old.id) FROM undo_state;
END;

CREATE TRIGGER relation_templates_delete AFTER DELETE ON relation_templates WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO relation_templates (id, name, path, label, kind, memo, rank, properties) VALUES (' || quote(old.id) || ', ' || quote(old.name) || ', ' || quote(old.path) || ', ' || quote(old.label) || ', ' || quote(old.kind) || ', ' || quote(old.memo) || ', ' || quote(old.rank) || ', ' || quote(old.properties) || ')' FROM undo_state;
END;

CREATE TRIGGER records_insert AFTER INSERT ON records WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM records WHERE id=' || quote(new.id) FROM undo_state;
END;

CREATE TRIGGER records_update AFTER UPDATE ON records WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE records SET data=' || quote(old.data) || ', thumbnail=' || quote(old.thumbnail) || ', plain_text=' || quote(old.plain_text) || ', name=' || quote(old.name) || ', description=' || quote(old.description) || ', mime=' || quote(old.mime) || ', file_type=' || quote(old.file_type) || ', type=' || quote(old.type) || ', internal_params=' || quote(old.internal_params) || ' WHERE id=' || quote(old.id) FROM undo_state;
END;

CREATE TRIGGER records_delete AFTER DELETE ON records WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO records (id, data, thumbnail, plain_text, name, description, mime, file_type, type, internal_params) VALUES (' || quote(old.id) || ', ' || quote(old.data) || ', ' || quote(old.thumbnail) || ', ' || quote(old.plain_text) || ', ' || quote(old.name) || ', ' || quote(old.description) || ', ' || quote(old.mime) || ', ' || quote(old.file_type) || ', ' || quote(old.type) || ', ' || quote(old.internal_params) || ')' FROM undo_state;
END;

CREATE TRIGGER links_insert AFTER INSERT ON links WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM links WHERE id=' || quote(new.id) FROM undo_state;
END;

CREATE TRIGGER links_update AFTER UPDATE ON links WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE links SET item_id=' || quote(old.item_id) || ', relation_id=' || quote(old.relation_id) || ', record_id=' || quote(old.record_id) || ', sort_order=' || quote(old.sort_order) || ' WHERE id=' || quote(old.id) FROM undo_state;
END;

CREATE TRIGGER links_delete AFTER DELETE ON links WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO links (id, item_id, relation_id, record_id, sort_order) VALUES (' || quote(old.id) || ', ' || quote(old.item_id) || ', ' || quote(old.relation_id) || ', ' || quote(old.record_id) || ', ' || quote(old.sort_order) || ')' FROM undo_state;
END;

CREATE TRIGGER settings_insert AFTER INSERT ON settings WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM settings WHERE key=' || quote(new.key) FROM undo_state;
END;

CREATE TRIGGER settings_update AFTER UPDATE ON settings WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE settings SET value=' || quote(old.value) || ' WHERE key=' || quote(old.key) FROM undo_state;
END;

CREATE TRIGGER settings_delete AFTER DELETE ON settings WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO settings (key, value) VALUES (' || quote(old.key) || ', ' || quote(old.value) || ')' FROM undo_state;
END;

CREATE TRIGGER database_ids_insert AFTER INSERT ON database_ids WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'DELETE FROM database_ids WHERE key=' || quote(new.key) FROM undo_state;
END;

CREATE TRIGGER database_ids_update AFTER UPDATE ON database_ids WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'UPDATE database_ids SET value=' || quote(old.value) || ' WHERE key=' || quote(old.key) FROM undo_state;
END;

CREATE TRIGGER database_ids_delete AFTER DELETE ON database_ids WHEN (SELECT active FROM undo_state) BEGIN
INSERT INTO undo_log (step, statement) SELECT step, 'INSERT INTO database_ids (key, value) VALUES (' || quote(old.key) || ', ' || quote(old.value) || ')' FROM undo_state;
END;
