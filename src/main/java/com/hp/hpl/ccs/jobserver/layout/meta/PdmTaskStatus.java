/*
 * Bean with one int count, which reads 0 until setNumber is called.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

/**
 * Reply of the PDM service to getUnprocessedTaskNumber: the number of tasks it has not processed yet.
 */
public class PdmTaskStatus {

	private int number;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

}
