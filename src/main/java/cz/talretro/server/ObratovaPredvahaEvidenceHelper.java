/*
 * Collects report filters and pushes each one into two business objects: the main
 * ObratovaPredvahaBLImpl and a StavyUctuBLImpl reached from it by id 24005. The stredisko, mena
 * and ucet filters are turned from strings into value objects via findObjectsLikeImport before
 * they are set on both objects. The chosen UcetniObdobi is kept in a field and applied only when
 * the overridden getVoBL runs, which also rebuilds parameters on both objects, so filter setters
 * take effect on the next getVoBL call.
 */
package cz.talretro.server;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ObratovaPredvahaEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.service.nast.impl.UcetniObdobiBLImpl;
import cz.talretro.service.vyk.impl.ObratovaPredvahaBLImpl;
import cz.talretro.service.vyk.impl.StavyUctuBLImpl;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.ucto.Mena;
import cz.talretro.vo.ucto.Stredisko;
import cz.talretro.vo.ucto.Ucet;

import java.util.List;

public class ObratovaPredvahaEvidenceHelper extends EvidenceHelper implements ObratovaPredvahaEvidence {

    /**
     * Period picked by setUcetniObdobi, or the project's period cached by getVoBL; null until one
     * of these runs. As an instance field it stays set for later calls on this helper.
     */
    private UcetniObdobi uo;

    public ObratovaPredvahaEvidenceHelper(CompanyContextImpl companyContext, int formId, EvidenceType evidenceType, String evidenceName) {
        super(companyContext, formId, evidenceType, evidenceName);
    }

    private ObratovaPredvahaBLImpl getPredvahaBL(RequestContext requestContext) {
        // Calls super.getVoBL so that the setters do not trigger the overridden getVoBL below,
        // with its period filter and rebuild.
        return (ObratovaPredvahaBLImpl) super.getVoBL(requestContext);
    }
    private StavyUctuBLImpl getStavyUctuBL(WSValueObjectBL voBL) {
        return (StavyUctuBLImpl) voBL.getVoBL(24005);
    }

    @Override
    public void setUcetniObdobi(String ucetniObdobi, RequestContext requestContext) throws WSBusinessException {
        ObratovaPredvahaBLImpl voBL = getPredvahaBL(requestContext);
        UcetniObdobiBLImpl uoBL = (UcetniObdobiBLImpl) voBL.getVoBL(1005);
        // Looks the period up by its string id; throwExceptionIfNotFound makes an unknown value
        // fail with an exception instead of leaving uo null.
        uo = (UcetniObdobi) new FindObjectLikeImport(uoBL)
                .withIdParamName("ucetniObdobi")
                .throwExceptionIfNotFound()
                .forString(ucetniObdobi)
        ;
    }

    @Override
    public void setObdobiObratu(String koncovyMesicRok, String pocetMesicu, RequestContext requestContext) {
        // The text before the slash is the month and the part after it is the year, and
        // setObdobiObratu receives the year first; a value without a slash throws
        // ArrayIndexOutOfBoundsException and non-digit parts throw NumberFormatException.
        String[] koncovySplit = koncovyMesicRok.split("/");
        int koncovyMesic = Integer.parseInt(koncovySplit[0]);
        int koncovyRok = Integer.parseInt(koncovySplit[1]);
        int mesicu = Integer.parseInt(pocetMesicu);
        getPredvahaBL(requestContext).setObdobiObratu(koncovyRok, koncovyMesic, mesicu);
    }

    @Override
    public void setStrediska(List<String> strediska, RequestContext requestContext) throws WSBusinessException {
        // Codes are resolved against id 20001, and the same array goes to both business objects so
        // their two queries filter identically.
        List<Stredisko> strediskaVO = findObjectsLikeImport(20001, "stredisko", strediska, requestContext);
        Stredisko[] select = strediskaVO.toArray(new Stredisko[0]);

        ObratovaPredvahaBLImpl predvahaBL = getPredvahaBL(requestContext);
        predvahaBL.setFiltrStrediska(select);
        getStavyUctuBL(predvahaBL).setFiltrStrediska(select);
    }

    @Override
    public void setMeny(List<String> meny, RequestContext requestContext) throws WSBusinessException {
        // Same pattern as setStrediska, with lookups against id 20005.
        List<Mena> menyVO = findObjectsLikeImport(20005, "mena", meny, requestContext);
        Mena[] select = menyVO.toArray(new Mena[0]);

        ObratovaPredvahaBLImpl predvahaBL = getPredvahaBL(requestContext);
        predvahaBL.setFiltrMeny(select);
        getStavyUctuBL(predvahaBL).setFiltrMeny(select);
    }

    @Override
    public void setUcty(String filtrUcty, List<String> ucty, RequestContext requestContext) throws WSBusinessException {
        ObratovaPredvahaBLImpl predvahaBL = getPredvahaBL(requestContext);
        StavyUctuBLImpl stavyUctuBL = getStavyUctuBL(predvahaBL);

        // A null or empty list skips the lookup and passes null as the selection together with the
        // filtrUcty text; otherwise the codes are resolved against id 2001.
        if (WSUtils.isNullOrEmpty(ucty)) {
            predvahaBL.setFiltrUcty(filtrUcty, null);
            stavyUctuBL.setFiltrUcty(filtrUcty, null);
        } else {
            List<Ucet> uctyVO = findObjectsLikeImport(2001, "ucet", ucty, requestContext);
            Ucet[] select = uctyVO.toArray(new Ucet[0]);

            predvahaBL.setFiltrUcty(filtrUcty, select);
            stavyUctuBL.setFiltrUcty(filtrUcty, select);
        }
    }


    @Override
    public WSValueObjectBL getVoBL(RequestContext requestContext) {
        ObratovaPredvahaBLImpl predvahaBL = getPredvahaBL(requestContext);
        StavyUctuBLImpl stavyUctuBL = getStavyUctuBL(predvahaBL);
        // Without an explicit period, the project's UcetniObdobi is stored in uo, so later calls
        // reuse it instead of asking the project again.
        if (uo == null) {
            UctoProject project = predvahaBL.getUctoProject();
            uo = project.getUcetniObdobi();
        }
        // The project may also return null, in which case no period filter is set on either
        // object.
        if (uo != null) {
            predvahaBL.setFiltrObdobi(uo);
            stavyUctuBL.setObdobi(uo);
        }
        // Both objects are rebuilt on every call so filters set since the last call take effect;
        // only the predvaha object is returned.
        predvahaBL.rebuildParameters();
        stavyUctuBL.rebuildParameters();
        return predvahaBL;
    }


}
