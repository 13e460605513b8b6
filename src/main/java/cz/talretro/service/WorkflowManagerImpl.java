/*
 * Gives each company manager a reference-counted Activiti engine and runs all process and task
 * operations on it for the service's logged-in user. Every public operation first calls
 * getProcessEngine, which acquires the database's shared engine on first use. The operation then
 * hands its engine work to call, which sets the thread's authenticated user and current service
 * for that work and turns ActivitiException into WSBusinessException. Processes are found by the
 * business key built from the evidence's form code and the object's id. A listener installed when
 * the engine starts records every new task through the current service, so tasks must be created
 * inside call.
 */
package cz.talretro.service;

import cz.talretro.WSProject;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.service.activiti.ActivitiBaseServices;
import cz.talretro.vo.WSValueObject;
import cz.talretro.vo.adr.AdrUdalostMaj;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spravce workflow firmy nad enginem Activiti. Engine ma tabulky v databazi firmy (pripojeni
 * {@link WSHibernateUtil#getDataSource()}, schema se aktualizuje pri startu) a je jeden pro
 * databazi firmy: spravci teze firmy (firma, projekty uzivatelu) jej sdileji a zastavi se, kdyz
 * jej uvolni posledni z nich. Engine bezi ve vlaknech pozadavku, vlastni vlakna uloh nema.
 * Business key procesu objektu je {@code kodFormulare:id}.
 */
public class WorkflowManagerImpl implements WorkflowManager {

    private static final Logger LOG = LoggerFactory.getLogger(WorkflowManagerImpl.class);

    /** Spolecne enginy podle jmena databaze firmy. */
    private static final Map<String, SharedEngine> ENGINES = new HashMap<>();

    /**
     * Key into ENGINES; managers built with the same name share one engine.
     */
    private final String dbNazev;
    /**
     * Null until the first getProcessEngine and again after dispose. While set, this manager holds
     * exactly one count in the shared engine, because acquire runs only when the field is null.
     */
    private ProcessEngine engine;

    /**
     * @param dbNazev jmeno databaze firmy
     */
    public WorkflowManagerImpl(String dbNazev) {
        this.dbNazev = dbNazev;
    }

    @Override
    public void ensureStart(WSBaseService baseService) {
        // Starting is a side effect of acquiring, so a manager that already holds an engine does
        // nothing here.
        getProcessEngine(baseService);
    }

    @Override
    public synchronized ProcessEngine getProcessEngine(WSBaseService baseService) {
        // Synchronized so that two threads using one manager cannot both acquire and take two
        // counts for the single field.
        if (engine == null) {
            engine = acquire(dbNazev);
        }
        return engine;
    }

    @Override
    public ProcessInstance startProcess(WSBaseService baseService, String processId, WSValueObjectBL<?> bl,
            WSValueObject obj, Map<String, Object> variables) throws WSBusinessException {
        LOG.debug("startProcess(processId={}, obj={})", processId, obj);
        ProcessEngine pe = getProcessEngine(baseService);
        try {
            // The instance is stored under businessKey, which signalProcess and messageProcess
            // later search for.
            return call(baseService, () -> pe.getRuntimeService()
                    .startProcessInstanceById(processId, businessKey(bl, obj), variables));
        } catch (WSBusinessException e) {
            // ActivitiObjectNotFoundException extends ActivitiException, so call wraps it like any
            // engine error. It is unwrapped here so that an unknown definition id yields null,
            // while every other engine error still reaches the caller.
            if (e.getCause() instanceof ActivitiObjectNotFoundException) {
                return null;
            }
            throw e;
        }
    }

    @Override
    public void signalProcess(WSBaseService baseService, String signalId, WSValueObjectBL<?> bl, WSValueObject obj,
            Map<String, Object> variables) throws WSBusinessException {
        ProcessEngine pe = getProcessEngine(baseService);
        call(baseService, () -> {
            // Only this object's executions subscribed to the named signal receive it. When none
            // waits, the loop does nothing and no error is raised, unlike messageProcess.
            for (Execution execution : waitingExecutions(pe, bl, obj).signalEventSubscriptionName(signalId).list()) {
                pe.getRuntimeService().signalEventReceived(signalId, execution.getId(), variables);
            }
            return null;
        });
    }

    @Override
    public void messageProcess(WSBaseService baseService, String messageId, WSValueObjectBL<?> bl, WSValueObject obj,
            Map<String, Object> variables) throws WSBusinessException {
        ProcessEngine pe = getProcessEngine(baseService);
        // The lookup runs in a call of its own so that an empty result can be reported as a
        // business error before anything is delivered.
        List<Execution> executions = call(baseService,
                () -> waitingExecutions(pe, bl, obj).messageEventSubscriptionName(messageId).list());
        if (executions.isEmpty()) {
            throw new WSBusinessException("Zadny proces objektu " + businessKey(bl, obj) + " neceka na zpravu "
                    + messageId);
        }
        // Every waiting execution gets the message with the same variables, all under one
        // authentication context.
        call(baseService, () -> {
            for (Execution execution : executions) {
                pe.getRuntimeService().messageEventReceived(messageId, execution.getId(), variables);
            }
            return null;
        });
    }

    @Override
    public void commentTask(WSBaseService baseService, Task task, String message) throws WSBusinessException {
        ProcessEngine pe = getProcessEngine(baseService);
        // addComment returns the new comment, so the lambda returns it directly; the comment is
        // attributed to the user that call authenticates.
        call(baseService, () -> pe.getTaskService().addComment(task.getId(), task.getProcessInstanceId(), message));
    }

    @Override
    public void claimTask(WSBaseService baseService, Task task) throws WSBusinessException {
        ProcessEngine pe = getProcessEngine(baseService);
        call(baseService, () -> {
            // Activiti rejects a claim on a task already held by another user with an
            // ActivitiException subclass, which call turns into WSBusinessException.
            pe.getTaskService().claim(task.getId(), userCode(baseService));
            return null;
        });
    }

    @Override
    public void unclaimTask(WSBaseService baseService, Task task) throws WSBusinessException {
        ProcessEngine pe = getProcessEngine(baseService);
        call(baseService, () -> {
            pe.getTaskService().unclaim(task.getId());
            return null;
        });
    }

    @Override
    public void assignTask(WSBaseService baseService, Task task, String username) throws WSBusinessException {
        ProcessEngine pe = getProcessEngine(baseService);
        call(baseService, () -> {
            // Sets the assignee directly, without the already-claimed check that claimTask goes
            // through.
            pe.getTaskService().setAssignee(task.getId(), username);
            return null;
        });
    }

    @Override
    public void completeTask(WSBaseService baseService, Task task, Map<String, Object> variables)
            throws WSBusinessException {
        ProcessEngine pe = getProcessEngine(baseService);
        call(baseService, () -> {
            // Any tasks created by moving the process on fire the TASK_CREATED listener inside
            // this same call, with the current service already set.
            pe.getTaskService().complete(task.getId(), variables);
            return null;
        });
    }

    @Override
    public synchronized void dispose() {
        if (engine != null) {
            release(dbNazev, engine);
            engine = null;
        }
    }

    @Override
    public String toString() {
        return "WorkflowManagerImpl[" + dbNazev + "]";
    }

    /**
     * @return business key procesu objektu
     */
    static String businessKey(WSValueObjectBL<?> bl, WSValueObject obj) {
        // For form code F and object id 15 the key is F:15. Starting, signalling and messaging all
        // depend on this exact format.
        return bl.getFormCode() + ":" + obj.getId();
    }

    private static ExecutionQuery waitingExecutions(ProcessEngine pe, WSValueObjectBL<?> bl, WSValueObject obj) {
        // The true flag also matches child executions of the object's process instances, so events
        // waiting in nested scopes are found.
        return pe.getRuntimeService().createExecutionQuery().processInstanceBusinessKey(businessKey(bl, obj), true);
    }

    /**
     * @return kod prihlaseneho uzivatele sluzby (uzivatel enginu); null, kdyz neni
     */
    private static String userCode(WSBaseService baseService) {
        WSProject project = baseService.getProject();
        // Only an UctoProject with a logged-in user yields a code. Any other project gives null,
        // and engine work then runs with no authenticated user.
        if (project instanceof UctoProject && ((UctoProject) project).getUzivatel() != null) {
            return ((UctoProject) project).getUzivatel().getKod();
        }
        return null;
    }

    /**
     * Provede praci enginu jmenem prihlaseneho uzivatele sluzby; chyba enginu je obchodni chybou.
     */
    private static <R> R call(WSBaseService baseService, EngineWork<R> work) throws WSBusinessException {
        // The previous user and service are saved and restored in finally, so a nested call leaves
        // the outer context intact.
        String previousUser = Authentication.getAuthenticatedUserId();
        WSBaseService previousService = ActivitiBaseServices.getCurrent();
        Authentication.setAuthenticatedUserId(userCode(baseService));
        ActivitiBaseServices.setCurrent(baseService);
        try {
            return work.run();
        } catch (ActivitiException e) {
            throw new WSBusinessException(e.getMessage(), e);
        } finally {
            Authentication.setAuthenticatedUserId(previousUser);
            ActivitiBaseServices.setCurrent(previousService);
        }
    }

    private static ProcessEngine acquire(String dbNazev) {
        // The map lock makes lookup, start and counting one step, so two managers of one database
        // never build two engines.
        synchronized (ENGINES) {
            SharedEngine shared = ENGINES.get(dbNazev);
            if (shared == null) {
                LOG.info("Starting the workflow engine of '{}'", dbNazev);
                // the data source of the multiplexing provider is the pool of the current database
                WSHibernateUtil.setCurrentDatabase(dbNazev);
                ProcessEngine engine = ProcessEngineConfiguration.createStandaloneProcessEngineConfiguration()
                        .setProcessEngineName(dbNazev)
                        .setDataSource(WSHibernateUtil.getDefaultHibernateUtil().getDataSource())
                        .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
                        .setJobExecutorActivate(false)
                        .buildProcessEngine();
                // The listener is registered once per engine, when it is built, so a new task
                // triggers one listener call however many managers share the engine.
                engine.getRuntimeService().addEventListener(new UdalostUkolu(), ActivitiEventType.TASK_CREATED);
                shared = new SharedEngine(engine);
                ENGINES.put(dbNazev, shared);
            }
            // Counts this acquisition; a reused engine only gains a count.
            shared.managers++;
            return shared.engine;
        }
    }

    private static void release(String dbNazev, ProcessEngine engine) {
        synchronized (ENGINES) {
            SharedEngine shared = ENGINES.get(dbNazev);
            // The count is decremented only while the map still holds this very engine. Two
            // managers give a count of 2; the first dispose leaves 1 and the engine running, and
            // the second reaches 0 and closes it.
            if (shared != null && shared.engine == engine && --shared.managers == 0) {
                ENGINES.remove(dbNazev);
                LOG.info("Stopping the workflow engine of '{}'", dbNazev);
                engine.close();
            }
        }
    }

    /**
     * Ke kazdemu novemu ukolu workflow zalozi udalost (formular 57131), pres kterou uzivatel ukol
     * prevezme, preda, okomentuje a dokonci.
     */
    private static final class UdalostUkolu implements ActivitiEventListener {

        @Override
        @SuppressWarnings("unchecked")
        public void onEvent(ActivitiEvent event) {
            // This relies on the service that call set through ActivitiBaseServices.setCurrent;
            // the new record gets only the id of the created task.
            AdrUdalostMaj udalost = new AdrUdalostMaj();
            udalost.setActRuTask(((Task) ((ActivitiEntityEvent) event).getEntity()).getId());
            try {
                ((WSValueObjectBL<AdrUdalostMaj>) ActivitiBaseServices.getCurrent().getVoBL(57131)).update(udalost);
            } catch (WSBusinessException e) {
                // The exception is rewrapped because onEvent cannot throw checked exceptions. The
                // engine operation then fails, and call turns it back into WSBusinessException.
                throw new ActivitiException(e.getMessage(), e);
            }
        }

        @Override
        public boolean isFailOnException() {
            // True makes a listener failure abort the operation that created the task, so no task
            // is kept without its record.
            return true;
        }
    }

    /**
     * Lets engine work be written as a lambda; work that returns nothing returns null.
     */
    private interface EngineWork<R> {
        R run();
    }

    private static final class SharedEngine {
        private final ProcessEngine engine;
        /**
         * Number of managers currently holding this engine, changed only under the ENGINES lock.
         */
        private int managers;

        private SharedEngine(ProcessEngine engine) {
            this.engine = engine;
        }
    }
}
