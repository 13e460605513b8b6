package cz.talretro.service.w.impl;

import cz.talretro.dao.WSDaoException;
import cz.talretro.dao.query.WSFilters;
import cz.talretro.service.UctoProject;
import cz.talretro.service.WSBaseService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSFormInfo;
import cz.talretro.service.WSFormInfoSettings;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.vo.w.ActDefinice;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.exceptions.XMLException;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.ProcessDefinition;

/**
 * Business logika definic workflow (formular 1102). Kod definice je id definice procesu
 * nasazene ve workflow enginu firmy. Definice patri k evidenci, jejiz kod formulare je kategorii
 * definice procesu (atribut {@code targetNamespace} BPMN).
 */
public class ActDefiniceBLImpl extends WSValueObjectBLImpl<ActDefinice> {

    public ActDefiniceBLImpl(WSBaseService baseService, WSFormInfo formInfo) {
        super(baseService, formInfo);
    }

    /**
     * Nova definice se nasadi do workflow enginu firmy z BPMN; kod je id nasazene definice procesu,
     * nazev bez zadani jeji nazev.
     */
    @Override
    public void update(ActDefinice vo) throws WSBusinessException {
        // Only new definitions are deployed. Saving a persistent one changes just the record and
        // does not redeploy its BPMN.
        if (!vo.isPersistent()) {
            // Validation runs before deployment, so a record that fails it leaves no deployment in
            // the engine.
            validate(vo);
            RepositoryService repository = ((UctoProject) getProject()).getWorkflowManager()
                    .getProcessEngine(getBaseService()).getRepositoryService();
            ProcessDefinition definition;
            try {
                // Every save of a new definition creates a separate deployment under the same
                // fixed resource name.
                String deploymentId = repository.createDeployment().addString("definice.bpmn20.xml",
                        vo.getBpmn()).deploy().getId();
                // singleResult expects exactly one process definition in the deployment. Any
                // engine error inside the try becomes a business error carrying the engine's
                // message.
                definition = repository.createProcessDefinitionQuery().deploymentId(deploymentId).singleResult();
            } catch (ActivitiException | XMLException e) {
                throw new WSBusinessException(e.getMessage(), e);
            }
            // The code the user entered is always overwritten by the engine's id.
            vo.setKod(definition.getId());
            // A name the user entered is kept; only a missing one is taken from the BPMN.
            if (vo.getNazev() == null) {
                vo.setNazev(definition.getName());
            }
        }
        super.update(vo);
    }

    /**
     * @param formId formular evidence
     * @return definice workflow evidence
     */
    public List<ActDefinice> readTO(int formId) throws WSDaoException {
        List<String> ids = processDefinitionIds(formId);
        // An empty id list returns at once, without querying with an empty in-list.
        return ids.isEmpty() ? new ArrayList<>() : readTO(WSFilters.in("kod", ids));
    }

    /**
     * @param formId formular evidence
     * @return pocet definic workflow evidence
     */
    public int readRowCount(int formId) throws WSDaoException {
        List<String> ids = processDefinitionIds(formId);
        return ids.isEmpty() ? 0 : readRowCount(WSFilters.in("kod", ids));
    }

    /**
     * @return id definic procesu nasazenych v enginu firmy pro evidenci
     */
    private List<String> processDefinitionIds(int formId) throws WSDaoException {
        WSFormInfo formInfo = WSFormInfoSettings.getFormInfo(formId);
        // An unknown form has no definitions.
        if (formInfo == null) {
            return new ArrayList<>();
        }
        List<ProcessDefinition> definitions = ((UctoProject) getProject()).getWorkflowManager()
                .getProcessEngine(getBaseService()).getRepositoryService().createProcessDefinitionQuery()
                .processDefinitionCategory(formInfo.getCode()).list();
        List<String> ids = new ArrayList<>();
        for (ProcessDefinition definition : definitions) {
            ids.add(definition.getId());
        }
        return ids;
    }
}
