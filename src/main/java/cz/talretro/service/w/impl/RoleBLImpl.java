package cz.talretro.service.w.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.impl.UctoBLImpl;
import cz.talretro.vo.w.Role;

import java.util.List;

/**
 * Business logika uzivatelskych roli (formular 20029). Role nese typ pristupu
 * ({@code typPrav.admin}, {@code typPrav.uzivatel}, ...).
 */
public class RoleBLImpl extends UctoBLImpl<Role> {

    public RoleBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * @param pristupK typ pristupu, napr. {@code typPrav.admin}
     * @return standardni role typu: nejdrive zalozena role s timto typem pristupu
     * @throws WSDaoException kdyz firma zadnou roli typu nema
     */
    public Role findStandardRole(String pristupK) throws WSDaoException {
        List<Role> roles = readTO(WSFilters.eq("pristupK", pristupK));
        Role role = null;
        for (Role r : roles) {
            // Picks the lowest id regardless of the order the query returns rows, so the result
            // stays stable when several roles share a type.
            if (role == null || r.getId() < role.getId()) {
                role = r;
            }
        }
        // An empty result is an error, so callers never receive null.
        if (role == null) {
            throw new WSDaoException(getMessage("standardniRoleNeexistuje", "Ve firmě chybí role typu '%p'.", pristupK));
        }
        return role;
    }
}
