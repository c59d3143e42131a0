-- Table of the stress-test listeners (eb.interop.test.StressTestDBInput), in the database of the
-- JNDI DataSource "anylink" (WEB-INF/jetty-env.xml). MariaDB.
CREATE TABLE AL_STRESS_TAB (
  msg_id       VARCHAR(255),
  con_id       VARCHAR(255),
  state        VARCHAR(10),
  created_time VARCHAR(23)
);
