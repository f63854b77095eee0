/*
 * Holds one document-level flag, whether headlines are reserved, which defaults to false.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

public class DocumentOption {
    private boolean reserveHeadLines;

    public boolean isReserveHeadLines() {
        return reserveHeadLines;
    }

    public void setReserveHeadLines(boolean reserveHeadLines) {
        this.reserveHeadLines = reserveHeadLines;
    }
    
    
}
