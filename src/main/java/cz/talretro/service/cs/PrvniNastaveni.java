/*
 * Seeds a new company database with its first settings record, first accounting period and two
 * roles, each only when absent, so calling create again adds nothing already there. create works
 * under the company's database name, switched in CurrentInstanceCompanyKeys and restored in
 * finally, and does all writes in one business task of the settings BL. The helpers use the same
 * service: statLegislativy finds or creates the default legislation state, createUcetniObdobi
 * builds a one-year period from the start date and createRole adds a role by code.
 */
package cz.talretro.service.cs;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.nast.impl.NastaveniBLImpl;
import cz.talretro.service.w.impl.RoleBLImpl;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.adr.Stat;
import cz.talretro.vo.nast.Nastaveni;
import cz.talretro.vo.nast.UcetniObdobi;
import cz.talretro.vo.w.Role;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prvni nastaveni nove firmy: nastaveni firmy, prvni ucetni obdobi a standardni role
 * administratora a uzivatele, ktere potrebuje zalozeni uzivatelu firmy.
 */
public final class PrvniNastaveni {

    private static final Logger LOG = LoggerFactory.getLogger(PrvniNastaveni.class);

    private PrvniNastaveni() {
    }

    /**
     * Zalozi v databazi firmy, co v ni jeste neni: nastaveni (s nazvem firmy a legislativou
     * {@link UctoProject#DEFAULT_LEGISLATION}), ucetni obdobi roku zacatku platnosti a role
     * {@code ADMIN} ({@code typPrav.admin}) a {@code UZIVATEL} ({@code typPrav.uzivatel}).
     *
     * @param companyInfo udaje zadane pri zalozeni firmy
     * @param platiOd zacatek platnosti nastaveni; {@code null} = 1. leden tohoto roku
     */
    public static void create(DatabaseInfo databaseInfo, CompanyInfo companyInfo, Calendar platiOd)
            throws WSBusinessException {
        LOG.debug("create(databaseInfo={}, companyInfo={})", databaseInfo, companyInfo);
        Calendar od = platiOd;
        // A null start means 1 January of the current year; clear() drops the time fields so only
        // the date remains.
        if (od == null) {
            od = Calendar.getInstance();
            od.clear();
            od.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 1);
        }
        String puvodniFirma = CurrentInstanceCompanyKeys.getCompanyId();
        CurrentInstanceCompanyKeys.setCompanyId(databaseInfo.getDbNazev());
        UctoProject project = new UctoProject();
        project.setAktualniFirma(databaseInfo);
        try (WSBaseService service = new WSBaseService(1004, null, project)) {
            NastaveniBLImpl nastaveniBL = (NastaveniBLImpl) service.getMasterVoBL();
            // Effectively final copy of od, needed because the lambda cannot capture the
            // reassigned variable.
            Calendar platiOdNastaveni = od;
            nastaveniBL.doBusinessTask(() -> {
                // Settings are created only in an empty table; an existing record is left alone,
                // but the period and roles below are still checked.
                if (nastaveniBL.readRowCount() == 0) {
                    Nastaveni nastaveni = nastaveniBL.newVoInstance();
                    nastaveni.setPlatiOdData(platiOdNastaveni);
                    nastaveni.setNazFirmy(databaseInfo.getNazev());
                    // statLegislativy may itself insert a state inside the same business task.
                    nastaveni.setStatLegislativa(statLegislativy(service));
                    nastaveniBL.update(nastaveni);
                }
                createUcetniObdobi(service, platiOdNastaveni);
                RoleBLImpl roleBL = (RoleBLImpl) service.getVoBL(20029);
                createRole(roleBL, "ADMIN", "typPrav.admin");
                createRole(roleBL, "UZIVATEL", "typPrav.uzivatel");
                return null;
            });
        } finally {
            CurrentInstanceCompanyKeys.setCompanyId(puvodniFirma);
        }
        LOG.info("Prvni nastaveni firmy {} zalozeno", databaseInfo.getDbNazev());
    }

    /**
     * @return stat vychozi legislativy; v prazdnem ciselniku statu jej zalozi
     */
    @SuppressWarnings("unchecked")
    private static Stat statLegislativy(WSBaseService service) throws WSBusinessException {
        WSValueObjectBL<Stat> statBL = (WSValueObjectBL<Stat>) service.getVoBL(20004);
        // Looked up by code, so a state with that code created earlier is reused instead of
        // duplicated.
        Stat stat = statBL.findByCode(UctoProject.DEFAULT_LEGISLATION);
        if (stat == null) {
            stat = new Stat(UctoProject.DEFAULT_LEGISLATION, "Česká republika");
            statBL.update(stat);
        }
        return stat;
    }

    @SuppressWarnings("unchecked")
    private static void createUcetniObdobi(WSBaseService service, Calendar od) throws WSBusinessException {
        WSValueObjectBL<UcetniObdobi> obdobiBL = (WSValueObjectBL<UcetniObdobi>) service.getVoBL(1005);
        // Any existing period, whatever its year, stops creation.
        if (obdobiBL.readRowCount() > 0) {
            return;
        }
        UcetniObdobi obdobi = obdobiBL.newVoInstance();
        obdobi.setKod(String.valueOf(od.get(Calendar.YEAR)));
        // Clones keep the caller's Calendar unchanged and the start and end dates independent.
        obdobi.setPlatiOdData((Calendar) od.clone());
        // End is start plus a year minus a day: a start of 1 January gives 31 December of the same
        // year, a start of 1 July gives 30 June of the next.
        Calendar platiDo = (Calendar) od.clone();
        platiDo.add(Calendar.YEAR, 1);
        platiDo.add(Calendar.DAY_OF_MONTH, -1);
        obdobi.setPlatiDoData(platiDo);
        obdobiBL.update(obdobi);
    }

    private static void createRole(RoleBLImpl roleBL, String kod, String pristupK) throws WSBusinessException {
        // An existing role with this code is kept as is, so its access type is not reset.
        if (roleBL.findByCode(kod) != null) {
            return;
        }
        Role role = roleBL.newVoInstance();
        role.setKod(kod);
        role.setPristupK(pristupK);
        roleBL.update(role);
    }
}
