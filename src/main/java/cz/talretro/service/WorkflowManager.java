package cz.talretro.service;

import cz.talretro.vo.WSValueObject;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;

/**
 * Spravce workflow firmy: procesy a ukoly workflow enginu nad databazi firmy. Proces patri k
 * objektu evidence (business key procesu). Metody dostavaji sluzbu, jejiz uzivatel s enginem
 * pracuje.
 */
public interface WorkflowManager {

    /**
     * Nastartuje engine firmy, neni-li jeste nastartovan.
     *
     * @param baseService sluzba pozadavku
     */
    void ensureStart(WSBaseService baseService);

    /**
     * @param baseService sluzba pozadavku
     * @return engine firmy (nastartuje se pri prvnim pozadavku)
     */
    ProcessEngine getProcessEngine(WSBaseService baseService);

    /**
     * Spusti proces pro objekt evidence.
     *
     * @param baseService sluzba pozadavku
     * @param processId id definice procesu
     * @param bl business logika evidence objektu
     * @param obj objekt, pro ktery se proces spousti
     * @param variables promenne procesu; muze byt null
     * @return spusteny proces; null, kdyz definice procesu neexistuje
     */
    ProcessInstance startProcess(WSBaseService baseService, String processId, WSValueObjectBL<?> bl,
            WSValueObject obj, Map<String, Object> variables) throws WSBusinessException;

    /**
     * Preda signal procesum objektu, ktere na nej cekaji.
     */
    void signalProcess(WSBaseService baseService, String signalId, WSValueObjectBL<?> bl, WSValueObject obj,
            Map<String, Object> variables) throws WSBusinessException;

    /**
     * Preda zpravu procesum objektu, ktere na ni cekaji.
     *
     * @throws WSBusinessException zadny proces objektu na zpravu neceka
     */
    void messageProcess(WSBaseService baseService, String messageId, WSValueObjectBL<?> bl, WSValueObject obj,
            Map<String, Object> variables) throws WSBusinessException;

    /**
     * Prida k ukolu komentar prihlaseneho uzivatele.
     */
    void commentTask(WSBaseService baseService, Task task, String message) throws WSBusinessException;

    /**
     * Prevezme ukol prihlasenym uzivatelem.
     */
    void claimTask(WSBaseService baseService, Task task) throws WSBusinessException;

    /**
     * Uvolni prevzaty ukol.
     */
    void unclaimTask(WSBaseService baseService, Task task) throws WSBusinessException;

    /**
     * Priradi ukol uzivateli.
     */
    void assignTask(WSBaseService baseService, Task task, String username) throws WSBusinessException;

    /**
     * Dokonci ukol.
     *
     * @param variables promenne procesu; muze byt null
     */
    void completeTask(WSBaseService baseService, Task task, Map<String, Object> variables) throws WSBusinessException;

    /**
     * Uvolni engine; spolecny engine firmy se zastavi, kdyz jej neuvolni i posledni spravce.
     */
    void dispose();
}
