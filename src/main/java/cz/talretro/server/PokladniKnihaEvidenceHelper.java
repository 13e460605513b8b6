package cz.talretro.server;

import cz.talretro.api.PoklOrBanKnihaEvidence;

/**
 * Implementation of pokladni kniha.
 */
public class PokladniKnihaEvidenceHelper extends PokladniOrBankovniKnihaEvidenceHelper implements PoklOrBanKnihaEvidence
{

	/**
	 * @param context company context
	 */
	public PokladniKnihaEvidenceHelper(CompanyContextImpl context)
	{
		// Form id for the cash book, passed to the shared book helper.
		super(context, 14009);
	}

}
