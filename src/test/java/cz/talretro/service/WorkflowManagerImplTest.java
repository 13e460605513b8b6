/*
 * Runs WorkflowManagerImpl against a real Activiti process engine on the local PostgreSQL. The
 * connection settings come from PG* variables and are passed on as Hibernate system properties.
 * One test deploys a single-task BPMN process, starts it for an address record, claims and
 * completes the task, and checks that the instance has ended. The other checks that two managers
 * for the same database share one engine, which stays registered in ProcessEngines until the last
 * manager is disposed. Both tests use a WSBaseService for form 4002 whose project user has code
 * "wfuser".
 */
package cz.talretro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cz.talretro.vo.adr.Adresar;
import cz.talretro.vo.w.Uzivatel;

import java.util.Collections;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngines;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Workflow firmy na lokalnim PostgreSQL z bin/local-postgres.sh (nastaveni z promennych PG*; bez
 * nich se test preskoci): proces adresy s jednim ukolem uzivatele.
 */
class WorkflowManagerImplTest {

    /**
     * The process runs start, then user task "Schvalit", then end, with no gateways. Completing
     * the one task therefore ends the instance.
     */
    private static final String BPMN = "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
            + " targetNamespace=\"adresar\"><process id=\"schvaleniAdresy\" isExecutable=\"true\">"
            + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"schvalit\"/>"
            + "<userTask id=\"schvalit\" name=\"Schvalit\"/><sequenceFlow id=\"f2\" sourceRef=\"schvalit\""
            + " targetRef=\"konec\"/><endEvent id=\"konec\"/></process></definitions>";

    /**
     * The database name also serves as the engine's name in ProcessEngines, as the second test
     * relies on.
     */
    private static String db;

    @BeforeAll
    static void setUp() {
        // A failed assumption in @BeforeAll skips every test of the class when PGHOST is unset.
        assumeTrue(System.getenv("PGHOST") != null, "no database settings: eval \"$(bin/local-postgres.sh)\"");
        db = System.getenv("PGDATABASE");
        // These properties are set here, before either test creates a service or a manager.
        System.setProperty("hibernate.connection.url", String.format("jdbc:postgresql://%s:%s/%s",
                System.getenv("PGHOST"), System.getenv("PGPORT"), db));
        System.setProperty("hibernate.connection.username", System.getenv("PGUSER"));
        System.setProperty("hibernate.connection.password", System.getenv("PGPASSWORD"));
    }

    private static WSBaseService adresarService() {
        Uzivatel uzivatel = new Uzivatel();
        // This code becomes the task assignee after claimTask, as checked further down.
        uzivatel.setKod("wfuser");
        UctoProject project = new UctoProject();
        project.setUzivatel(uzivatel);
        return new WSBaseService(4002, null, project);
    }

    @Test
    void processStartedForAnObjectEndsWhenItsTaskIsCompleted() throws Exception {
        WorkflowManager wf = new WorkflowManagerImpl(db);
        try (WSBaseService service = adresarService()) {
            ProcessEngine engine = wf.getProcessEngine(service);
            // Activiti parses a deployed resource as BPMN only when its name ends in ".bpmn20.xml"
            // or ".bpmn". The deployment id is then used to find the single definition it created.
            String deploymentId = engine.getRepositoryService().createDeployment()
                    .addString("schvaleniAdresy.bpmn20.xml", BPMN).deploy().getId();
            String definitionId = engine.getRepositoryService().createProcessDefinitionQuery()
                    .deploymentId(deploymentId).singleResult().getId();
            Adresar adresa = new Adresar();
            adresa.setId(7);

            // The expected business key joins "adresar" and the record id 7 with a colon.
            ProcessInstance pi = wf.startProcess(service, definitionId, service.getMasterVoBL(), adresa, null);
            assertEquals("adresar:7", pi.getBusinessKey());
            Task task = engine.getTaskService().createTaskQuery().processInstanceId(pi.getId()).singleResult();
            assertEquals("Schvalit", task.getName());

            // The task is claimed first, so the current user is its assignee when it is completed.
            wf.claimTask(service, task);
            assertEquals("wfuser", engine.getTaskService().createTaskQuery().taskId(task.getId()).singleResult()
                    .getAssignee());
            wf.completeTask(service, task, Collections.singletonMap("schvaleno", true));
            // A null result from the instance query means the process instance is no longer
            // running.
            assertNull(engine.getRuntimeService().createProcessInstanceQuery().processInstanceId(pi.getId())
                    .singleResult());

            // an unknown definition starts nothing
            assertNull(wf.startProcess(service, "neznamy:1:1", service.getMasterVoBL(), adresa, null));
        } finally {
            // Disposing in finally releases the shared engine even when an assertion fails.
            wf.dispose();
        }
    }

    @Test
    void managersOfOneCompanyShareOneEngineUntilTheLastIsDisposed() {
        WorkflowManager first = new WorkflowManagerImpl(db);
        WorkflowManager second = new WorkflowManagerImpl(db);
        try (WSBaseService service = adresarService()) {
            ProcessEngine engine = first.getProcessEngine(service);
            assertSame(engine, second.getProcessEngine(service));
            // The second manager still holds the engine, so disposing the first must leave it
            // registered under the database name.
            first.dispose();
            assertSame(engine, ProcessEngines.getProcessEngine(db));
            second.dispose();
            // Once the last manager is disposed, the engine is gone from ProcessEngines.
            assertNull(ProcessEngines.getProcessEngine(db));
        }
    }
}
