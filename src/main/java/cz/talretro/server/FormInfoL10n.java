/*
 * Gives localized texts for a form definition. Each getter looks up the form's visual code in the
 * project bundle, always with the fixed first argument 5, and returns a title, abbreviation,
 * translation key or description.
 */
package cz.talretro.server;

import cz.talretro.WSProject;
import cz.talretro.config.WSLangSetting;
import cz.talretro.service.WSFormInfo;

/**
 * Adapter pro L10n definici formy.
 */
public final class FormInfoL10n {
	private final WSFormInfo delegate;
	private final WSProject project;

	public FormInfoL10n(WSFormInfo delegate, WSProject project) {
		// Both arguments are checked at construction, so the getters need no null checks on them.
		if (delegate == null || project == null) throw new NullPointerException();
		this.delegate = delegate;
		this.project = project;
	}

	public String getTitle() {
		// A missing visual code gives the placeholder "#err" for title and abbreviation, and null
		// for the translation key.
		if (delegate.getCodeForVisual() == null)
			return "#err";
		return project.getBundle().getTitle(5, delegate.getCodeForVisual(), true);
	}

	public String getAbbreviation() {
		if (delegate.getCodeForVisual() == null)
			return "#err";
		return project.getBundle().getAbbreviation(5, delegate.getCodeForVisual(), true);
	}

	public String getTranslationKey() {
		if (delegate.getCodeForVisual() == null)
			return null;
		return project.getBundle().getTranslationKey(5, delegate.getCodeForVisual(), true);
	}

	public String getDescription() {
		// Unlike the other getters, this one passes the visual code on without a null check, and
		// it returns "#err" only when no language setting comes back.
		WSLangSetting ls = project.getBundle().getLangSetting(5, delegate.getCodeForVisual());
		return ls != null ? ls.getDescription() : "#err";
	}
}
