package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.WSKodable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Uzivatelsky dotaz s parametry a sestavami.
 */
@Entity
@Table(name = "wdotaz")
@AttributeOverride(name = "id", column = @Column(name = "iddotaz"))
public class Dotaz extends WSAbstractValueObject implements WSKodable {

    @Column(name = "kod", unique = true)
    private String kod;

    /** Klic evidence, nad kterou dotaz bezi. */
    @Column(name = "masterbeankey")
    private String masterBeanKey;

    /** Podminka dotazu v jazyce WQL; parametr se v ni pise jako {@code :kod}. */
    @Column(name = "filtr")
    private String filtr;

    /** Identifikator dotazu; dotaz s koncem {@code -ZMENY} je vazba {@code zmeny} zaznamu. */
    @Column(name = "uuid")
    private String uuid;

    /** Klice evidenci (beanu), u jejichz zaznamu se dotaz nabizi, oddelene carkou. */
    @Column(name = "showbeankeys")
    private String showBeanKeys;

    /**
     * Inverse side. A parameter is linked by setting DotazParam.dotaz, and no saves cascade from
     * here.
     */
    @OneToMany(mappedBy = "dotaz")
    private Set<DotazParam> params = new HashSet<>();

    /**
     * Reports of the query, also an inverse side; the link lives on Report.dotaz.
     */
    @OneToMany(mappedBy = "dotaz")
    private Set<Report> reporty = new HashSet<>();

    @Override
    public String getKod() {
        return kod;
    }

    public String getMasterBeanKey() {
        return masterBeanKey;
    }

    public String getFiltr() {
        return filtr;
    }

    /**
     * Returns the live set, not a copy. Changes made to it are not stored through this side.
     */
    public Set<DotazParam> getParams() {
        return params;
    }

    public Set<Report> getReporty() {
        return reporty;
    }

    /** Hodnoty parametru pro jedno spusteni dotazu podle kodu parametru; neuklada se. */
    @Transient
    private Map<String, Object> hodnotyParametru = new LinkedHashMap<>();

    /**
     * Live map that keeps insertion order. Fill it for each run, since it is never persisted.
     */
    public Map<String, Object> getHodnotyParametru() {
        return hodnotyParametru;
    }
}
