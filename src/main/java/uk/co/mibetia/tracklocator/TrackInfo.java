/*
 * Holds one track record, made up of elr, trid, distance, a list index and an internal elr name,
 * as a Serializable bean that can travel in intents or bundles. Equality uses only elr and trid.
 * So two records for the same track at different distances count as equal, for example as map keys
 * or in contains checks.
 */
package uk.co.mibetia.tracklocator;

import java.io.Serializable;

public class TrackInfo implements Serializable {
	
	protected String elr;
	protected String trid;
	/**
	 * TrackListAdapter shows this rounded to one decimal place, with an "m" suffix.
	 */
	protected double distance;
    protected int index;
    protected String internal_elr_name;

	public String getElr() {
		return elr;
	}
	
	public void setElr(String elr) {
		this.elr = elr;
	}
	
	public String getTrid() {
		return trid;
	}
	
	public void setTrid(String trid) {
		this.trid = trid;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof TrackInfo) {
            TrackInfo ti = (TrackInfo) o;
            if (this.elr.equals(ti.getElr()) && this.trid.equals(ti.getTrid())) {
                result = true;
            }
        }
        return result;
    }

    /** Built from elr and trid, as equals is, so equal tracks share a hash. */
    @Override
    public int hashCode() {
        return 31 * elr.hashCode() + trid.hashCode();
    }

    public String getInternal_elr_name() {
        return internal_elr_name;
    }

    public void setInternal_elr_name(String internal_elr_name) {
        this.internal_elr_name = internal_elr_name;
    }
}
