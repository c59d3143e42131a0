-- Tables of the DBMS reliable-messaging store (DBMSPersistenceManager / SQLManagerImpl), one per
-- store, named by msh-config <dbms send-table="msh_sendtab" recv-table="msh_recvtab">. MariaDB.
CREATE TABLE msh_sendtab (
  msg_id           VARCHAR(255) NOT NULL PRIMARY KEY,
  created_time     VARCHAR(20),
  current_retries  INTEGER,
  retries          INTEGER,
  next_retry       BIGINT,
  retry_interval   BIGINT,
  persist_duration BIGINT,
  discarded        VARCHAR(5),
  acked            VARCHAR(5),
  save_date        VARCHAR(23),
  rm               LONGBLOB
);
CREATE TABLE msh_recvtab (
  msg_id           VARCHAR(255) NOT NULL PRIMARY KEY,
  created_time     VARCHAR(20),
  current_retries  INTEGER,
  retries          INTEGER,
  next_retry       BIGINT,
  retry_interval   BIGINT,
  persist_duration BIGINT,
  discarded        VARCHAR(5),
  acked            VARCHAR(5),
  save_date        VARCHAR(23),
  rm               LONGBLOB
);
