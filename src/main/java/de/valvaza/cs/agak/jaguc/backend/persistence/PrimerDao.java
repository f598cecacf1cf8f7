package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.MutablePrimer;
import de.valvaza.cs.agak.jaguc.data.Primer;

import java.util.List;

/** Provides access to those {@link Primer}s that are stored persistently.
 */
public interface PrimerDao {
	
	/** @return all primers known by the database */
	public List<? extends MutablePrimer> getPrimers();
	
	/** SQL INSERT */
	public void insertPrimer( MutablePrimer primer );
	
	/** SQL UPDATE */
	public void editPrimer( Primer primer );
	
	/** SQL DELETE */
	public void deletePrimer( Primer primer );
	
}
