/*
 * Holds one parsed rule as mutable fields that UdrUtil fills in file order; nothing here checks
 * the values.
 */
package com.hp.hpl.ccs.rule.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user-defined rule read from a rule file by UdrUtil: an enabled rule asks for articles whose
 * word count lies between arg1 and arg2. A rule whose bounds could not be read is marked with
 * definitionError and says why in errorList.
 */
public class UserDefinedRule {

	private String name;

	/**
	 * Starts true, in line with UdrUtil, which turns it off only for enabled="false".
	 */
	private boolean enabled = true;

	private boolean notShown;

	/**
	 * arg1 and arg2 stay 0 when either bound could not be read, because UdrUtil sets both or
	 * neither.
	 */
	private long arg1;

	private long arg2;

	private boolean definitionError;

	/**
	 * Never null and has no setter; getErrorList returns this live list, which UdrUtil appends to.
	 */
	private List<String> errorList = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isNotShown() {
		return notShown;
	}

	public void setNotShown(boolean notShown) {
		this.notShown = notShown;
	}

	public long getArg1() {
		return arg1;
	}

	public void setArg1(long arg1) {
		this.arg1 = arg1;
	}

	public long getArg2() {
		return arg2;
	}

	public void setArg2(long arg2) {
		this.arg2 = arg2;
	}

	public boolean isDefinitionError() {
		return definitionError;
	}

	public void setDefinitionError(boolean definitionError) {
		this.definitionError = definitionError;
	}

	public List<String> getErrorList() {
		return errorList;
	}
}
