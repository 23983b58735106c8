-- Tables of the Proxies service, in the mobius schema; sms_master is the second schema on the
-- DAO's search path.
create schema if not exists mobius;
create schema if not exists sms_master;

create table if not exists mobius.shortlink_proxy (
    proxy_id serial primary key,
    proxy_name varchar(255) not null,
    proxy_ip varchar(64) not null,
    customer_id integer,
    status varchar(255),
    last_check_time timestamp,
    enabled boolean not null default true
);

create table if not exists mobius.shortlink_registrar_account (
    registrar_account_id serial primary key,
    api_url varchar(1024) not null,
    api_key varchar(255) not null,
    dns_ip varchar(64) not null,
    suspended boolean not null default false
);

create table if not exists mobius.shortlink_domain (
    domain_id serial primary key,
    domain_name varchar(255) not null,
    last_link_id bigint not null default 0,
    customer_id integer not null,
    verify_result boolean not null default false,
    verify_message text,
    verify_ts timestamp,
    domain_registrar_account_id integer references mobius.shortlink_registrar_account,
    dns_ip inet,
    create_ts timestamp not null default now(),
    last_use_ts timestamp,
    last_valid_ts timestamp,
    blocked boolean not null default false,
    enabled boolean not null default true
);
