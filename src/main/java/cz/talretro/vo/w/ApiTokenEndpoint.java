/*
 * JPA entity row naming one HTTP method and path that an ApiToken may call, stored in table
 * wapitokenendpoint.
 */
package cz.talretro.vo.w;

import cz.talretro.vo.WSAbstractValueObject;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Koncovy bod API tokenu: metoda HTTP a cesta ({@code /c/{firma}/...}), ktere token smi volat.
 */
@Entity
@Table(name = "wapitokenendpoint")
@AttributeOverride(name = "id", column = @Column(name = "idapitokenendpoint"))
public class ApiTokenEndpoint extends WSAbstractValueObject {

    /**
     * Owning side of ApiToken.endpointy: the non-null idapitoken column ties each row to one
     * token. Removing the token through the persistence context also removes these rows through
     * that set's REMOVE cascade.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "idapitoken", nullable = false)
    private ApiToken apiToken;

    @Column(name = "httpmethod", nullable = false)
    private String httpMethod;

    @Column(name = "endpoint", nullable = false)
    private String endpoint;
}
