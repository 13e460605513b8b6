-- Ucetni denik firmy (ChangeLogServiceManager.createSchema po changelog.sql): zapisy zauctovanych
-- dokladu a uzaverky obdobi, pohledy ucetniho deniku a pohybu na uctech a mesicni obraty uctu
-- (uobraty) udrzovane ze zauctovanych zapisu. Zapis bez dokladu je uzaverka (modul UZV),
-- otevreni obdobi (modul OTV, do obratu mesice 0) nebo preceneni (modul INT).
-- Spousti se pri kazdem otevreni databaze firmy, proto kazdy prikaz smi probehnout znovu.

create table if not exists uucetnizapis (
    iducetnizapis serial primary key,
    iddoklfak integer,
    iddoklint integer,
    modul varchar(10),
    kod varchar(255),
    popis varchar(255),
    datucto date not null,
    datvyst date,
    varsym varchar(255),
    parsym varchar(255),
    idmducet integer,
    iddalucet integer,
    sumcelkem numeric(19, 2) not null,
    sumcelkemmen numeric(19, 2) not null default 0,
    idmeny integer,
    idstred integer,
    idzakazky integer,
    idcinnost integer,
    idfirmy integer,
    zuctovano boolean not null,
    uhrazeno boolean not null default false
);

create index if not exists uucetnizapis_doklfak on uucetnizapis (iddoklfak);
create index if not exists uucetnizapis_doklint on uucetnizapis (iddoklint);

-- pohledy nahrazuji prazdne tabulky, ktere driv vytvorila aktualizace schematu Hibernate
do $$
declare
    t text;
begin
    foreach t in array array['vucetnidenik', 'vpohybnauctech'] loop
        if exists (select 1 from pg_tables where schemaname = current_schema() and tablename = t) then
            execute format('drop table %I cascade', t);
        end if;
    end loop;
end
$$;

create or replace view vucetnidenik as select * from uucetnizapis;

-- kazdy zapis je dvema pohyby: na uctu MD proti uctu Dal a na uctu Dal proti uctu MD
create or replace view vpohybnauctech as
select p.*, z.*
from uucetnizapis z
cross join lateral (values
    (2 * z.iducetnizapis, z.idmducet, z.iddalucet, z.sumcelkem, 0::numeric, z.sumcelkemmen, 0::numeric),
    (2 * z.iducetnizapis + 1, z.iddalucet, z.idmducet, 0::numeric, z.sumcelkem, 0::numeric, z.sumcelkemmen)
) as p (idpohyb, iducet, idprotiucet, castkamd, castkadal, castkamdmen, castkadalmen);

-- pricte castky stran MD a Dal k obratu uctu v mesici zapisu (otevreni do mesice 0) jeho obdobi
create or replace function uobraty_pricti(z uucetnizapis, ucet integer, md numeric, dal numeric)
returns void language plpgsql as $$
declare
    obdobi integer;
    rok_zapisu integer := extract(year from z.datucto);
    mesic_zapisu integer := case when z.modul = 'OTV' then 0 else extract(month from z.datucto) end;
begin
    if ucet is null then
        return;
    end if;
    select iducetobdobi into obdobi from uucetobdobi where z.datucto between platiod and platido;
    update uobraty o set obratmd = o.obratmd + md, obratdal = o.obratdal + dal
        where o.iducet = ucet and o.iducetobdobi is not distinct from obdobi and o.rok = rok_zapisu and o.mesic = mesic_zapisu
        and o.idstred is not distinct from z.idstred and o.idcinnost is not distinct from z.idcinnost
        and o.idmeny is not distinct from z.idmeny;
    if not found then
        insert into uobraty (iducet, iducetobdobi, rok, mesic, idstred, idcinnost, idmeny, obratmd, obratdal)
            values (ucet, obdobi, rok_zapisu, mesic_zapisu, z.idstred, z.idcinnost, z.idmeny, md, dal);
    end if;
end
$$;

create or replace function uucetnizapis_obraty() returns trigger language plpgsql as $$
declare
    z uucetnizapis;
    k numeric := 1;
begin
    if tg_op = 'DELETE' then
        z := old;
        k := -1;
    else
        z := new;
    end if;
    if z.zuctovano then
        perform uobraty_pricti(z, z.idmducet, k * z.sumcelkem, 0);
        perform uobraty_pricti(z, z.iddalucet, 0, k * z.sumcelkem);
    end if;
    return null;
end
$$;

drop trigger if exists uucetnizapis_obraty on uucetnizapis;
create trigger uucetnizapis_obraty after insert or delete on uucetnizapis
    for each row execute function uucetnizapis_obraty();
