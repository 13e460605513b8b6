/*
 * Maps address-book events to the single table aadrudalost, where each subclass is told apart by
 * its discriminator value ("adr" or "maj"). Every event can carry a workflow task id and two
 * many-to-many participant sets, users and contacts. Each set lives in its own join table keyed by
 * idadrudalost.
 */
package cz.talretro.vo.adr;

import cz.talretro.vo.WSAbstractValueObject;
import cz.talretro.vo.w.Uzivatel;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * Udalost adresare (schuzka, ukol, ...) s ucastniky: uzivateli a kontakty, a ukolem workflow.
 */
@Entity
@Table(name = "aadrudalost")
@AttributeOverride(name = "id", column = @Column(name = "idadrudalost"))
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class AdrUdalostAbstract extends WSAbstractValueObject {

    /** Id ukolu workflow, ke kteremu udalost patri. */
    @Column(name = "actrutask")
    private String actRuTask;

    /**
     * Owning side: rows of aadrudalostosoba pair idadrudalost with iduzivatel. The set starts
     * empty, so a new event can be filled without a null check.
     */
    @ManyToMany
    @JoinTable(name = "aadrudalostosoba", joinColumns = @JoinColumn(name = "idadrudalost"), inverseJoinColumns = @JoinColumn(name = "iduzivatel"))
    private Set<Uzivatel> osoby = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "aadrudalostkontakt", joinColumns = @JoinColumn(name = "idadrudalost"), inverseJoinColumns = @JoinColumn(name = "idkontakt"))
    private Set<Kontakt> kontakty = new HashSet<>();

    public String getActRuTask() {
        return actRuTask;
    }

    public void setActRuTask(String actRuTask) {
        this.actRuTask = actRuTask;
    }

    /**
     * Returns the mapped set itself, not a copy, so adding or removing users here changes the join
     * rows when the event is saved.
     */
    public Set<Uzivatel> getOsoby() {
        return osoby;
    }

    /**
     * Same as getOsoby: changes to this set are written to aadrudalostkontakt.
     */
    public Set<Kontakt> getKontakty() {
        return kontakty;
    }
}
