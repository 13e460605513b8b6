/*
 * start() puts checkChanges on one daemon thread. Each run goes through the watching companies,
 * switches the current database to each one, and passes every eligible hook to fire(). fire()
 * pages through listChanges and calls post() for each page, and the run ends by reporting the
 * version that was read at the start of that company's pass. post() serializes a page with toJson
 * or toXml and counts only a 2xx answer as delivered. The executor field is the only mutable
 * state; the synchronized start and stop guard it, while the helpers and the HTTP client are
 * shared by all runs.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.changes.Change;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HookDataFormat;
import cz.talretro.api.changes.HookPenalty;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.dao.WSHibernateUtil;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.server.changes.ChangesHelperImpl;
import cz.talretro.server.changes.HooksHelperImpl;
import cz.talretro.util.FlexiContainer;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the work of the web hooks: for each company whose watching is on (the central database's
 * {@code cs_firma.watchingchanges}, switched on for the request's company by the registration of a
 * hook and off by the deregistration of its last hook), it reads, every period, in the company's
 * database the changes after each hook's last version and POSTs them to the hook's URL, page by
 * page, in the hook's data format; the
 * outcome is recorded through {@link HooksHelper#hookFired}, where a failed call raises the hook's
 * penalty and a hook is not called again until its penalty has run out. The program starts one
 * watcher and registers it in the component container.
 * <p>
 * JSON body: {@code {"globalVersion": 12, "secKey": "..", "changes": [{"version": 5, "operation":
 * "create", "evidence": "adresar", "id": 3, "extIds": [".."], "timestamp": "2026-01-01T10:00:00Z"}]}};
 * XML body: {@code <changes globalVersion="12" secKey=".."><change version="5" operation="create"
 * evidence="adresar" id="3" timestamp=".."><extId>..</extId></change></changes>}.
 */
public class DbDataChangesWatcher {

    private static final Logger LOG = LoggerFactory.getLogger(DbDataChangesWatcher.class);

    /**
     * Serves both as the client's connect timeout and as the timeout of each single request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Both the delay before the first run and the pause between the end of one run and the start
     * of the next.
     */
    private final long periodMillis;
    private final ChangesHelper changesHelper = ChangesHelperImpl.INSTANCE;
    private final HooksHelper hooksHelper = HooksHelperImpl.INSTANCE;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * Null while stopped; start() and stop() are synchronized, so two callers cannot create two
     * executors.
     */
    private ScheduledExecutorService executor;

    public DbDataChangesWatcher(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public synchronized void start() {
        // A second start() is ignored, so checkChanges never gets a second schedule.
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DbDataChangesWatcher");
            // Daemon, so the pending schedule does not keep the JVM running at exit.
            t.setDaemon(true);
            return t;
        });
        // A fixed delay on a single thread means runs never overlap: a slow hook postpones the
        // next run instead of starting a parallel one.
        executor.scheduleWithFixedDelay(this::checkChanges, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a run in progress, so a hook call waiting in send() ends as a
            // failed call.
            executor.shutdownNow();
            // Clearing the field lets a later start() create a fresh executor.
            executor = null;
        }
    }

    public void setCurrentCompanyWatchingEnabled(boolean enabled) {
        // The company is taken from CurrentInstanceCompanyKeys rather than passed in.
        String companyId = CurrentInstanceCompanyKeys.getCompanyId();
        LOG.info("Watching of changes of '{}' {}", companyId, enabled ? "enabled" : "disabled");
        central().setWatchingChanges(companyId, enabled);
    }

    public boolean isCurrentCompanyWatchingEnabled() {
        return central().findDatabaseInfo(CurrentInstanceCompanyKeys.getCompanyId()).isWatchingChanges();
    }

    private static CentralServerDatabase central() {
        // Looked up in the container on every call instead of being held in a field.
        return FlexiContainer.getMainComponent(CentralServerDatabase.class);
    }

    private void checkChanges() {
        try {
            for (String companyId : central().findWatchingCompanies()) {
                // Switched before the helpers are used, so versions and hooks are read from this
                // company's database.
                WSHibernateUtil.setCurrentDatabase(companyId);
                // Read once per company: hooks are compared with this value, and exactly this
                // value is reported at the end, even if changes arrive while hooks are being
                // called.
                long globalVersion = changesHelper.getCurrentGlobalVersion();
                for (Hook hook : hooksHelper.getAll(false)) {
                    // A hook is skipped while its penalty timer is non-zero or when it has already
                    // seen this version. With globalVersion 12, a hook at lastVersion 12 is
                    // skipped and one at 11 is fired.
                    if (hook.penaltyTimer == 0 && hook.getLastVersion() < globalVersion) {
                        fire(hook);
                    }
                }
                // Reported after every hook of the company was handled, including hooks that
                // failed or were skipped.
                changesHelper.watcherProcessedVersion(globalVersion);
            }
        } catch (RuntimeException e) {
            LOG.error("Checking changes failed", e);
        }
    }

    /**
     * Sends the hook the pages of changes after its last version until there are no more or a
     * call fails.
     */
    private void fire(Hook hook) {
        // A local copy that advances page by page; the Hook object itself is not updated here.
        long lastVersion = hook.getLastVersion();
        ChangeList list;
        do {
            // Each page starts one past the last delivered version; from lastVersion 10 it asks
            // from 11.
            list = changesHelper.listChanges(lastVersion + 1, null, null);
            // When there are no changes after the version, nothing is sent and nothing is
            // recorded.
            if (list.changes.isEmpty()) {
                return;
            }
            // The version of the page's last change is what the hook has seen once the page is
            // delivered. A page with versions 11 to 15 records 15, and the next page starts at 16.
            long pageVersion = list.changes.get(list.changes.size() - 1).inVersion;
            if (!post(hook, list)) {
                // The failure is recorded at the version already delivered, so pages sent earlier
                // in this call stay counted and the next attempt resumes after them.
                hooksHelper.hookFired(hook.id, lastVersion, EnumSet.of(HookPenalty.CALL_FAILED));
                return;
            }
            hooksHelper.hookFired(hook.id, pageVersion, Collections.<HookPenalty>emptySet());
            lastVersion = pageVersion;
        } while (list.hasNext);
    }

    private boolean post(Hook hook, ChangeList list) {
        try {
            // Any format other than JSON is sent as XML.
            boolean json = hook.dataFormat == HookDataFormat.JSON;
            HttpRequest request = HttpRequest.newBuilder(URI.create(hook.url))
                    .timeout(TIMEOUT)
                    .header("Content-Type", json ? "application/json; charset=UTF-8" : "application/xml; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json ? toJson(hook, list) : toXml(hook, list)))
                    .build();
            // The response body is discarded; only the status counts.
            int status = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and count as
            // delivered, while 302 and 500 do not.
            if (status / 100 == 2) {
                return true;
            }
            LOG.warn("Hook {} ({}) answered {}", hook.id, hook.url, status);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so the interruption from
            // stop() is not lost; the call still counts as failed.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Covers a malformed URL, an I/O error or timeout, and an XML serialization error
            // alike; each one is a failed call.
            LOG.warn("Hook {} ({}) failed: {}", hook.id, hook.url, e.toString());
        }
        return false;
    }

    static String toJson(Hook hook, ChangeList list) {
        JSONArray changes = new JSONArray();
        for (Change change : list.changes) {
            JSONObject c = new JSONObject();
            c.put("version", change.inVersion);
            // The enum name in lower case, so a constant CREATE gives "create".
            c.put("operation", change.changeType.name().toLowerCase());
            // The evidence key is left out entirely when the change has no evidence type.
            if (change.evidenceType != null) {
                c.put("evidence", change.evidenceType.getPath());
            }
            c.put("id", change.id);
            c.put("extIds", new JSONArray(change.extIds));
            // Instant.toString gives ISO-8601 in UTC, ending in Z.
            c.put("timestamp", change.timestamp.toInstant().toString());
            changes.put(c);
        }
        JSONObject root = new JSONObject();
        root.put("globalVersion", list.globalVersion);
        // Left out when the hook has no key.
        if (hook.getSecKey() != null) {
            root.put("secKey", hook.getSecKey());
        }
        root.put("changes", changes);
        return root.toString();
    }

    static String toXml(Hook hook, ChangeList list) throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        // Declares UTF-8, which matches the charset in the Content-Type header and the encoding
        // BodyPublishers.ofString uses.
        xml.writeStartDocument("UTF-8", "1.0");
        xml.writeStartElement("changes");
        xml.writeAttribute("globalVersion", Long.toString(list.globalVersion));
        if (hook.getSecKey() != null) {
            xml.writeAttribute("secKey", hook.getSecKey());
        }
        for (Change change : list.changes) {
            xml.writeStartElement("change");
            xml.writeAttribute("version", Long.toString(change.inVersion));
            xml.writeAttribute("operation", change.changeType.name().toLowerCase());
            if (change.evidenceType != null) {
                xml.writeAttribute("evidence", change.evidenceType.getPath());
            }
            // The id is written from an int, while versions are longs.
            xml.writeAttribute("id", Integer.toString(change.id));
            xml.writeAttribute("timestamp", change.timestamp.toInstant().toString());
            // A StAX writer needs every attribute of an element before its first child, so the
            // extId children come only after all attributes.
            for (String extId : change.extIds) {
                xml.writeStartElement("extId");
                xml.writeCharacters(extId);
                xml.writeEndElement();
            }
            xml.writeEndElement();
        }
        xml.writeEndElement();
        xml.writeEndDocument();
        // Closing the writer flushes it; the StringWriter is read afterwards.
        xml.close();
        return out.toString();
    }
}
