/*
 * Holds six integer settings for one scan in a plain mutable object whose setters store values
 * unchecked; every field starts at -1, so a getter read before any set returns -1.
 */
package es.quarenia.image.jpeg.encode;

public class ProgrScan {
	/**
	 * Start and end positions are independent fields; nothing here keeps start no greater than
	 * end.
	 */
	private int sSP = -1; // starting position
	private int eSP = -1; // ending position
	private int hApprox = -1; // high approximation
	private int lApprox = -1; // low approximation 
	private int idComp = -1; // scan component's id
	private int numComp = -1; // number of components in the scan

	public void setStartSP(int pSSP) {
		this.sSP = pSSP;

	}
	public int getStartSP() {
		return this.sSP;
	}
	public void setEndSP(int pESP) {
		this.eSP = pESP;

	}
	public int getEndSP() {
		return this.eSP;
	}
	
	public void setHighApprox(int pHApprox) {
		this.hApprox = pHApprox;
	}
	public int getHighApprox() {
		return this.hApprox;
	}
	
	public void setLowApprox(int pLApprox) {
		this.lApprox = pLApprox;
	}
	public int getLowApprox() {
		return this.lApprox;
	}
	
	public void setIdComp(int pIdComp) {
		this.idComp = pIdComp;

	}
	public int getIdComp() {
		return this.idComp;
	}
	
	public int getNumComp() {
		return this.numComp;
	}

}
