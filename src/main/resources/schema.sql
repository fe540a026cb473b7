CREATE TABLE mitra (
	id SERIAL PRIMARY KEY,
	mitra_id VARCHAR(64) NOT NULL UNIQUE,
	mitra_access TEXT NOT NULL,
	status BOOLEAN NOT NULL DEFAULT TRUE,
	max_user INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE credential (
	cred_id SERIAL PRIMARY KEY,
	id_mitra INTEGER NOT NULL REFERENCES mitra (id),
	user_id VARCHAR(64) NOT NULL,
	user_name VARCHAR(128) NOT NULL,
	role VARCHAR(64) NOT NULL,
	cred_access TEXT NOT NULL,
	ntrial INTEGER NOT NULL DEFAULT 0,
	blocked BOOLEAN NOT NULL DEFAULT FALSE,
	cred_status BOOLEAN NOT NULL DEFAULT TRUE,
	UNIQUE (id_mitra, user_id)
);

CREATE TABLE session (
	id_mitra INTEGER NOT NULL REFERENCES mitra (id),
	cred_id INTEGER NOT NULL REFERENCES credential (cred_id),
	token TEXT NOT NULL,
	created TIMESTAMP NOT NULL DEFAULT now(),
	PRIMARY KEY (id_mitra, cred_id)
);
