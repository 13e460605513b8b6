/*
 * Immutable holder for the file attachment that an automation API call produces for mailing.
 */
package cz.talretro.server.automation;

import cz.talretro.api.FileResult;

public class ApiCallMailResult {
	private final FileResult attachment;

	public ApiCallMailResult(FileResult attachment) {
		this.attachment = attachment;
	}

	public FileResult getAttachment() {
		return attachment;
	}
}
