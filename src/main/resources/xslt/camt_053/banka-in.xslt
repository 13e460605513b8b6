<?xml version="1.0" encoding="UTF-8"?>
<!-- Bank statement ISO 20022 camt.053 to bank documents (evidence banka), one per entry (Ntry):
     booking date, direction, amount and the digits of the payment reference as variable symbol.
     The versions read are the camt namespaces declared here (EvidenceHelper checks the input
     against them); elements are matched by local name, so a new version needs only its
     declaration. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:camt02="urn:iso:std:iso:20022:tech:xsd:camt.053.001.02"
        xmlns:camt04="urn:iso:std:iso:20022:tech:xsd:camt.053.001.04"
        xmlns:camt06="urn:iso:std:iso:20022:tech:xsd:camt.053.001.06"
        xmlns:camt08="urn:iso:std:iso:20022:tech:xsd:camt.053.001.08"
        exclude-result-prefixes="camt02 camt04 camt06 camt08">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/">
        <talretro>
            <xsl:for-each select="//*[local-name()='Ntry']">
                <xsl:variable name="ref" select="(.//*[local-name()='Ref'] | .//*[local-name()='EndToEndId'])[1]"/>
                <xsl:variable name="varSym" select="translate($ref, translate($ref, '0123456789', ''), '')"/>
                <banka>
                    <datVyst><xsl:value-of select="substring(*[local-name()='BookgDt']/*, 1, 10)"/></datVyst>
                    <typPohybuK>
                        <xsl:choose>
                            <xsl:when test="*[local-name()='CdtDbtInd'] = 'DBIT'">typPohybu.vydej</xsl:when>
                            <xsl:otherwise>typPohybu.prijem</xsl:otherwise>
                        </xsl:choose>
                    </typPohybuK>
                    <sumCelkem><xsl:value-of select="*[local-name()='Amt']"/></sumCelkem>
                    <xsl:if test="$varSym != ''">
                        <varSym><xsl:value-of select="$varSym"/></varSym>
                    </xsl:if>
                </banka>
            </xsl:for-each>
        </talretro>
    </xsl:template>
</xsl:stylesheet>
