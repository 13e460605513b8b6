-- Change log, settings, web hooks, record locks, the journal and the runs of automations of a
-- company database: its tables that are no value object's (ChangeLogServiceManager.createSchema).
-- Run each time a company database is created or opened, so every statement may run again.

create table if not exists wsetting (
    klic varchar(255) primary key,
    hodnota text
);

create table if not exists changelog (
    seq bigserial primary key,
    tabulka varchar(63) not null,
    modul varchar(10),
    evidence varchar(100),
    id integer not null,
    operace char(1) not null,
    extids varchar(255)[],
    datcas timestamp not null default current_timestamp
);

create table if not exists hook (
    idhook serial primary key,
    url varchar(2000) not null,
    data_format varchar(10) not null,
    last_version bigint not null default 0,
    sec_key varchar(255),
    penalty integer not null default 0,
    last_penalty timestamp,
    v3_api boolean not null default false
);

-- Writes a changelog row (I, U or D) for a row of an evidence's table while the change log is
-- switched on (wsetting 'changelog.enabled' = 'true'). Trigger arguments: the evidence, the id
-- column of the table and, for a table shared by several evidences, the modul of this evidence
-- ('' for the rows without modul).
create or replace function changelog_zapis() returns trigger language plpgsql as $$
declare
    radek jsonb;
begin
    if not exists (select 1 from wsetting where klic = 'changelog.enabled' and hodnota = 'true') then
        return null;
    end if;
    if tg_op = 'DELETE' then
        radek := to_jsonb(old);
    else
        radek := to_jsonb(new);
    end if;
    if tg_nargs > 2 and radek ->> 'modul' is distinct from nullif(tg_argv[2], '') then
        return null;
    end if;
    insert into changelog (tabulka, modul, evidence, id, operace)
        values (tg_table_name, radek ->> 'modul', tg_argv[0], (radek ->> tg_argv[1])::integer, left(tg_op, 1));
    return null;
end
$$;

-- Puts the changelog_zapis trigger on an evidence's table (again, when it is there already); the id
-- column is the primary key when none is given. A view or missing table gets none.
create or replace function changelog_sleduj(tabulka text, evidence text, sloupec_id text, modul text default null)
returns void language plpgsql as $$
begin
    if not exists (select 1 from pg_tables where schemaname = current_schema() and tablename = tabulka) then
        return;
    end if;
    if sloupec_id is null then
        select a.attname into sloupec_id from pg_index i
            join pg_attribute a on a.attrelid = i.indrelid and a.attnum = i.indkey[0]
            where i.indrelid = tabulka::regclass and i.indisprimary;
    end if;
    execute format('drop trigger if exists %I on %I', 'changelog_' || evidence, tabulka);
    execute format('create trigger %I after insert or update or delete on %I for each row execute function changelog_zapis(%L, %L%s)',
        'changelog_' || evidence, tabulka, evidence, sloupec_id,
        case when modul is null then '' else format(', %L', modul) end);
end
$$;

create table if not exists wzamek (
    idzamek serial primary key,
    objekt varchar(255) not null,
    idobjektu integer not null,
    unique (objekt, idobjektu)
);

create table if not exists wzurnal (
    idzurnal serial primary key,
    tabulka varchar(63),
    akce varchar(100),
    popis text,
    uzivatel varchar(254),
    datcas timestamp not null default current_timestamp
);

create table if not exists wautomationrun (
    idautomationrun serial primary key,
    idautomation integer not null,
    start timestamp not null default current_timestamp,
    konec timestamp,
    uspech boolean,
    zprava text
);
