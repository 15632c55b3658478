CREATE TABLE IF NOT EXISTS peers (name VARCHAR(80) PRIMARY KEY, username VARCHAR(80), ip VARCHAR(80), port INT,
    mac VARCHAR(40), phone_type VARCHAR(40), profile_id INT, expansions VARCHAR(255));
CREATE TABLE IF NOT EXISTS queues (name VARCHAR(80) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS queue_members (queue_name VARCHAR(80), name VARCHAR(80));
CREATE TABLE IF NOT EXISTS softkeys (profile_id INT, name VARCHAR(40), type VARCHAR(40), target VARCHAR(255),
    label VARCHAR(80));
CREATE TABLE IF NOT EXISTS usergroups (name VARCHAR(80), member VARCHAR(80));
CREATE TABLE IF NOT EXISTS licenses (type VARCHAR(40), data TEXT, license TEXT, `key` BLOB, min_version INT,
    max_version INT, serialnumber VARCHAR(80), hw VARCHAR(80), expire INT);
