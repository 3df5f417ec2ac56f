-- Schema of the Security database (MariaDB / MySQL dialect).
-- Load with: mysql cas < schema.sql

create table if not exists xemployee (
  npp varchar(20) not null primary key,
  name varchar(100),
  password varchar(255),
  failCount int not null default 0,
  nextAllowedAttempt datetime null,
  active tinyint(1) not null default 1,
  locked tinyint(1) not null default 0,
  enabled tinyint(1) not null default 1,
  cpwd tinyint(1) not null default 0,
  expired datetime null,
  userExpired datetime null,
  passwordExpired datetime null,
  passwordHistory varchar(400),
  email varchar(100),
  mobileNumber varchar(200),
  DoB date null,
  accOffice varchar(20),
  secQuestion varchar(200),
  secAnswer varchar(200)
);

create table if not exists xlogin (
  loginid int not null primary key,
  npp varchar(20) not null,
  enabled tinyint(1) not null default 1,
  active tinyint(1) not null default 1,
  expired datetime null,
  loginExpired datetime null,
  failed int not null default 0,
  orgaid int not null default 0,
  jobid int not null default 0,
  jobseq int not null default 0,
  positionid bigint not null default 0,
  lastLogin datetime null,
  foreign key (npp) references xemployee(npp)
);

create table if not exists xentitas (
  accOffice varchar(20) not null primary key,
  name varchar(100)
);

-- user attributes; npp holds the login id
create table if not exists attrs (
  npp varchar(20) not null,
  name varchar(50) not null,
  value varchar(1000),
  primary key (npp, name)
);

create table if not exists attrsbin (
  npp varchar(20) not null,
  name varchar(50) not null,
  value blob,
  primary key (npp, name)
);

-- known browser fingerprints per login; valid 0 = blocked
create table if not exists epfinger (
  userid int not null,
  fprint varchar(200) not null,
  date datetime,
  valid int not null default 1,
  ipaddr varchar(64),
  primary key (userid, fprint)
);

-- tokens: flag 0 waiting for a password, 1 password handed over
create table if not exists jtoken (
  id int not null auto_increment primary key,
  npp varchar(20) not null,
  email varchar(100),
  mobileHash varchar(20),
  emailhash varchar(64),
  iphash varchar(64),
  mode varchar(20),
  apps varchar(50),
  passHash varchar(1000),
  tokenStoreStr text,
  flag int not null default 0,
  created datetime not null,
  key (emailhash),
  key (npp, apps)
);

-- Inspektr audit trail, with the id the session DAO reads
create table if not exists COM_AUDIT_TRAIL (
  id int not null auto_increment primary key,
  AUD_USER varchar(100) not null,
  AUD_CLIENT_IP varchar(64) not null,
  AUD_SERVER_IP varchar(64),
  AUD_RESOURCE varchar(255) not null,
  AUD_ACTION varchar(100) not null,
  APPLIC_CD varchar(5),
  AUD_DATE timestamp not null default current_timestamp
);

create or replace view login6hrs as
  select AUD_RESOURCE from COM_AUDIT_TRAIL
  where AUD_ACTION = 'TICKET_GRANTING_TICKET_CREATED' and AUD_DATE > now() - interval 6 hour;

-- target applications a login may use; one column per appsList key
create table if not exists login_apps (
  loginid int not null,
  apps varchar(50) not null,
  primary key (loginid, apps)
);

create or replace view v_login_previlegde1 as
  select xl.loginid,
         max(case when la.apps = 'mail' then 1 end) as mail,
         max(case when la.apps = 'hr' then 1 end) as hr
  from xlogin xl left join login_apps la on la.loginid = xl.loginid
  group by xl.loginid;
