package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Formula;

/**
 * API token uzivatele firmy (formular 30082): databaze drzi jen otisk tokenu, token sam zna
 * jen vysledek importu, ktery token zalozil. Token plati jen pro volani svych koncovych bodu.
 */
@Entity
@Table(name = "wapitoken")
@AttributeOverride(name = "id", column = @Column(name = "idapitoken"))
public class ApiToken extends WSAbstractValueObject {

    /**
     * Owner of the token; loaded lazily and required on insert.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "iduzivatel", nullable = false)
    private Uzivatel uzivatel;

    /** Otisk tokenu ({@code ApiTokenBLImpl.hashToken}). */
    @Column(name = "tokenhash", nullable = false, unique = true)
    private String tokenHash;

    /** Odvolany token neni aktivni. */
    @Column(name = "active", nullable = false)
    private boolean active = true;

    /** Token sam: jen v pameti po zalozeni, z databaze se cte prazdny. */
    @Formula("null")
    private String token;

    /**
     * Removing the token through Hibernate removes its endpoints too. The endpoint rows carry the
     * link, and this set is only the inverse side.
     */
    @OneToMany(mappedBy = "apiToken", cascade = CascadeType.REMOVE)
    private Set<ApiTokenEndpoint> endpointy = new HashSet<>();

    /**
     * Store only the hash here. The unique column rejects a second token with the same hash.
     */
    public void setTokenHash(String tokenHash) {
        this.tokenHash = tokenHash;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
