package cz.talretro.service.importer;

import cz.talretro.dao.WSSessionManager;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.nast.Nastaveni;

import java.util.Calendar;

/**
 * Projekt ucetni firmy pro import a pro praci, ktera cte nastaveni firmy pro mnoho dni: nastaveni
 * dne se bere z {@link NastaveniProvider}, je-li nastaven, takze se pro kazdy den cte jen jednou.
 */
public class ImportUctoProject extends UctoProject {

    private NastaveniProvider nastaveniProvider;

    public void setNastaveniProvider(NastaveniProvider nastaveniProvider) {
        this.nastaveniProvider = nastaveniProvider;
    }

    /**
     * Nastaveni dne z provideru; v cizim sezeni (kvuli vazbam nastaveni) se cte z databaze.
     */
    @Override
    public Nastaveni getNastaveni(Calendar den, WSSessionManager sessionManager) throws WSBusinessException {
        // With a session manager, the settings are read from the database in that session, and the
        // provider cache is bypassed.
        if (nastaveniProvider == null || sessionManager != null) {
            return super.getNastaveni(den, sessionManager);
        }
        // A null day means today, because the provider needs a concrete day as its key.
        Calendar day = den != null ? den : Calendar.getInstance();
        // The loader calls the parent method directly with a null session, so a database read
        // never passes back through this override.
        return nastaveniProvider.getNastaveni(day, d -> super.getNastaveni(d, null));
    }

    @Override
    public ImportUctoProject clone() {
        return (ImportUctoProject) super.clone();
    }
}
