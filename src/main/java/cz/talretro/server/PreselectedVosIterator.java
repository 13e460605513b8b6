/*
 * Looks up value objects by a list of ids read from an XML document and hands them out one at a
 * time as an Iterator. The constructor reads every id up front and closes the stream. hasNext then
 * fetches objects lazily through a FindObjectLikeImport bound to the given BL, skipping ids that
 * resolve to nothing. hasNext and next share the nextVo field as a one-object lookahead, so each
 * next must follow a hasNext that returned true.
 */
package cz.talretro.server;

import cz.talretro.dao.WSObjectNotFoundException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSValueObjectBL;
import cz.talretro.service.importer.actions.FindObjectLikeImport;
import cz.talretro.stapler.export.XMLStreamReaderWrapper;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.vo.WSValueObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PreselectedVosIterator<T extends WSValueObject> implements Iterator<T>
{
	private final Iterator<String> idsIterator;
	private final FindObjectLikeImport<T> find;
	/**
	 * Object fetched by hasNext and not yet returned; null means nothing is cached.
	 */
	private T nextVo;
	
	public PreselectedVosIterator(InputStream preselectedIdsXml, WSValueObjectBL<T> voBl) throws WSBusinessException
	{
		List<String> preselectedIds = findIdsFromMultiGetXml(preselectedIdsXml, voBl);
		idsIterator = preselectedIds.iterator();
		// The finder is fixed to the given BL and told to ignore date validity for every lookup
		// made by hasNext.
		find = new FindObjectLikeImport<T>(voBl).forceGivenBL().ignoreDateValidity();
	}

	@Override
	public boolean hasNext()
	{
		// an object found by a previous call is still waiting for next()
		if (nextVo != null) {
			return true;
		}
		while (idsIterator.hasNext())
		{
			String id = idsIterator.next();
			T vo = null;
			try {
				// An id with no matching object, whether by WSObjectNotFoundException or a null
				// result, is skipped and the loop tries the next id. Other business errors are
				// wrapped because Iterator methods cannot throw checked exceptions.
				vo = find.forString(id);
			} catch (WSObjectNotFoundException ex) {
			} catch (WSBusinessException ex) {
				throw new RuntimeException(ex);
			}
			if (vo != null) {
				nextVo = vo;
				return true;
			}
		}
		return false;
	}

	@Override
	public T next()
	{
		// Clearing the cache lets the following hasNext advance to a new id instead of reporting
		// the same object again.
		T vo = nextVo;
		nextVo = null;
		return vo;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Expects a root 'talretro' holding only 'id' children, e.g. two ids give a two-element list;
	 * any other child element aborts the whole read.
	 */
	private static List<String> findIdsFromMultiGetXml(InputStream xmlStream, WSValueObjectBL<?> voBl) 
		throws WSBusinessException
	{
		List<String> result = new ArrayList<>();
		XMLStreamReaderWrapper xml = new XMLStreamReaderWrapperImpl(xmlStream);
		try {
			xml.findTagStart();
			if (!"talretro".equals(xml.getTagStartName())) {
				throw new WSBusinessException(voBl.getMessage("rootMustBeTalretro",
					"Kořenový element musí být 'talretro'"));
			}
			// Moves past the root start tag so the loop below sees only its children.
			xml.finishTagStart();
			
			while (xml.findTagStart() != null) {
				String tagName = xml.getTagStartName();
				if (!"id".equals(tagName)) {
					throw new WSBusinessException(voBl.getMessage("onlyIdElementsAllowed",
						"Lze použít pouze elementy 'id'."));
				}
				result.add(xml.getNodeValue());
				xml.finishNode();
			}
			// Closes the root element after its last id child.
			xml.finishNode();
		} finally {
			xml.close();
		}
		return result;
	}
}
