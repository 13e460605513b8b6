/*
 * Chooses which sub-evidences (relations) of a parent evidence are exported together with a parent
 * value object, and writes each one as an array. getRelations filters the parent's embeddable
 * sub-evidences by the requested names, the "all" switch and the collections already exported,
 * then gives each chosen relation the parent's base service. write builds an exporter for one
 * relation, lists its rows and passes them to write0. It can write them a second time under the
 * original collection name. containsRelation answers single-name checks, including aliases.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.Evidence;
import cz.talretro.api.ListParameters;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SubEvidence;
import cz.talretro.exportimport.RelationHandler;
import cz.talretro.exportimport.XmlAliases;
import cz.talretro.exportimport.XmlExporter;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.exporter.DokladXmlExporter;
import cz.talretro.service.exporter.ExporterFactory;
import cz.talretro.service.impl.WSValueObjectBLImpl;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSValueObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementace třídy obsluhující příslušné relace pro daný export.
 */
public class RelationHandlerImpl implements RelationHandler {

	private static final Logger LOG = LoggerFactory.getLogger(RelationHandlerImpl.class);

	Evidence parentEvidence;
	/**
	 * Requested relation names. Collection names are lowercased before lookup, so an entry matches
	 * only if it is stored in lowercase; "all" selects every embeddable relation.
	 */
	Set<String> relations;
	RequestArgs requestArgs;
	Set<ListParameters.AddonInfo> addonInfo;

	/**
	 * Konstruktor
	 *
	 * @param parentEvidence hlavní evidence
	 * @param requestArgs    parametry požadavku
	 * @param relations      název požadovaných relací
	 * @param addonInfo      přídavné informace
	 */
	public RelationHandlerImpl(Evidence parentEvidence, RequestArgs requestArgs, Set<String> relations, Set<ListParameters.AddonInfo> addonInfo) {
		LOG.debug("RelationHandlerImpl(parentEvidence={}, requestArgs={}, relations={}, addonInfo={})", parentEvidence, requestArgs, relations, addonInfo);
		// All four arguments are required; a null one fails here with a NullPointerException
		// naming the parameter.
		this.parentEvidence = Objects.requireNonNull(parentEvidence, "parentEvidence is null");
		this.relations = Objects.requireNonNull(relations, "relations is null");
		this.requestArgs = Objects.requireNonNull(requestArgs, "requestArgs is null");
		this.addonInfo = Objects.requireNonNull(addonInfo, "addonInfo is null");
	}

	@Override
	public Collection<Evidence> getRelations(XmlExporter origExporter, WSValueObjectBL<? extends WSValueObject> bl, WSValueObject parent, Set<String> alreadyExportedSets) throws WSBusinessException {
		LOG.debug("getRelations(origExporter={}, bl={}, parent={}, alreadyExportedSets={})", origExporter, bl, parent, alreadyExportedSets);
		// With no names requested and no "all" addon there is nothing to embed. A relations set
		// containing "all" is not empty, so it passes this check.
		if (this.relations.isEmpty() && !this.addonInfo.contains(ListParameters.AddonInfo.all)) {
			return Collections.emptyList();
		}
		// The sub-evidences are copied into a local list so that removeIf below changes only this
		// copy.
		List<Evidence> subEvidences = new ArrayList<>(this.parentEvidence.getSubEvidences(this.requestArgs, parent));
		// přeskoč relace, které nejsou vložitelné
		subEvidences.removeIf(ev -> !ev.isEmbeddableRelation());
		List<Evidence> result = new ArrayList<>(subEvidences.size());
		// "all" can come either from the addon info or from the relation names.
		boolean all = this.addonInfo.contains(ListParameters.AddonInfo.all) || relations.contains("all");
		if (all) {
			for (Evidence ev : subEvidences) {
				if (ev instanceof SubEvidence) {
					SubEvidence sub = (SubEvidence) ev;
					// In "all" mode, a SubEvidence that opts out of "all" is still exported when
					// its collection name is also requested explicitly, e.g. relations {"all",
					// "x"} keeps an opted-out "x".
					if (!sub.isIncludedInAllRelations() && !relations.contains(ev.getSubEvidenceCollectionName().toLowerCase())) {
						continue;
					}
				}
				result.add(ev);
			}
		} else {
			for (Evidence ev : subEvidences) {
				String collectionName = ev.getSubEvidenceCollectionName();
				// The requested name may be the original (aliased) collection name rather than the
				// current one, so both names are resolved and compared.
				String origCollectionName = XmlAliases.originalOf(parent, bl.getVoClass(), collectionName);
				// Especially for Doklad.polozkyDokladu
				if (origCollectionName == null && "polozkyDokladu".equals(collectionName) && origExporter instanceof DokladXmlExporter) {
					origCollectionName = ((DokladXmlExporter) origExporter).getPolozkyDokladuPropertyName();
				}
				// Null becomes "", so the toLowerCase and contains calls below cannot throw.
				origCollectionName = StringUtils.defaultString(origCollectionName);
				// A relation is skipped if either its current or its original name was already
				// written for this parent.
				if (alreadyExportedSets.contains(collectionName) || alreadyExportedSets.contains(origCollectionName)) {
					// We have already exported it (e.g. items)
					continue;
				}
				if (relations.contains(collectionName.toLowerCase()) || relations.contains(origCollectionName.toLowerCase())) {
					result.add(ev);
				}
			}
		}

		// relace sdílejí base service nadřízené evidence
		for (Evidence ev : result) {
			((EvidenceHelper) ev).baseService = ((EvidenceHelper) parentEvidence).baseService;
		}

		return result;
	}

	@Override
	public RequestArgs getRequestArgs() {
		return requestArgs;
	}

	@Override
	public WSValueObjectBL getVoBL(Evidence relation) throws WSBusinessException {
		// The relation must be an EvidenceHelper; its BL is resolved with the request context of
		// the stored request args.
		return ((EvidenceHelper) relation).getVoBL(this.getRequestArgs().getRequestContext());
	}

	@Override
	public void write(XmlExporter origExporter, WSProject project, DataWriter writer, WSValueObject parent, Evidence relation) throws WSBusinessException, IOException {
		LOG.debug("write(origExporter={}, project={}, writer={}, parent={}, relation={})", origExporter, project, writer, parent, relation);
		// A fresh exporter is created for each relation from the relation's own form id, so its
		// settings do not leak between relations.
		XmlExporter exporter = ExporterFactory.createXmlExporter(relation.getFormId(), project, null);
		String collectionName = relation.getSubEvidenceCollectionName();
		String origCollectionName = XmlAliases.originalOf(parent, collectionName);
		WSValueObjectBLImpl voBL = (WSValueObjectBLImpl) this.getVoBL(relation);
		List<? extends WSIdable> data = relation.list(this.getRequestArgs(), null, null);
		// getting new name for changed API
		String relationName = collectionName;
		// Candidate names used to look up exporter settings. For Doklad items, the aliases of the
		// configured property name are inserted at the front of the list.
		List<String> relPossibleNames = new ArrayList<>(Arrays.asList(XmlAliases.collectNamesFor(parent, relationName)));
		if (origExporter instanceof DokladXmlExporter && "polozkyDokladu".equals(collectionName)) {
			// Especially for Doklad.polozkyDokladu
			String polozkyDokladuPropName = ((DokladXmlExporter) origExporter).getPolozkyDokladuPropertyName();
			relPossibleNames.addAll(0, Arrays.asList(XmlAliases.collectNamesFor(parent, polozkyDokladuPropName)));
			// If the filter names the configured items property, the array is written under that
			// name instead of "polozkyDokladu".
			if (this.relations.contains(polozkyDokladuPropName.toLowerCase())) {
				// pokud je ve filtru polozkyDokladu, tak budeme hledat s nastavením pro polozky
				relationName = polozkyDokladuPropName;
			}
		}
		exporter.updateSettingFromExporter(voBL, origExporter, relPossibleNames.toArray(new String[0]));
		// The same exporter and rows are reused if a second write under the original name follows.
		write0(writer, exporter, relationName, origExporter, voBL, data, parent);
		// Zpětná kompatibilita: relaci zapíšeme i pod původním názvem, pokud ho obsahuje customDetail
		if (origCollectionName != null) {
			CustomDetail origCustomDetail = origExporter.getCustomDetail();
			if (origCustomDetail != null) {
				// A second copy is written only when the parent's custom detail declares the
				// original name, preceded by a deprecation comment if commentary is on.
				if (origCustomDetail.relations.containsKey(origCollectionName)) {
					if (origExporter.getWriteCommentary()) {
						origExporter.writeDeprecationComment(writer, relationName, true, null);
					}
					write0(writer, exporter, origCollectionName, origExporter, voBL, data, parent);
				}
			}
		}
	}

	private void write0(DataWriter writer, XmlExporter exporter, String relationName, XmlExporter origExporter, WSValueObjectBLImpl voBL, List<? extends WSIdable> data, WSValueObject parent) throws IOException, WSBusinessException {
		Map<String, Object> attrs = new HashMap<>();
		// The "insertable" attribute is emitted only when access attributes are requested, and
		// reflects whether import into this collection is allowed for the parent.
		if (origExporter.getAccessAttribs()) {
			boolean importAllowed = voBL.getVoBL(origExporter.getFormId()).isImportIntoCollectionAllowed(parent, voBL.getVoClass());
			attrs.put("insertable", importAllowed);
		}

		// The array name is translated to its English form through the relation's property
		// dictionary.
		writer.startArray(ApiHelper.translateToEn(relationName, voBL.getBeanSetting().getAllPropertiesDictionary()), null, attrs);
		if (data != null && !data.isEmpty()) {
			// Commentary is turned on for the first exported object only and switched off after
			// it; with three rows, only the first carries comments.
			exporter.setWriteCommentary(origExporter.getWriteCommentary(voBL));
			for (WSIdable valueObject : data) {
				exporter.exportValueObject(writer, (WSValueObject) valueObject, voBL);
				exporter.setWriteCommentary(false);
			}
		}
		writer.endArray();
	}

	@Override
	public boolean containsRelation(WSValueObjectBL<? extends WSValueObject> bl, String collectionName) {
		// Unlike getRelations, the "all" addon alone does not count here; an empty name set always
		// answers false.
		if (this.relations.isEmpty()) {
			return false;
		}
		if (this.relations.contains("all") || this.relations.contains(collectionName.toLowerCase())) {
			return true;
		}
		// Falls back to the aliases of the collection for this value-object class and module key.
		Set<XmlAliases.Alias> aliases = XmlAliases.aliasesFor(bl.getVoClass(), bl.getModulKey(), collectionName);
		for (XmlAliases.Alias alias : aliases) {
			if (!this.relations.contains(alias.getName().toLowerCase())) {
				continue;
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Includes every field through reflection.
		return ReflectionToStringBuilder.toString(this);
	}

}
