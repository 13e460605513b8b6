-- Central database of the server: the installation, licence groups, users, companies and which
-- user may open which company (CentralServerDatabase.open). Run each time the server opens it,
-- so every statement may run again.

create table if not exists cs_instance (
    instanceid varchar(64) primary key
);

create table if not exists cs_skupina (
    kod varchar(64) primary key,
    vychozi boolean not null default false
);

insert into cs_skupina (kod, vychozi) values ('default', true) on conflict do nothing;

create table if not exists cs_uzivatel (
    username varchar(254) primary key,
    skupina varchar(64) references cs_skupina (kod),
    defaultrole varchar(64),
    givenname varchar(255),
    familyname varchar(255),
    email varchar(255),
    mobile varchar(64),
    systemuser boolean not null default false,
    blocked boolean not null default false,
    manageall boolean not null default false,
    apiaccess boolean not null default false,
    usertype varchar(20) not null default 'NORMAL',
    lastlogin timestamp
);

-- PBKDF2 hash of the password (CentralServerDatabase.setPassword); null = no password
alter table cs_uzivatel add column if not exists heslo varchar(255);

create table if not exists cs_firma (
    dbnazev varchar(63) primary key,
    nazev varchar(255),
    show boolean not null default true,
    skupina varchar(64) references cs_skupina (kod),
    stav varchar(20) not null default 'CREATING',
    watchingchanges boolean not null default false
);

create table if not exists cs_pristup (
    username varchar(254) not null references cs_uzivatel (username) on delete cascade,
    dbnazev varchar(63) not null references cs_firma (dbnazev) on delete cascade,
    primary key (username, dbnazev)
);

-- identity of this installation with an outside service (CentralServerDatabase.findIntegration)
create table if not exists cs_integrace (
    service varchar(32) primary key,
    instanceref varchar(64) not null,
    privatekey text not null,
    publickey text not null,
    registeredat timestamp
);
