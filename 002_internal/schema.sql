-- The user database of com.alvotro.rs.server (PostgreSQL): what its queries use.

CREATE SEQUENCE seqUserId START 1000;

CREATE TABLE _objs (
	obj integer PRIMARY KEY,
	otype char(1) NOT NULL,
	subtype varchar(32),
	name varchar(255) NOT NULL,
	description varchar(255),
	deleted integer NOT NULL DEFAULT 0,
	protected integer NOT NULL DEFAULT 0,
	owner integer,
	updated_at timestamp
);

CREATE TABLE _obj_attr (
	obj integer NOT NULL REFERENCES _objs,
	attr varchar(64) NOT NULL,
	val text
);

CREATE TABLE _links (
	obj_res integer NOT NULL REFERENCES _objs,
	obj_cons integer NOT NULL REFERENCES _objs,
	link_type varchar(8) NOT NULL,
	protected integer,
	level integer,
	updated_at timestamp
);

CREATE TABLE password_history (
	userid integer NOT NULL REFERENCES _objs,
	password text NOT NULL,
	expired integer NOT NULL DEFAULT 0
);

-- The roles linked to a user by 'U2R' links.
CREATE FUNCTION getRoles(integer) RETURNS TABLE (obj integer) AS $$
	SELECT obj_cons FROM _links WHERE link_type = 'U2R' AND obj_res = $1 ORDER BY obj_cons
$$ LANGUAGE sql;
